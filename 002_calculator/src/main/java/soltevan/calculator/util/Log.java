/*
 * Sends messages through the global java.util.logging logger and, after init, also into Events.log
 * in the app data directory. init then records the product title and a dump of system properties,
 * Snap variables on Linux, and JavaFX feature support. initFormat sets the SimpleFormatter
 * pattern, so it should run before the formatter in init is created. getLogString reads the same
 * file back.
 */
package soltevan.calculator.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;

/**
 * Writes messages to the global logger, which is also attached to the Events.log file
 * in the application data directory.
 */
public class Log {
	public static void initFormat() {
		// Index 5 is the message, 6 the throwable text and n a newline, so lines carry no date,
		// level or source.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%5$s%6$s%n");
	}

	public static void init() {
		try {
			// If the file handler cannot be created, the exception is logged and messages go only
			// to the logger's existing handlers.
			var handler = new FileHandler(getFile());
			handler.setFormatter(new SimpleFormatter());
			Logger.getGlobal().addHandler(handler);
			Log.info("Redirecting System.out to " + Log.getFile());
		} catch (Exception e) {
			Log.exception(e);
		}
		var title = License.productName() + " " + "10.4";
		if (Util.APPSTORE) {
			title += " [AppStore]";
		}
		Log.info(title);
		printJavaProperties();
	}

	private static String getFile() {
		// The directory string is concatenated directly, so it must already end with a separator.
		return Util.getAppDataDir() + "Events.log";
	}

	public static void info(String s) {
		Logger.getGlobal().info(s);
	}

	public static void exception(Throwable throwable) {
		// With the empty message and the format above, only the stack trace text is written.
		Logger.getGlobal().log(Level.WARNING, "", throwable);
	}

	private static void pLog(String key) {
		info(key + " = " + System.getProperty(key));
	}

	private static void sLog(String key) {
		info(key + " = " + System.getenv(key));
	}

	private static void printJavaProperties() {
		info("---Java Properties--------------------------------");
		pLog("os.name");
		pLog("os.version");
		pLog("os.arch");
		pLog("java.version");
		pLog("javafx.runtime.version");
		pLog("java.vendor");
		pLog("user.language");
		pLog("user.dir");
		pLog("user.home");
		pLog("java.home");
		if (License.isLinuxOS()) {
			sLog("SNAP_NAME");
			sLog("SNAP_USER_COMMON");
		}
		info("---Javafx Properties------------------------------");
		for (var f : ConditionalFeature.values()) {
			info(f + " = " + Platform.isSupported(f));
		}
		info("--------------------------------------------------");
	}

	public static String getLogString() {
		try {
			// Bytes are decoded with the default charset; a read failure is rethrown unchecked.
			return new String(Files.readAllBytes(Path.of(Log.getFile())));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
