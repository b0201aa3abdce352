/*
 * Lazily loaded singleton, serialized to Presets.cfg in the app data directory, holding named axis
 * and draw attribute maps and the custom colour list. getInstance falls back to a new empty object
 * when the file is missing, reads back null or fails to load. Colour changes are saved at once,
 * but edits to the maps persist only when save is called.
 */
package soltevan.grapher.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.paint.Color;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;

public class Presets implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Presets instance;

	private Map<String, AxisAttributes> axisAttributes;
	private Map<String, DrawAttributes> drawAttributes;
	
	/**
	 * Red, green and blue of each colour in turn, three entries per colour, as plain doubles
	 * rather than Color objects; null means none saved, and opacity is not kept.
	 */
	private double[] colors;

	public static Presets getInstance() {
		if (instance == null) {
			if (!Presets.getFile().exists()) {
				instance = new Presets();
			} else {
				try {
					instance = (Presets) Util.loadObject(Presets.getFile());
					if (instance == null) {
						instance = new Presets();
					} else if (instance.axisAttributes == null
							|| instance.drawAttributes == null) {
						// A loaded object whose maps came back null gets fresh empty maps, while
						// its saved colours are kept.
						instance.init();
					}
				} catch (Exception e) {
					// The failure is only logged; the unreadable file stays until the next save
					// overwrites it.
					Log.exception(e);
					instance = new Presets();
				}
			}
		}
		return instance;
	}

	private static File getFile() {
		String dir = Util.getAppDataDir();
		String fileName = dir + "Presets.cfg";
		return new File(fileName);
	}

	public static void save() {
		File file = Presets.getFile();
		Util.saveObject(instance, file);
	}

	private Presets() {
		init();
	}
	
	/**
	 * Public, so calling it later discards every stored axis and draw preset.
	 */
	public void init() {
		axisAttributes = new HashMap<>();
		drawAttributes = new HashMap<>();
	}

	public Map<String, AxisAttributes> getAxisAttributes() {
		return axisAttributes;
	}

	public Map<String, DrawAttributes> getDrawAttributes() {
		return drawAttributes;
	}
	
	public void setColors(ArrayList<Color> colors) {
		this.colors = new double[colors.size() * 3];
		int i = 0;
		for (Color color : colors) {
			this.colors[i++] = color.getRed();
			this.colors[i++] = color.getGreen();
			this.colors[i++] = color.getBlue();
		}
		Presets.save();
	}
	
	public List<Color> getColors() {
		if (colors == null) {
			return new ArrayList<>();
		} else {
			List<Color> result = new ArrayList<>();
			for (int i = 0; i < colors.length;) {
				// Each pass uses three entries, e.g. {1,0,0, 0,0.5,1} yields red and then
				// (0,0.5,1), each fully opaque.
				result.add(new Color(colors[i++], colors[i++], colors[i++], 1));
			}
			return result;
		}
	}
	
	public void clearColors() {
		colors = null;
		Presets.save();
	}

}
