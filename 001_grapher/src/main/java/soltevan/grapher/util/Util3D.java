/*
 * Helpers for the 3D scene: a rotation turning one direction onto another, colour textures for
 * materials, and keeping the custom colours of every registered ColorPicker in step and saved
 * through Presets. Also converts colours to CSS strings and builds 3D text meshes.
 */
package soltevan.grapher.util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point3D;
import javafx.scene.control.ColorPicker;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.transform.Rotate;

import org.fxyz3d.shapes.primitives.Text3DMesh;

public class Util3D {
	
	/**
	 * Angle comes from the normalized dot product and the axis from the cross product; if either
	 * vector is nearly zero length, the identity Rotate is returned.
	 */
	public static Rotate fromVectorToVector(Point3D aVector, Point3D bVector) {
		double aMag = aVector.magnitude();
		double bMag = bVector.magnitude();

		double factor = aMag * bMag;

		final double EPSILON = 0.00001;
		if (Math.abs(factor) > EPSILON) {
			double dot = aVector.dotProduct(bVector) / factor;

			// Clamping keeps rounding from pushing the dot slightly past ±1, which would make acos
			// return NaN.
			double theta = Math.toDegrees(Math.acos(Math.max(-1, Math.min(dot, 1))));

			Point3D pivotVector = aVector.crossProduct(bVector);
			if (dot < 0 && pivotVector.magnitude() < EPSILON) {
				/**
				 * The vectors point in opposite directions, so the cross product
				 * gives no pivot axis; build one perpendicular to aVector.
				 */
				int dominantIndex;
				// Picks the largest absolute component, with ties going to the later index, so the
				// swapped pair below is not all zero.
				if (Math.abs(aVector.getX()) > Math.abs(aVector.getY())) {
					if (Math.abs(aVector.getX()) > Math.abs(aVector.getZ())) {
						dominantIndex = 0;
					} else {
						dominantIndex = 2;
					}
				} else {
					if (Math.abs(aVector.getY()) > Math.abs(aVector.getZ())) {
						dominantIndex = 1;
					} else {
						dominantIndex = 2;
					}
				}

				double[] pivotArray = new double[] { pivotVector.getX(), pivotVector.getY(), pivotVector.getZ() };
				double[] aArray = new double[] { aVector.getX(), aVector.getY(), aVector.getZ() };

				// Swapping and negating makes the pivot perpendicular to aVector, e.g. a =
				// (0,0,-2) gives dominant 2 and pivot (-2,0,0), with theta 180.
				pivotArray[dominantIndex] = -aArray[(dominantIndex + 1) % 3];
				pivotArray[(dominantIndex + 1) % 3] = aArray[dominantIndex];
				pivotArray[(dominantIndex + 2) % 3] = 0;
				pivotVector = new Point3D(pivotArray[0], pivotArray[1], pivotArray[2]);
			}

			return new Rotate(theta, pivotVector);
		} else {
			return new Rotate();
		}
	}
	
	public static int toArgb(Color c) {
		return new java.awt.Color((float)c.getRed(), (float)c.getGreen(), (float)c.getBlue(), (float)c.getOpacity()).getRGB();
	}
	
	/**
	 * Builds a one-row texture with the first and last colours repeated at the ends, e.g. (red,
	 * blue) gives red, red, blue, blue; an empty colour list throws. A shininess of 0.5 gives
	 * specular power 64, and a shininess of 0 or below adds no highlight.
	 */
	public static Material createMaterial(float shininess, Color... colors) {
		int n = colors.length;
		BufferedImage buffer = new BufferedImage(n + 2, 1, BufferedImage.TYPE_INT_ARGB);
		buffer.setRGB(0, 0, Util3D.toArgb(colors[0]));
		for (int i = 0; i < n; i++) {
			buffer.setRGB(i+1, 0, Util3D.toArgb(colors[i]));
		}
		buffer.setRGB(buffer.getWidth()-1, 0, Util3D.toArgb(colors[n-1]));
		WritableImage image = SwingFXUtils.toFXImage(buffer, null);
        PhongMaterial material = new PhongMaterial();
        material.setDiffuseMap(image);
        if (shininess > 0) {
        	material.setSpecularColor(Color.WHITE);
        	material.setSpecularPower(Math.max(0.02, (1-shininess)) * 128);
        }
        return material;
	}
	
	/**
	 * Pickers are added once each and never removed.
	 */
	private static final List<ColorPicker> colorPickers = new ArrayList<>();
	
	/**
	 * Set while one listener copies colours to the other pickers, so their own listeners, fired by
	 * setAll, return at once instead of saving and spreading again.
	 */
	private static boolean lock;
	public static void addColoPickerToSyncListFx(ColorPicker colorPicker) {
		ObservableList<Color> customColors = colorPicker.getCustomColors();

		// For a picker already registered, this setAll fires its listener, which saves and copies
		// the list to the others.
		customColors.setAll(Presets.getInstance().getColors());
		
		if (!colorPickers.contains(colorPicker)) {

			colorPickers.add(colorPicker);
			customColors.addListener((ListChangeListener.Change<? extends Color> c) -> {
				if (lock) {
					return;
				}
				lock = true;
				
				Presets.getInstance().setColors(new ArrayList<>(customColors));
				
				for (ColorPicker picker : colorPickers) {
					if (picker != colorPicker) {
						picker.getCustomColors().setAll(customColors);
					}
				}
				
				lock = false;
			});
		}
	}
	
	/**
	 * Color.toString gives "0xrrggbbaa", so the result includes alpha, e.g. "#ff0000ff".
	 */
	public static String toColorCss(Color color) {
		return color.toString().replace("0x", "#");
	}
	
	public static Text3DMesh newText3DMesh(String text) {
		// Puts a space inside each listed letter pair before the mesh is built.
		String[] sOld = {"fV", "fW", "fX", "fY", "KA"};
		String[] sNew = {"f V", "f W", "f X", "f Y", "K A"};
		for (int i = 0; i < sOld.length; ++i) {
			text = text.replaceAll(sOld[i], sNew[i]);
		}
		try {
			return new Text3DMesh(text, 0.);
		} catch (IndexOutOfBoundsException e) {
			throw new RuntimeException("Failed to generate mesh for this text:\n" + text);
		}
	}
}
