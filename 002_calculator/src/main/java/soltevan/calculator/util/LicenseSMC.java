package soltevan.calculator.util;

import soltevan.calculator.math.MathExpression;

public class LicenseSMC extends License {

	/**
	 * Fills the base License fields for this product and must run before they are read; Util reads
	 * the product name when it loads.
	 */
	public static void init() {
		// The tests expect this name in the window title, e.g. "given.smc - Smart Math
		// Calculator".
		productName = "Smart Math Calculator";
		fileExtension = "smc";

		// On other systems, storeID keeps whatever value it already had.
		if (isWinOS()) {
			storeID = "YOUR_WINDOWS_STORE_ID";
		} else if (isMacOS()) {
			storeID = "YOUR_MAC_APP_STORE_ID";
		}

		CONTACT_URL = "https://www.calc-vendor.example/contact.htm";
		PRODUCT_URL = "https://www.calc-vendor.example/smart-math-calculator/";

		HELP_URL = "https://www.calc-vendor.example/smart-math-calculator/help.htm";
		NEW_URL = "https://www.calc-vendor.example/smart-math-calculator/new.htm";

		FORUM_URL = "https://www.reddit.com/r/SmartMathCalculator/";

		// Variables are case-sensitive; an equation with one unknown is solved.
		MathExpression.init(false, true);
	}

}
