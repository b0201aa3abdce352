/*
 * Serializable singleton holding three name-keyed maps of LibraryInfo (categories, subcategories,
 * functions) plus a grid of function names for shortcut cells. On its first call, getInstance
 * loads the library from Functions.cfg in the app data dir, or builds a fresh one filled with the
 * default entries. If loading fails, the user chooses between replacing the file with defaults and
 * exiting. A stored version number lets an older file be upgraded once by re-adding the defaults.
 * add and remove change only memory, while setFunctionShortcut saves at once; other changes
 * persist only when save is called.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import soltevan.calculator.gui.MainPanel;

/**
 * Library Database class to hold all the functions library information.
 */
public class LibraryDB implements Serializable {

	/**
	 * Version of this class for serialization.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Current version of the stored library; older libraries get upgraded on load.
	 */
	private static final int CURRENT_VERSION = 4;

	/**
	 * Type codes for add, remove, get, contains and getList; any other value selects the functions
	 * map.
	 */
	public static final int LIST_CATEGORY = 0;
	public static final int LIST_SUBCATEGORY = 1;
	public static final int LIST_FUNCTIONS = 2;

	/**
	 * All top level categories.
	 * Key = name of category.
	 */
	private final Map<String, LibraryInfo> categories;

	/**
	 * For each category, key=name of category.
	 */
	private final Map<String, LibraryInfo> subcategories;

	/**
	 * For each category, key=name of function.
	 */
	private final Map<String, LibraryInfo> functions;


	/**
	 * Based on X,Y: List of functions names (cell label).
	 */
	private List<List<String>> functionShortcuts = new ArrayList<>();

	/**
	 * Filled lazily by getInstance; save writes whatever this holds.
	 */
	private static LibraryDB instance = null;

	/**
	 * Deserialization does not run this initializer, so a loaded library keeps its saved value,
	 * which checkAndApplyUpgrade compares with CURRENT_VERSION.
	 */
	private int version = CURRENT_VERSION;

	public static LibraryDB getInstance() {
		if (instance == null) {
			File file = getFile();
			if (!file.exists()) {
				instance = new LibraryDB();
			} else {
				try {
					// Any exception from loading or from the upgrade, including a failed cast,
					// falls through to the catch.
					instance = (LibraryDB) Util.loadObject(file);
					checkAndApplyUpgrade();
				} catch (Exception e) {
					Log.exception(e);
					// OK writes a fresh default library over the old file at once. On Cancel the
					// main panel is asked to exit, and getInstance returns whatever instance
					// holds, which is null if loading itself failed.
					if (ButtonType.OK == Util.showAlertAndWaitFx(Alert.AlertType.WARNING,
						"Your existing functions library is incompatible with the new version. It will be deleted and all your functions will be lost. You may want to backup your library now before clicking OK. The library file is here:\n\n" + file + "\n\nClick OK to delete the old library or click Cancel to exit the program.",
						ButtonType.OK, ButtonType.CANCEL)) {
						instance = new LibraryDB();
						LibraryDB.save();
					} else {
						MainPanel.getInstance().exitFx();
					}
				}
			}
		}
		return instance;
	}

	private static void checkAndApplyUpgrade() {
		// The version is raised and saved after the upgrade, so each file is upgraded only once.
		if (instance.version < CURRENT_VERSION) {
			Log.info("Upgrading LibraryDB from v" + instance.version + " to v" + LibraryDB.CURRENT_VERSION);

			// Add new default functions...
			if (instance.version < 4) {
				// add replaces entries of the same name, so user entries that share a default's
				// name are overwritten with the default, while all other entries stay.
				instance.addNewFunctions();
				Util.showMessageDialogLater(Alert.AlertType.INFORMATION, "The values of several physics constants in your functions library are updated.");
			}

			instance.version = CURRENT_VERSION;
			save();
		}
	}

	private static File getFile() {
		String dir = Util.getAppDataDir();
		// The file name is appended directly to the app data dir string, with no separator added
		// here.
		String fileName = dir + "Functions.cfg";
		return new File(fileName);
	}

	/**
	 * Save instance to file.
	 */
	public static void save() {
		File file = getFile();
		Util.saveObject(instance, file);
	}

	/**
	 * Private, so instances come only from getInstance or from deserialization.
	 */
	private LibraryDB() {
		categories = new HashMap<>();
		subcategories = new HashMap<>();
		functions = new HashMap<>();
		addNewFunctions();
	}

	/**
	 * Adds the default categories, subcategories and functions.
	 */
	private void addNewFunctions() {
		add(LIST_CATEGORY, new LibraryInfo("Mathematics", ""));
		add(LIST_CATEGORY, new LibraryInfo("Engineering", ""));
		add(LIST_CATEGORY, new LibraryInfo("Statistics", ""));
		add(LIST_CATEGORY, new LibraryInfo("Finance", ""));
		add(LIST_CATEGORY, new LibraryInfo("Physics", ""));
		add(LIST_CATEGORY, new LibraryInfo("Chemistry", ""));

		add(LIST_SUBCATEGORY, new LibraryInfo("Constants", "Common physics constants.", "Physics"));

		// Each function entry passes its definition text, a description, a category and a
		// subcategory; the map key is whatever LibraryInfo.getName returns for it.
		add(LIST_FUNCTIONS, new LibraryInfo("AmortizedLoanPayment(AmountBorrowed,InterestRate,NumOfPayments)=AmountBorrowed*InterestRate/(1-(1+InterestRate)^(-NumOfPayments))", "", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("SpeedOfLight=299792458", "Speed of light in a vacuum.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("Cc=8.9875517873681764e9", "Coulomb constant.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("CelsiusToFahrenheit(Celsius)=Celsius*9/5+32", "Convert to Celsius Fahrenheit.", "Chemistry", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("CelsiusToKelvin(Celsius)=Celsius+273.15", "Convert Celsius to Kelvin.", "Chemistry", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("CompoundInterest(Principal,InterestRate,NumOfCompoundsPerYear,Years)=Principal*(1+InterestRate/NumOfCompoundsPerYear)^(NumOfCompoundsPerYear*Years)", "Final amount of principal at the end of Years.", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("Density(Mass,Volume)=Mass/Volume", "Equation of density.", "Chemistry", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("e0=8.8541878176204e-12", "Permittivity of a vacuum.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("ec=1.602176565e-19", "Elementary Charge", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("EffectiveRate(InterestRate,CompoundsPerYear)=(1+InterestRate/CompoundsPerYear)^CompoundsPerYear-1", "", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("FahrenheitToCelsius(Fahrenheit)=(Fahrenheit-32)*5/9", "Convert Fahrenheit to Celsius.", "Chemistry", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("FutureValue(PresentValue, InterestRatePerN, N)=PresentValue*(1+InterestRatePerN)^N", "Future value of a present amount.", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("g=9.80665", "Earth acceleration due to gravity.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("Gc=6.67384e-11", "Gravitational constant.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("h=6.62606957e-34", "Planck's constant.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("k=1.3806488e-23", "Boltzmann's constant.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("Me=9.10938291E-31", "Mass of an electron.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("Mn=1.674927351e-27", "Mass of a neutron.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("Mp=1.672621777e-27", "Mass of a proton.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("Na=6.0221413e23", "Avogadro's number.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("PresentValue(FutureValue, InterestRate, N)=FutureValue/((1+InterestRate)^N)", "Present value of a future amount.", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("Rc=8.3144621", "Gas constant.", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("RemainingBalance(RegularPayment,InterestRate,NumOfPayments,NumOfPaymentsAlreadyMade)=RegularPayment*((1-(1+InterestRate)^(-(NumOfPayments-NumOfPaymentsAlreadyMade)))/InterestRate)", "", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("SimpleInterest(Principal,InterestRate,Years)=Principal*InterestRate*Years", "", "Finance", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("u=1.66053892e-27", "Atomic Mass", "Physics", "Constants"));
		add(LIST_FUNCTIONS, new LibraryInfo("u0=4*pi*10^-7", "Permeability of a vacuum.", "Physics", "Constants"));
		// The definition holds two lines separated by \n: a recursive case guarded by x>1, then a
		// fallback of 1.
		add(LIST_FUNCTIONS, new LibraryInfo("factorial(x)=x*factorial(x-1); x>1\nfactorial(x)=1", "Factorial of x.", "Mathematics", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("sqrt(x)=√x", "Squared root of x.", "Mathematics", "All"));
		add(LIST_FUNCTIONS, new LibraryInfo("mod(x,y)=x-floor(x/y)*y", "Remainder after division (modulo).", "Mathematics", "All"));
	}

	/**
	 * If the LibraryInfo with same key already exists, then we remove it before adding the new same value.
	 *
	 * @param type - 0=Category, 1=Subcategory, 2=Function
	 * @param info
	 */
	public void add(int type, LibraryInfo info) {
		Map<String, LibraryInfo> list = get(type);
		// Removing first means an existing entry of the same name is fully replaced, key object
		// included.
		list.remove(info.getName());
		list.put(info.getName(), info);
	}

	public void remove(int type, String name) {
		Map<String, LibraryInfo> list = get(type);
		// A name that is not present is ignored.
		list.remove(name);
	}

	public Collection<LibraryInfo> getFunctions() {
		// HashMap.values() is a live view, so later additions and removals show through it.
		return functions.values();
	}

	public LibraryInfo getFunction(String functionName) {
		return functions.get(functionName);
	}

	private Map<String, LibraryInfo> get(int type) {
		Map list;
		switch (type) {
		case LIST_CATEGORY:
			list = categories;
			break;
		case LIST_SUBCATEGORY:
			list = subcategories;
			break;
		default:
			list = functions;
		}
		return list;
	}

	public void setFunctionShortcut(String funcName, int rowIndex, int colIndex) {
		Log.info("setFunctionShortcut(" + funcName + ", " + rowIndex + ", " + colIndex + ")");
		// The grid grows on demand; gaps are filled with empty strings, and every call saves the
		// library to disk. A library file saved without this field has none yet.
		if (functionShortcuts == null) {
			functionShortcuts = new ArrayList<>();
		}
		// Rows grow on demand; e.g. setting cell (2, 1) on an empty grid adds three rows, then row
		// 2 becomes ["", funcName].
		while(functionShortcuts.size() <= rowIndex) {
			functionShortcuts.add(new ArrayList<String>(2));
		}
		List<String> row = functionShortcuts.get(rowIndex);
		while(row.size() <= colIndex) {
			row.add("");
		}
		row.set(colIndex, funcName);
		// Each call writes the whole library to disk.
		save();
	}

	public String getFunctionShortcut(int rowIndex, int colIndex) {
		// Same null guard as in setFunctionShortcut, for files saved without this field.
		if (functionShortcuts == null) {
			functionShortcuts = new ArrayList<>();
		}
		if (functionShortcuts.size() <= rowIndex) {
			// Cells outside the grid return null, while a cell padded inside a row returns "".
			return null;
		}
		List<String> row = functionShortcuts.get(rowIndex);
		if (row.size() <= colIndex) {
			return null;
		}

		return row.get(colIndex);
	}

	public boolean contains(int type, LibraryInfo info) {
		// Matches on the name key alone, not on the rest of the entry.
		return get(type).containsKey(info.getName());
	}

	public LibraryInfo get(int type, String name) {
		return get(type).get(name);
	}

	public Collection<LibraryInfo> getList(int type) {
		return get(type).values();
	}

}
