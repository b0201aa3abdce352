/**
 * Declares the grapher module's required modules, exports the top-level and math packages, and
 * opens the GUI package to FXML so it can inject controller fields.
 */
module GraphingCalculator3D {
    requires SmartMathCalculator;
    requires javafx.swing;
    requires org.fxyz3d.core;
    requires poly2tri.core;
    exports soltevan.grapher;
    exports soltevan.grapher.math;
    opens soltevan.grapher.gui to javafx.fxml;
}
