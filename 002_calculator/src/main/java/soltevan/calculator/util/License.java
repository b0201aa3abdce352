/*
 * Holds product metadata in static fields (name, file extension, store id, page URLs) that are
 * null until assigned, since nothing in this class sets them. openURL passes each URL to JavaFX
 * HostServices, and the show methods are thin wrappers around it. getOS detects and caches the
 * operating system once, and the product checks compare productName with fixed strings.
 */
package soltevan.calculator.util;

import soltevan.calculator.MainApplication;

/**
 * Product information, operating system detection and product web pages.
 */
public abstract class License {

	public static enum Feature {
		COPY_GRAPH,
		SAVE_GRAPH,
	}

	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;

	public static final float version = 10.4f;
	public static final String year = "2025";

	protected static String productName;
	protected static String fileExtension;
	protected static String storeID;		// App store product id

	protected static String PRODUCT_URL;
	protected static String HELP_URL;
	protected static String CONTACT_URL;
	protected static String NEW_URL;
	protected static String FORUM_URL;


	public static void openURL(String url) {
		Log.info("Opening URL: " + url);
		try {
			// Any Throwable, including one from a null URL, is passed to Util.reportError instead
			// of propagating.
			MainApplication.getInstance().getHostServices().showDocument(url);
		} catch (Throwable e) {
			Util.reportError(e);
		}
	}

	public static void showHelp() {
		openURL(HELP_URL);
	}

	public static void showProductPage() {
		openURL(PRODUCT_URL);
	}

	public static void showForum() {
		openURL(FORUM_URL);
	}

	public static void showContact() {
		openURL(CONTACT_URL);
	}

	public static String productName() {
		return productName;
	}

	private static int OS = -1;
	
	public static int getOS() {
		// Detected once from os.name and cached; any name not starting with "Windows" or "Mac"
		// counts as Linux.
		if (OS == -1) {
			String osName = System.getProperty("os.name");
			if (osName.trim().startsWith("Windows")) {
				OS = WINDOWS;
			} else if (osName.trim().startsWith("Mac")) {
				OS = MAC;
			} else {
				OS = LINUX;
			}
		}
		return OS;
	}
	
	public static boolean isMacOS() {
		return getOS() == MAC;
	}

	public static boolean isWinOS() {
		return getOS() == WINDOWS;
	}

	public static boolean isLinuxOS() {
		return getOS() == LINUX;
	}

	public static String fileExtension() {
		return fileExtension;
	}

	/**
	 * @return true if is Smart Math Calculator
	 */
	public static boolean isSMC() {
		// Returns false while productName is null; isGC3 behaves the same way.
		return "Smart Math Calculator".equals(productName);
	}

	/**
	 * @return true if is Graphing Calculator 3D
	 */
	public static boolean isGC3() {
		return "Graphing Calculator 3D".equals(productName);
	}

	public static void showWhatsNewBlog() {
		openURL(NEW_URL);
	}


	/**
	 * Opens the platform's app store for rating this app.
	 */
	public static void showReview() {
		// Each OS gets its own store review link; storeID is inserted for Windows and macOS.
		if (isWinOS()) {
			openURL("ms-windows-store://review/?ProductId=" + storeID);
		} else if (isMacOS()) {
			openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
		} else if (isLinuxOS()) {
			openURL("snap://grapher");
		}
	}

}
