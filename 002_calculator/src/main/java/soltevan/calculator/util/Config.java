/*
 * Wraps the current user's Preferences node for the main class's package, with typed getters and
 * setters that each fall back to a built-in default when a key is missing. One global instance is
 * made by init, which throws on a second call, and is read through getInstance. The math library,
 * MathContext and angle unit are cached in fields, whose sentinels -1, null and 0 mean "not yet
 * read"; their setters update both the cache and the store. Several getters override stored values
 * depending on License product checks. updateMathLibrary installs the Evaluator and EquationSolver
 * matching the fraction flag and library choice, so it must run after either changes.
 */
package soltevan.calculator.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.EquationSolver;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FractionMathLib;

/**
 * This class stores all the properties in Preferences.
 */
public class Config {

	/**
	 * Values stored under the "math-library" key; getMathLibrary clamps anything above
	 * MATH_LIBRARY_APFLOAT down to it, e.g. a stored 5 becomes 2.
	 */
	public static final int MATH_LIBRARY_DOUBLE = 1;
	public static final int MATH_LIBRARY_APFLOAT = 2;


	/**
	 * Single instance of global config for this app.
	 */
	protected static Config instance;

	/**
	 * User preferences.
	 */
	protected final Preferences pref;
	protected int angleUnit = 0;  // must use 0 as initial value for unknown state
	/**
	 * Fixed 15-digit context that getMathContext returns whenever the double library is selected,
	 * ignoring the stored precision.
	 */
	private static final MathContext mathContextDouble = new MathContext(15);
	/**
	 * Used by getMathLibrary only when the store holds no "math-library" value.
	 */
	private final int defaultMathLibrary;

	/**
	 * Built lazily by getMathContext from getPrecision, where null means not built yet;
	 * setPrecision replaces it directly.
	 */
	private MathContext mathContext = null;
	/**
	 * -1 means not yet read; getMathLibrary fills it on its first call and resetToDefault sets it
	 * back.
	 */
	private int mathLibrary = -1;
	
	/**
	 * Initialize Config with default math library = Apfloat.
	 */
	public static void init() {
		// The guard throws before any assignment, so a second call leaves the existing instance
		// untouched.
		checkAlreadyInitialized();
		instance = new Config(MainApplication.class, MATH_LIBRARY_APFLOAT);
	}
	
	
	/**
	 * Throws a RuntimeException when an instance already exists; init calls it before creating
	 * one.
	 */
	protected static void checkAlreadyInitialized() {
		if (instance != null) {
			throw new RuntimeException("Config has already been initialized!");
		}
	}


	/**
	 *
	 * @return instance of Config initialized by init() method.
	 */
	public static Config getInstance() {
		// Returns null until init has run.
		return instance;
	}

	/**
	 * @param mainClass - the class whose package node holds the preferences
	 * @param defaultMathLibrary - Must be one of published constants in this class.
	 */
	protected Config(Class<?> mainClass, int defaultMathLibrary) {
		// Nothing is read here; each value is fetched from the node when its getter runs.
		this.pref = Preferences.userNodeForPackage(mainClass);
		this.defaultMathLibrary = defaultMathLibrary;
	}

	
	public void resetToDefault() {
		// Auto-start, taskbar choice, trial value and recent files are captured before the clear
		// so the finally block can write them back.
		boolean autoStart = instance.isAutoStart();
		int taskbar = instance.getTaskbar();
		float trialVersion = instance.getTrialVersion();
		
		List<String> files = new ArrayList<>(4);
		// Stops at the first empty slot because addFile and removeFile keep the filled slots
		// contiguous from file0; e.g. slots "a", "b", "", "x" yield only [a, b].
		for(int i=0; i<4; i++) {
			String file = getFile(i);
			if (!file.isEmpty()) {
				files.add(file);
			} else {
				break;
			}
		}

		// The cached math library, precision and angle unit are invalidated before the clear so the
		// next lookup reads the default rather than the old choice.
		try {
			mathLibrary = -1;
			mathContext = null;
			angleUnit = 0;
			// Removes every key of this node, so every getter afterwards returns its built-in
			// default until something is written again.
			this.pref.clear();
		} catch (BackingStoreException e) {
			Log.exception(e);
		} finally {
			// Restore the settings that survive a reset
			instance.setAutoStart(autoStart);
			instance.setTaskbar(taskbar);
			// A trial value of 0 equals the getter's default, so it is written back only when
			// non-zero.
			if (trialVersion != 0) {
				instance.setTrialVersion(trialVersion);
			}
			// addFile puts each file first, so they are restored last to first to keep their order.
			for(String file : files.reversed()) {
				addFile(file);
			}
			// runLater queues the menu refresh on the JavaFX application thread, which JavaFX
			// requires for scene-graph changes.
			Platform.runLater(() -> {
				MainPanel.getInstance().updateRecentFilesMenusFx();
			});

			// Reinstalls the evaluator and solver now that the fraction flag and math library have
			// reverted to their defaults.
			getInstance().updateMathLibrary();
		}
	}

	public boolean isAlwaysOnTop() {
		return this.pref.getBoolean("always-on-top", false);
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		this.pref.putBoolean("always-on-top", alwaysOnTop);
	}

	public double getWidth() {
		return this.pref.getDouble("width", 470.0);
	}

	public double getHeight() {
		return this.pref.getDouble("height", 680.0);
	}

	public void setWidth(double width) {
		this.pref.putDouble("width", width);
	}

	public void setHeight(double height) {
		this.pref.putDouble("height", height);
	}

	public int getPrecision() {
		// Default is 40 significant digits.
		return this.pref.getInt("precision", 40);
	}

	public void setPrecision(int precision) {
		// The cached context is replaced at once so later getMathContext calls use the new
		// precision without rereading the store.
		this.mathContext = new MathContext(precision);
		this.pref.putInt("precision", precision);
	}
	
	public MathContext getMathContext() {
		// Double mode always gets the fixed 15-digit context; otherwise a stored precision of,
		// say, 40 gives new MathContext(40), built once and reused.
		if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
			return mathContextDouble;
		}
		if (this.mathContext == null) {
			this.mathContext = new MathContext(getPrecision());
		}
		return this.mathContext;
	}

	public boolean isComma() {
		return this.pref.getBoolean("comma", true);
	}

	public void setComma(boolean comma) {
		this.pref.putBoolean("comma", comma);
	}
	
	public boolean isLimitDecimalPlaces() {
		return this.pref.getBoolean("limit-decimal-places", false);
	}

	public void setLimitDecimalPlaces(boolean limitDecimalPlaces) {
		this.pref.putBoolean("limit-decimal-places", limitDecimalPlaces);
	}
	
	public int getDecimalPlaces() {
		return this.pref.getInt("decimal-places", 10);
	}

	public void setDecimalPlaces(int decimalPlaces) {
		this.pref.putInt("decimal-places", decimalPlaces);
	}
	
	public boolean isFixDecimalPlaces() {
		return this.pref.getBoolean("fix-decimal-places", false);
	}

	public void setFixDecimalPlaces(boolean fixDecimalPlaces) {
		this.pref.putBoolean("fix-decimal-places", fixDecimalPlaces);
	}

	public int getShowScientific() {
		// Defaults to Util.SCIENTIFIC_NEVER.
		return this.pref.getInt("show-scientific", Util.SCIENTIFIC_NEVER);
	}

	public void setShowScientific(int showScientific) {
		this.pref.putInt("show-scientific", showScientific);
	}

	public int getScientificMaxE() {
		return this.pref.getInt("scientific-max-e", 5);
	}

	public void setScientificMaxE(int scientificMaxE) {
		this.pref.putInt("scientific-max-e", scientificMaxE);
	}


	public int getAngleUnit() {
		// Without the advanced keypad, degrees are forced and the stored unit is neither read nor
		// cached.
		if (!isAdvancedKeypad()) {
			return Evaluator.ANGLE_DEGREE;
		}
		// 0 serves as "not yet read", so the stored value is read once and then kept in the field.
		if (angleUnit == 0) {
			this.angleUnit = this.pref.getInt("angle-unit", Evaluator.ANGLE_DEGREE);
		}
		return angleUnit;
	}

	public void setAngleUnit(int angleUnit) {
		this.angleUnit = angleUnit;
		this.pref.putInt("angle-unit", angleUnit);
	}

	public boolean isFraction() {
		// Fraction mode is reported only when the advanced keypad is on, whatever the stored flag
		// says.
		if (!isAdvancedKeypad()) {
			return false;
		}
		return this.pref.getBoolean("fraction", false);
	}

	public void setFraction(boolean fraction) {
		this.pref.putBoolean("fraction", fraction);
		// Reinstalls the evaluator at once so the new mode takes effect for the next calculation.
		updateMathLibrary();
	}

	public boolean isAdvancedKeypad() {
		// When License.isGC3() holds, the advanced keypad is always on and the stored flag is
		// ignored.
		if (License.isGC3()) {
			return true;
		}
		return this.pref.getBoolean("advanced", true);
	}

	public void setAdvancedKeypad(boolean advanced) {
		this.pref.putBoolean("advanced", advanced);
	}

	public boolean isAutoStart() {
		return this.pref.getBoolean("auto-start", false);
	}

	public void setAutoStart(boolean autoStart) {
		this.pref.putBoolean("auto-start", autoStart);
	}

	public int getTaskbar() {
		return this.pref.getInt("taskbar", 0);
	}

	public void setTaskbar(int choice) {
		this.pref.putInt("taskbar", choice);
	}

	/**
	 * 
	 * @return BigDecimal is used so that the stored value is kept exactly, e.g. "100.2345" instead of 
	 * "100.23450000000001".
	 */
	public BigDecimal getSolveEquationRangeFrom() {
		// The stored text is parsed exactly; text that is not a valid number makes the BigDecimal
		// constructor throw NumberFormatException.
		return new BigDecimal(this.pref.get("solve-equation-from", "-1000"));
	}

	/**
	 * @return See {@link getSolveEquationRangeFrom()}
	 */
	public BigDecimal getSolveEquationRangeTo() {
		return new BigDecimal(this.pref.get("solve-equation-to", "1000"));
	}

	/**
	 * Returns the stepping value for searching for all x to solve an equation range.
	 * @return See {@link getSolveEquationRangeFrom()}
	 */
	public BigDecimal getSolveEquationStepSize() {
		return new BigDecimal(this.pref.get("solve-equation-step", "0.1"));
	}

	/**
	 * Trial version
	 */
	public float getTrialVersion() {
		// Defaults to 0, which resetToDefault treats as unset.
		return this.pref.getFloat("tv", 0);
	}

	public void setTrialVersion(float trialVersion) {
		this.pref.putFloat("tv", trialVersion);
	}

	public int getInputBase() {
		// When License.isGC3() holds, base 10 is forced and the stored value is ignored;
		// getOutputBase does the same.
		return License.isGC3() ? 10 : this.pref.getInt("input-base", 10);
	}

	public void setInputBase(int inputBase) {
		this.pref.putInt("input-base", inputBase);
	}

	public int getOutputBase() {
		return License.isGC3() ? 10 : this.pref.getInt("output-base", 10);
	}

	public void setOutputBase(int outputBase) {
		this.pref.putInt("output-base", outputBase);
	}

	public int getMathLibrary() {
		if (mathLibrary == -1) {
			// When License.isGC3() holds, the double library is forced; otherwise the stored value
			// is used, or the constructor's default when none is stored.
			mathLibrary = License.isGC3() ? MATH_LIBRARY_DOUBLE : this.pref.getInt("math-library", defaultMathLibrary);
			if (mathLibrary > MATH_LIBRARY_APFLOAT) {
				mathLibrary = MATH_LIBRARY_APFLOAT;
			}
		}
		return mathLibrary;
	}

	public void setMathLibrary(int mathLibrary) {
		// Updates the cache and the store but does not reinstall the evaluator; updateMathLibrary
		// must be called for that.
		this.mathLibrary = mathLibrary;
		pref.putInt("math-library", mathLibrary);
	}

	public void updateMathLibrary() {
		// Fraction mode takes precedence over the library choice; otherwise any value other than
		// MATH_LIBRARY_DOUBLE selects the Apfloat library. Each branch also installs a fresh
		// EquationSolver.
		if (isFraction()) {
			Evaluator.setInstance(new Evaluator<>(new FractionMathLib()));
			EquationSolver.setInstance(new EquationSolver<>());
		} else {
			if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
				Evaluator.setInstance(new Evaluator<>(new DoubleMathLib()));
				EquationSolver.setInstance(new EquationSolver<>());
			} else {
				Evaluator.setInstance(new Evaluator<>(new ApfloatMathLib()));
				EquationSolver.setInstance(new EquationSolver<>());
			}
		}
	}

	public void setPath(String path) {
		this.pref.put("path", path);
	}

	public String getPath() {
		// Returns null when no path has been saved.
		return this.pref.get("path", null);
	}

	public String getFile(int i) {
		// Recent files live under keys file0 to file3; an empty string marks an unused slot.
		return this.pref.get("file" + i, "");
	}

	public void addFile(String file) {
		// Existing entries are read until the first empty slot, any entry equal to file is
		// dropped, and file is put first; e.g. [a, b, c] plus b writes b, a, c to file0 through
		// file2.
		final int n = 4;
		List<String> files = new ArrayList<>(n+1);
		for (int i=0; i<n; i++) {
			String file_i = getFile(i);
			if (file_i.isEmpty()) {
				break;
			} else if (!file_i.equals(file)) {
				files.add(file_i);
			}
		}
		files.addFirst(file);
		
		for (int i=0; i<files.size(); i++) {
			String file_i = files.get(i);
			this.pref.put("file" + i, file_i);
		}
	}
	
	public void removeFile(int index) {
		final int n = 4;
		// Later entries shift up one slot over the removed index, stopping after an empty one is
		// copied, and the last slot is always cleared; e.g. [a, b, c, d] with index 1 gives [a, c,
		// d, ""].
		for (int i=index; i<n-1; i++) {
			String file_i = getFile(i+1);
			this.pref.put("file" + i, file_i);
			if (file_i.isEmpty()) {
				break;
			}
		}
		this.pref.put("file" + (n-1), "");
	}
	
	public int getNumberFormat() {
		return this.pref.getInt("format", 0);
	}

	public void setNumberFormat(int numberFormat) {
		this.pref.putInt("format", numberFormat);
	}
	
	public boolean isLastRunSuccessful() {
		// Defaults to true until something records a failed run.
		return this.pref.getBoolean("success", true);
	}

	public void setLastRunSuccessful(boolean successful) {
		this.pref.putBoolean("success", successful);
	}

	public void setEmail(String email) {
		this.pref.put("email", email);
	}

	public String getEmail() {
		return this.pref.get("email", "");
	}

	public void setMultipleInstance(boolean allowed) {
		this.pref.putBoolean("instance", allowed);
	}

	public boolean isMultipleInstance() {
		// When License.isSMC() holds, multiple instances are never allowed, whatever is stored.
		if (License.isSMC()) {
			return false;
		}
		return this.pref.getBoolean("instance", false);
	}

	public void setTheme(int theme) {
		this.pref.putInt("theme", theme);
	}
	
	public int getTheme() {
		// Defaults to 2, which isThemeDark reports as dark; 0 is classic and 1 is light.
		return this.pref.getInt("theme", 2);
	}
	
	public boolean isThemeClassic() {
		return getTheme() == 0;
	}
	
	public boolean isThemeLight() {
		return getTheme() == 1;
	}
	
	public boolean isThemeDark() {
		return getTheme() == 2;
	}

}
