/*
 * Fills the inherited static product fields with name, file extension, store identifier and web
 * links, then initializes expression parsing; init must run before anything reads those fields.
 */
package soltevan.grapher.util;

import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;

public class LicenseGC3 extends License {
	
	public static void init() {
		productName = "Graphing Calculator 3D";
		fileExtension = "gc3";
		
		// On any system other than Windows or macOS, storeID keeps whatever value it already had.
		if (isWinOS()) {
			storeID = "YOUR_WINDOWS_STORE_ID";
		} else if (isMacOS()) {
			storeID = "YOUR_MAC_APP_STORE_ID";
		}
		
		CONTACT_URL = "https://www.vendor.example/contact.htm";
		PRODUCT_URL = "https://www.vendor.example/graphing-calculator/";

		HELP_URL = "https://www.vendor.example/graphing-calculator/help.htm";
		NEW_URL = "https://www.vendor.example/graphing-calculator/new.htm";

		FORUM_URL = "https://www.reddit.com/r/GraphingCalculator3D/";
		
		MathExpression.init(true, false);
	}

}
