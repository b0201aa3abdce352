/*
 * Stores the axis settings for a graph, one slot per axis (0, 1, 2), as public fields and arrays.
 * The arrays hold each axis's range, unit, on-screen axis length and division count. The setters
 * keep unit × div equal to to − from: changing an end of the range keeps the division count and
 * recomputes the unit, while changing the unit recomputes the division count. toAxisCoordinate and
 * toMathCoordinate convert values in both directions around the midpoint of the range. Colors come
 * from applyTheme, and deserialization passes through upgradeVersion to fill fields from the older
 * AxisAppearance layout.
 */
package soltevan.grapher.math;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;

import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.util.Util3D;

public class AxisAttributes implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Scale
	 */
	public final BigDecimal[] from, to, unit, axisLength, div;
	/**
	 * Appearance
	 */
	@Deprecated
	private AxisAppearance surroundAxisAppearance;
	/**
	 * Assigned by applyTheme in the constructor, so these are non-null after construction;
	 * backgroundColor is set only there.
	 */
	public Color3f backgroundColor, gridColor, axisColorX, axisColorY, axisColorZ;
	public Color3f plateColor = new Color3f(Color.WHITE);
	/**
	 * Data
	 */
	public String labelX, labelY, labelZ;
	
	public boolean surroundAxis = true, centerAxis;
	
	/**
	 * gridColorTick has no initializer and is set by applyTheme.
	 */
	public boolean
		title = true,
		
		axisX = true,
		axisY = true,
		axisZ = true,
		
		gridX = true,
		gridY = true,
		gridZ = true,
		gridRow = false,
		gridCol = false,
		gridColorTick,
		
		plateX = false,
		plateY = false,
		plateZ = false,
		
		tick = true,
		major = true,
		minor = true;
	
	public float plateTransparency = 0.5f;
	public int minorCount = 5;
	/**
	 * After deserialization, zero is treated as missing and replaced by this default.
	 */
	public int fontSize = 2;
	/**
	 * Data written without this field deserializes it as 0, which triggers the migration in
	 * upgradeVersion.
	 */
	private int version = 1;
	
	/**
	 * The defaults are consistent: (5 − (−5)) / 10 divisions = unit 1, and axis length 10 / 10 =
	 * division length 1. The theme uses a white background unless the config is dark, with
	 * colourful axes.
	 */
	public AxisAttributes(boolean is3D) {
		from = new BigDecimal[] {
				new BigDecimal("-5"),
				new BigDecimal("-5"),
				new BigDecimal("-5"),
		};
		to = new BigDecimal[] {
				new BigDecimal("5"),
				new BigDecimal("5"),
				new BigDecimal("5"),
		};
		unit = new BigDecimal[] {
				BigDecimal.ONE,
				BigDecimal.ONE,
				BigDecimal.ONE,
		};
		axisLength = new BigDecimal[] {
				BigDecimal.TEN,
				BigDecimal.TEN,
				BigDecimal.TEN,
		};
		div = new BigDecimal[] {
				BigDecimal.TEN,
				BigDecimal.TEN,
				BigDecimal.TEN,
		};
		centerAxis = !is3D;
		applyTheme(is3D, !Config.getInstance().isThemeDark(), false);
	}
	
	public BigDecimal getDivisionLength(int i) {
		// Screen length of one division, e.g. 10 / 10 = 1; rounding follows the configured
		// MathContext, and a zero div throws ArithmeticException.
		return axisLength[i].divide(div[i], Config.getInstance().getMathContext());
	}
	
	/**
	 * Keeps the division count; e.g. from 0 with to 5 and div 10 gives unit 0.5.
	 */
	public void setFrom(int i, BigDecimal from) {
		this.from[i] = from;
		updateDivAndAxis(i, true);
	}
	
	/**
	 * axisLength is untouched, so the screen size stays the same and only the value per division
	 * changes.
	 */
	public void setTotalDivisions(int i, BigDecimal n) {
		div[i] = n;
		unit[i] = to[i].subtract(from[i]).divide(n, Config.getInstance().getMathContext());
	}
	
	public void setTo(int i, BigDecimal to) {
		this.to[i] = to;
		updateDivAndAxis(i, true);
	}
	
	/**
	 * fixDiv true keeps div and recomputes unit; false keeps unit and recomputes div.
	 */
	private void updateDivAndAxis(int i, boolean fixDiv) {
		if (fixDiv) {
			setTotalDivisions(i, div[i]);
		} else {
			div[i] = to[i].subtract(from[i]).divide(unit[i], Config.getInstance().getMathContext());
		}
	}
	
	/**
	 * The range −5..5 with unit 2 gives div 5; unit 3 gives 10/3 rounded to the MathContext, so
	 * div need not be whole.
	 */
	public void setUnit(int i, BigDecimal unit) {
		this.unit[i] = unit;
		updateDivAndAxis(i, false);
	}

	/**
	 * Computes (coordinate − midpoint) × divisionLength / unit. With from 0, to 10, unit 1, length
	 * 10 and div 10, coordinate 7 gives (7 − 5) × 1 / 1 = 2.
	 */
	public Number toAxisCoordinate(int i, Number coordinate) {
		MathLib<Number> math = Evaluator.getInstance().getMath();
		Number to = Graph.getCache(this.to[i]);
		Number from = Graph.getCache(this.from[i]);
		Number middle = math.divide(math.add(to, from), Graph.getCache(BigDecimal.TWO));
		Number middleToCoordinatesDistance = math.subtract(coordinate, middle);
		Number timesDivLength = math.multiply(middleToCoordinatesDistance, Graph.getCache(getDivisionLength(i)));
		return math.divide(timesDivLength, Graph.getCache(unit[i]));
	}

	/**
	 * Inverse of toAxisCoordinate: coordinate / divisionLength × unit + midpoint. With the same
	 * settings, 2 gives 2 / 1 × 1 + 5 = 7.
	 */
	public Number toMathCoordinate(int i, double coordinate) {
		MathLib<Number> math = Evaluator.getInstance().getMath();
		Number to = Graph.getCache(this.to[i]);
		Number from = Graph.getCache(this.from[i]);
		Number middle = math.divide(math.add(to, from), Graph.getCache(BigDecimal.TWO));
		Number divisions = math.divide(math.createNumber(coordinate), Graph.getCache(getDivisionLength(i)));
		Number timesUnit = math.multiply(divisions, Graph.getCache(unit[i]));
		return math.add(timesUnit, middle);
	}

	@Override
	public AxisAttributes clone() {
		try {
			return (AxisAttributes) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns empty when titles are off, and the axis letter when the label is null or empty.
	 */
	public String getTitleX() {
		if (!title) {
			return "";
		}
		if (labelX != null && !labelX.isEmpty()) {
			return labelX;
		}
		return "X";
	}

	public String getTitleY() {
		if (!title) {
			return "";
		}
		if (labelY != null && !labelY.isEmpty()) {
			return labelY;
		}
		return "Y";
	}

	public String getTitleZ() {
		if (!title) {
			return "";
		}
		if (labelZ != null && !labelZ.isEmpty()) {
			return labelZ;
		}
		return "Z";
	}

	public boolean isAxis() {
		return axisX || axisY || axisZ;
	}

	public void setShowAxis(boolean show) {
		axisZ = show;
		axisY = show;
		axisX = show;
	}
	
	/**
	 * Row and column grids are not counted.
	 */
	public boolean isGrid() {
		return gridX || gridY || gridZ;
	}

	/**
	 * Row and column grids are cleared even when grids are enabled, and the tick-grid flag follows
	 * grid.
	 */
	public void setGrid(boolean grid) {
		gridX = grid;
		gridY = grid;
		gridZ = grid;
		gridRow = false;
		gridCol = false;
		gridColorTick = grid;
	}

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
	
	public Material getPlatesAppearance() {
		return Util3D.createMaterial(0, plateColor.toColor(plateTransparency));
	}
	
	public void applyTheme(boolean whiteBackground, boolean greyAxis) {
		// Reads the 3D state from the MainPanel singleton; the constructor calls the
		// three-argument overload directly with its own is3D.
		applyTheme(MainPanel.getInstance().is3D(), whiteBackground, greyAxis);
	}

	/**
	 * Unlike AxisAppearance, this sets the background and has no tick-label colors; the plate
	 * color is not changed. gridColorTick is true only for colourful axes in 3D.
	 */
	public void applyTheme(boolean is3D, boolean whiteBackground, boolean greyAxis) {
		Color3f axisX, axisY, axisZ;
		backgroundColor = new Color3f(whiteBackground ? Color.WHITE : Color.BLACK);
		if (greyAxis) {
			axisX = getAxisGrey(whiteBackground);
			axisY = axisX;
			axisZ = axisX;
		} else {
			axisX = new Color3f(Color.RED);
			axisY = new Color3f(Color.GREEN);
			axisZ = new Color3f(Color.BLUE);
		}
		gridColor = new Color3f(Color.web(whiteBackground ? "#b3b3b3": "#4d4d4d"));
		this.axisColorX = axisX;
		this.axisColorY = axisY;
		this.axisColorZ = axisZ;
		this.gridColorTick = is3D && !greyAxis;
	}

	private static Color3f getAxisGrey(boolean whiteBackground) {
		return new Color3f(Color.web(whiteBackground ? "#333333": "#999999"));
	}

	public boolean isThemeColorful() {
		return axisColorX.toColor().equals(Color.RED)
				&& axisColorY.toColor().equals(Color.GREEN)
				&& axisColorZ.toColor().equals(Color.BLUE);
	}

	/**
	 * Exact match against the grey for the given background.
	 */
	public boolean isThemeGrey(boolean isBackgroundWhite) {
		Color grey = getAxisGrey(isBackgroundWhite).toColor();
		return axisColorX.toColor().equals(grey)
				&& axisColorY.toColor().equals(grey)
				&& axisColorZ.toColor().equals(grey);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields must be filled by defaultReadObject before upgradeVersion can read them.
		in.defaultReadObject();
		upgradeVersion();
	}

	// Migrates data saved with the older AxisAppearance-based layout.
	private void upgradeVersion() {
		// Runs only for data without a version field, and requires surroundAxisAppearance to be
		// non-null. The per-axis grid and plate values are effective values, so a master flag that
		// was off clears each of them.
		if (version < 1) {
			title = true;
			gridColor = surroundAxisAppearance.getGridColor();
			axisColorX = surroundAxisAppearance.getAxisColorX();
			axisColorY = surroundAxisAppearance.getAxisColorY();
			axisColorZ = surroundAxisAppearance.getAxisColorZ();
			plateColor = surroundAxisAppearance.getPlatesColor();
			plateTransparency = surroundAxisAppearance.getPlatesTransparency();
			axisX = surroundAxisAppearance.isShowAxis(0);
			axisY = surroundAxisAppearance.isShowAxis(1);
			axisZ = surroundAxisAppearance.isShowAxis(2);
			// The tick flag is taken from whether any tick label was shown in the old layout.
			tick = surroundAxisAppearance.isShowTickLabels();
			gridX = surroundAxisAppearance.isShowGridsX();
			gridY = surroundAxisAppearance.isShowGridsY();
			gridZ = surroundAxisAppearance.isShowGridsZ();
			plateX = surroundAxisAppearance.isShowPlateX();
			plateY = surroundAxisAppearance.isShowPlateY();
			plateZ = surroundAxisAppearance.isShowPlateZ();
			gridColorTick = surroundAxisAppearance.isShowTickGrids();
			major = true;
			minor = true;
			minorCount = 5;
		}
		if (fontSize == 0) {
			fontSize = 2;
		}
		// Re-serialized objects then carry version 1 and skip the migration.
		version = 1;
	}
}
