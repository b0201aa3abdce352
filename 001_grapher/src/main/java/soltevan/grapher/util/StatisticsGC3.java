package soltevan.grapher.util;

import javafx.application.Platform;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Statistics;

public class StatisticsGC3 extends Statistics {
	
	private static long totalPoints;
	
	static {
		// Runs once when the class loads, so point counts print with grouping separators.
		Statistics.format.setGroupingUsed(true);
	}

	public static void start() {
		Statistics.start();
		// Resets the point count together with the base statistics.
		totalPoints = 0;
	}
	
	public static void stop() {
		// Posted to the FX thread, since the status label may only be changed there; the time is
		// read now, not when the FX thread gets to the label.
		String statistics = getString();
		Platform.runLater(() -> MainPanel.getInstance().statusLabel.setText(statistics));
	}
	
	protected static String getString() {
		return Statistics.getString()
				+ "    Points = " + format.format(totalPoints);
	}

	/**
	 * Not synchronized; calls from several threads at once can lose counts.
	 */
	public static void addPoints(long numOfPoints) {
		totalPoints += numOfPoints;
	}
}
