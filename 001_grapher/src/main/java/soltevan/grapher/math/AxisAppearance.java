/*
 * Holds the display settings for graph axes: axis, tick-label, grid and plate colors, plus
 * visibility flags for axes, tick labels, grids, plates and tick marks. Grid and plate visibility
 * has two levels: a master switch and a per-axis flag, and the per-axis getters return both ANDed
 * together. Axis and tick-label visibility live in lazily created three-slot arrays, where null
 * means every axis is shown. applyTheme fills the colors from the background and a
 * grey-or-colourful choice, and isThemeColorful and isThemeGrey check the current axis colors
 * against those same presets.
 */
package soltevan.grapher.math;

import java.io.Serializable;

import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;

import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.util.Util3D;

public class AxisAppearance implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This color and the six below have no initializer, so they stay null until applyTheme or a
	 * setter runs; the material getters and theme checks throw NullPointerException before that.
	 */
	private Color3f gridColor;
	private Color3f tickLabelColorX;
	private Color3f tickLabelColorY;
	private Color3f tickLabelColorZ;
	private Color3f axisColorX;
	private Color3f axisColorY;
	private Color3f axisColorZ;
	private Color3f platesColor = new Color3f(Color.WHITE);
	private float platesTransparency = 0.5f;
	private boolean[] showAxisArray = null; //null: every axis is shown
	private boolean[] showTickLabelsArray = null; //null: every tick label is shown
	
	/**
	 * Master grid switch; isShowGridsX/Y/Z, isShowGridsRow/Col and isShowTickGrids all AND it with
	 * their own flag.
	 */
	private boolean showGrids = true;
	private boolean showGridsX = true;
	private boolean showGridsY = true;
	private boolean showGridsZ = true;
	private boolean showGridsRow = false;
	private boolean showGridsCol = false;
	
	/**
	 * Plates are off by default through this master flag, although each per-axis plate flag starts
	 * true.
	 */
	private boolean showPlates = false;
	private boolean showPlateX = true;
	private boolean showPlateY = true;
	private boolean showPlateZ = true;
	
	private boolean showTickGrids = true;
	private boolean major = true;
	private boolean minor = true;
	
	private int minorCount = 5;

	public boolean isShowAxis() {
		// With a null array all three calls return true, so this is true until at least one axis
		// has been explicitly hidden.
		return isShowAxis(0) || isShowAxis(1) || isShowAxis(2);
	}

	/**
	 * A null array answers true for any i; once the array exists, i outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isShowAxis(int i) {
		if (showAxisArray == null) {
			return true;
		}
		return showAxisArray[i];
	}

	public void setShowAxis(boolean show) {
		setShowAxis(0, show);
		setShowAxis(1, show);
		setShowAxis(2, show);
	}

	/**
	 * The first write builds an all-true array so the other axes keep their default; e.g.
	 * setShowAxis(1, false) on a null array leaves {true, false, true}.
	 */
	public void setShowAxis(int i, boolean show) {
		if (showAxisArray == null) {
			showAxisArray = new boolean[] { true, true, true };
		}
		showAxisArray[i] = show;
	}
	
	public boolean isShowTickLabels() {
		return isShowTickLabels(0) || isShowTickLabels(1) || isShowTickLabels(2);
	}

	public boolean isShowTickLabels(int i) {
		if (showTickLabelsArray == null) {
			return true;
		}
		return showTickLabelsArray[i];
	}

	public void setShowTickLabels(boolean show) {
		setShowTickLabels(0, show);
		setShowTickLabels(1, show);
		setShowTickLabels(2, show);
	}

	/**
	 * Same lazy all-true creation as setShowAxis, so hiding one label set leaves the other two
	 * visible.
	 */
	public void setShowTickLabels(int i, boolean show) {
		if (showTickLabelsArray == null) {
			showTickLabelsArray = new boolean[] { true, true, true };
		}
		showTickLabelsArray[i] = show;
	}

	public boolean isShowGrids() {
		return showGrids;
	}

	/**
	 * The reset runs whether grids are turned on or off. It tests X, Y, row and col but not Z:
	 * with only Z on (X=false, Y=false, row=col=false), X, Y and Z are all set back to true.
	 */
	public void setShowGrids(boolean showGrids) {
		this.showGrids = showGrids;
		if (!showGridsX && !showGridsY && !showGridsRow && !showGridsCol) {
			showGridsX = true;
			showGridsY = true;
			showGridsZ = true;
		}
	}

	public boolean isShowTickGrids() {
		// Tick grids require the master grid switch as well as their own flag.
		return showGrids && showTickGrids;
	}

	public void setShowTickGrids(boolean showTickGrids) {
		this.showTickGrids = showTickGrids;
	}

	public boolean isShowPlates() {
		return showPlates;
	}

	/**
	 * If all three per-axis plate flags are false, they are reset to true so that the master
	 * switch has a plate to show.
	 */
	public void setShowPlates(boolean showPlates) {
		this.showPlates = showPlates;
		if (!showPlateX && !showPlateY && !showPlateZ) {
			showPlateX = true;
			showPlateY = true;
			showPlateZ = true;
		}
	}

	public boolean isShowPlateX() {
		// Returns effective visibility, while the setter stores only the raw per-axis flag.
		return showPlates && showPlateX;
	}

	public void setShowPlateX(boolean showPlateX) {
		this.showPlateX = showPlateX;
	}

	public boolean isShowPlateY() {
		return showPlates && showPlateY;
	}

	public void setShowPlateY(boolean showPlateY) {
		this.showPlateY = showPlateY;
	}

	public boolean isShowPlateZ() {
		return showPlates && showPlateZ;
	}

	public void setShowPlateZ(boolean showPlateZ) {
		this.showPlateZ = showPlateZ;
	}

	public boolean isShowGridsX() {
		return showGrids && showGridsX;
	}

	public void setShowGridsX(boolean showGridsX) {
		this.showGridsX = showGridsX;
	}

	public boolean isShowGridsY() {
		return showGrids && showGridsY;
	}

	public void setShowGridsY(boolean showGridsY) {
		this.showGridsY = showGridsY;
	}

	public boolean isShowGridsZ() {
		return showGrids && showGridsZ;
	}

	public void setShowGridsZ(boolean showGridsZ) {
		this.showGridsZ = showGridsZ;
	}

	/**
	 * Used as the alpha argument of platesColor.toColor when the plate material is built; no range
	 * is enforced here.
	 */
	public float getPlatesTransparency() {
		return platesTransparency;
	}

	public void setPlatesTransparency(float platesTransparency) {
		this.platesTransparency = platesTransparency;
	}

	public Color3f getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color3f gridColor) {
		this.gridColor = gridColor;
	}

	public Color3f getTickLabelColorX() {
		return tickLabelColorX;
	}

	public void setTickLabelColorX(Color3f tickLabelColorX) {
		this.tickLabelColorX = tickLabelColorX;
	}

	public Color3f getTickLabelColorY() {
		return tickLabelColorY;
	}

	public void setTickLabelColorY(Color3f tickLabelColorY) {
		this.tickLabelColorY = tickLabelColorY;
	}

	public Color3f getTickLabelColorZ() {
		return tickLabelColorZ;
	}

	public void setTickLabelColorZ(Color3f tickLabelColorZ) {
		this.tickLabelColorZ = tickLabelColorZ;
	}

	public Color3f getAxisColorX() {
		return axisColorX;
	}
	
	public void setAxisColorX(Color3f color) {
		axisColorX = color;
	}
	
	public Color3f getAxisColorY() {
		return axisColorY;
	}
	
	public void setAxisColorY(Color3f color) {
		axisColorY = color;
	}
	
	public Color3f getAxisColorZ() {
		return axisColorZ;
	}
	
	public void setAxisColorZ(Color3f color) {
		axisColorZ = color;
	}
	
	public Color3f getPlatesColor() {
		return platesColor;
	}

	public void setPlatesColor(Color3f platesColor) {
		this.platesColor = platesColor;
	}

	/**
	 * Builds a new material on each call from the current color.
	 */
	public PhongMaterial getGridAppearance() {
		return new PhongMaterial(gridColor.toColor());
	}
	
	public PhongMaterial getAxisAppearanceX() {
		return new PhongMaterial(axisColorX.toColor());
	}

	public PhongMaterial getAxisAppearanceY() {
		return new PhongMaterial(axisColorY.toColor());
	}
	
	public PhongMaterial getAxisAppearanceZ() {
		return new PhongMaterial(axisColorZ.toColor());
	}
	
	/**
	 * Combines platesColor with platesTransparency; changing either takes effect only on the next
	 * call.
	 */
	public Material getPlatesAppearance() {
		return Util3D.createMaterial(0, platesColor.toColor(platesTransparency));
	}

	public void setMajor(boolean major) {
		this.major = major;
	}
	
	public boolean isMajor() {
		return major;
	}
	
	public void setMinor(boolean minor) {
		this.minor = minor;
	}
	
	public boolean isMinor() {
		return minor;
	}
	
	public void setMinorCount(int minorCount) {
		this.minorCount = minorCount;
	}
	
	public int getMinorCount() {
		return minorCount;
	}

	public void setShowGridsRow(boolean showGridsRow) {
		this.showGridsRow = showGridsRow;
	}

	public boolean isShowGridsRow() {
		return showGrids && showGridsRow;
	}

	public void setShowGridsCol(boolean showGridsCol) {
		this.showGridsCol = showGridsCol;
	}

	public boolean isShowGridsCol() {
		return showGrids && showGridsCol;
	}
	
	/**
	 * In grey mode all three axes share one Color3f instance and all labels share another; in
	 * colourful mode each label shares its axis's instance. The plate color is not changed.
	 * MainPanel.getInstance() must be available because the tick-grid flag is set only for a
	 * colourful theme in 3D.
	 */
	public void applyTheme(boolean isBackgroundWhite, boolean greyAxis) {
		Color3f axisX, axisY, axisZ;
		Color3f labelX, labelY, labelZ;
		if (greyAxis) {
			axisX = getAxisGrey(isBackgroundWhite);
			axisY = axisX;
			axisZ = axisX;
			labelX = new Color3f(Color.web(isBackgroundWhite ? "#4d4d4d": "#999999"));
			labelY = labelX;
			labelZ = labelX;
		} else {
			axisX = labelX = new Color3f(Color.RED);
			axisY = labelY = new Color3f(Color.GREEN);
			axisZ = labelZ = new Color3f(Color.BLUE);
		}
		setGridColor(new Color3f(Color.web(isBackgroundWhite ? "#b3b3b3": "#4d4d4d")));
		setAxisColorX(axisX);
		setAxisColorY(axisY);
		setAxisColorZ(axisZ);
		setTickLabelColorX(labelX);
		setTickLabelColorY(labelY);
		setTickLabelColorZ(labelZ);
		setShowTickGrids(!greyAxis && MainPanel.getInstance().is3D());
	}

	/**
	 * Shared by applyTheme and isThemeGrey so that both use the same grey for a given background.
	 */
	private static Color3f getAxisGrey(boolean isBackgroundWhite) {
		return new Color3f(Color.web(isBackgroundWhite ? "#333333": "#999999"));
	}

	/**
	 * The comparison is exact, so after custom colors both this and isThemeGrey can be false.
	 */
	public boolean isThemeColorful() {
		return getAxisColorX().toColor().equals(Color.RED)
				&& getAxisColorY().toColor().equals(Color.GREEN)
				&& getAxisColorZ().toColor().equals(Color.BLUE);
	}

	/**
	 * The background flag must match the one given to applyTheme. A theme applied on white and
	 * checked with false compares against the other grey and returns false.
	 */
	public boolean isThemeGrey(boolean isBackgroundWhite) {
		Color grey = getAxisGrey(isBackgroundWhite).toColor();
		return getAxisColorX().toColor().equals(grey)
				&& getAxisColorY().toColor().equals(grey)
				&& getAxisColorZ().toColor().equals(grey);
	}
}
