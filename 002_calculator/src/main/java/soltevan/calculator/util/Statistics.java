package soltevan.calculator.util;

import java.text.DecimalFormat;

import javafx.application.Platform;

import soltevan.calculator.gui.MainPanel;

public class Statistics {
    protected static final DecimalFormat format = new DecimalFormat();

    private static long t;

    public static void start() {
        t = System.currentTimeMillis();
    }

    public static void stop() {
        // The time is read now, not when the FX thread gets to the label.
        String time = getString();
        Platform.runLater(() ->
                MainPanel.getInstance().statusLabel.setText(time));
    }

    protected static String getString() {
        // Integer division truncates before formatting, so 1999 ms shows as "1s".
        return "Time = " + format.format((System.currentTimeMillis() - t) / 1000) + "s";
    }
}
