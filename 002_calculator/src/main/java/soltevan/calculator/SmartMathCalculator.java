/*
 * Program entry: sets the log format, calls Mac.init, then hands control to the JavaFX
 * MainApplication.
 */
package soltevan.calculator;

import javafx.application.Application;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;

public class SmartMathCalculator {
    public static void main(String[] args) {
        Log.initFormat();
        Mac.init();
        // Blocks until the JavaFX application exits.
        Application.launch(MainApplication.class, args);
    }
}
