/*
 * Program entry point that runs the Log and Mac initializers and then hands control to JavaFX,
 * which builds MainApplication and blocks in launch until the application exits.
 */
package soltevan.grapher;

import javafx.application.Application;

import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;

public class GraphingCalculator3D {
    public static void main(String[] args) {
        Log.initFormat();
        Mac.init();
        Application.launch(MainApplication.class, args);
    }
}
