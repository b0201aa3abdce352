/**
 * Declares the calculator module. It requires JavaFX, preferences, logging, desktop, JMetro
 * styling, Apfloat and Jakarta Mail, exports its five packages, and opens the gui package to FXML
 * loading.
 */
module SmartMathCalculator {

    requires transitive javafx.fxml;
    requires transitive java.prefs;
    requires javafx.controls;
    requires java.logging;
    requires java.desktop;
    requires org.jfxtras.styles.jmetro;
    requires org.apfloat;
    requires jakarta.mail;

    exports soltevan.calculator;
    exports soltevan.calculator.util;
    exports soltevan.calculator.gui;
    exports soltevan.calculator.math;
    exports soltevan.calculator.gui.event;

    opens soltevan.calculator.gui to javafx.fxml;
}
