/*
 * Grapher settings singleton over the inherited shared instance: init must run once before
 * getInstance, whose cast returns null before init. Angle unit, fraction mode and bases are fixed
 * here, while precision, decimal places and resolution are read from pref with defaults.
 */
package soltevan.grapher.util;

import soltevan.grapher.MainApplication;

public class Config extends soltevan.calculator.util.Config {

	public static void init() {
		checkAlreadyInitialized();

		instance = new Config();
	}

	public static Config getInstance() {
		return (Config) instance;
	}

	protected Config() {
		super(MainApplication.class, 1);
	}

	@Override
	public int getAngleUnit() {
		return 1;
	}

	@Override
	public int getPrecision() {
		return pref.getInt("precision", 10);
	}

	@Override
	public int getDecimalPlaces() {
		return pref.getInt("decimal-places", 2);
	}

	/**
	 * Read and written under the same "resolution" key; 1000 is returned until setCustomResolution
	 * stores a value.
	 */
	public int getCustomResolution() {
		return pref.getInt("resolution", 1000);
	}

	public void setCustomResolution(int res) {
		pref.putInt("resolution", res);
	}

	@Override
	public boolean isFraction() {
		return false;
	}

	@Override
	public int getInputBase() {
		return 10;
	}

	@Override
	public int getOutputBase() {
		return 10;
	}

}
