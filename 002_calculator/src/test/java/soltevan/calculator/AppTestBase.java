package soltevan.calculator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;

/**
 * Starts the real calculator once per test class (each class runs in its own JVM) and drives it
 * as a user does. A subclass may override {@link #beforeStart()} and {@link #arguments()}.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public abstract class AppTestBase {

    /**
     * Shared by all tests of a class, because the program runs once per class.
     */
    protected static final FxRobot robot = new FxRobot();

    @BeforeAll
    void startProgram() throws Exception {
        // Preferences are stored outside the JVM, so settings changed by an earlier test class
        // would otherwise carry over.
        preferences().clear();
        // The program then starts with one blank row. delete() returning false for a missing file
        // is ignored.
        new File(System.getProperty("user.home"), ".config/Soltevan/Smart Math Calculator/Temp Saved.smc").delete();
        // This runs after the reset, so files and settings written by a subclass survive it.
        beforeStart();
        launch(arguments());
    }

    /**
     * Runs after the settings are reset to the defaults and the rows of an earlier run are deleted,
     * before the program starts.
     */
    protected void beforeStart() throws Exception {
    }

    /**
     * @return the program's command line
     */
    protected String[] arguments() {
        return new String[0];
    }

    /**
     * @return the program's settings (Config)
     */
    protected static Preferences preferences() {
        return Preferences.userNodeForPackage(MainApplication.class);
    }

    /**
     * Starts the program and waits until its rows are computed.
     */
    private static void launch(String... args) throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(MainApplication.class, args);
        // waitFor throws if no row appears within 20 seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !rows().isEmpty());
        waitForCompute();
    }

    /**
     * Clears the rows as File > New does (without its question).
     */
    protected static void newFile() {
        robot.interact(() -> MainPanel.getInstance().newFile(true));
        waitForCompute();
    }

    /**
     * Waits until the FX events are handled and no computation runs.
     */
    protected static void waitForCompute() {
        WaitForAsyncUtils.waitForFxEvents();
        // A finishing compute thread starts the queued one before it ends
        for (boolean running = true; running; ) {
            running = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The name must match the program's compute thread name exactly.
                if (thread.getName().equals("SMC Compute Thread") && thread.isAlive()) {
                    running = true;
                    try {
                        thread.join(30000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * @return the rows as shown, top to bottom
     */
    protected static List<EquationPanel> rows() {
        List<EquationPanel> rows = new ArrayList<>();
        // Every child of the container is taken to be an EquationPanel; any other node throws
        // ClassCastException.
        for (Node node : robot.lookup(".equationContainer").queryAs(VBox.class).getChildren()) {
            rows.add((EquationPanel) node);
        }
        return rows;
    }

    protected static TextField field(int row) {
        return (TextField) rows().get(row).lookup(".equationField");
    }

    /**
     * Clicks into the row's field, types the text at its end and waits for the result.
     */
    protected static void type(int row, String text) {
        robot.clickOn(field(row));
        // END makes the text append, e.g. "3)" after "2*(" gives "2*(3)".
        robot.type(KeyCode.END);
        robot.write(text);
        waitForCompute();
    }

    protected static void enter() {
        robot.type(KeyCode.ENTER);
        waitForCompute();
    }

    /**
     * Clicks a control (a button's or check box's text) and waits for the result.
     */
    protected static void click(String text) {
        robot.clickOn(text);
        waitForCompute();
    }

    /**
     * @return the result shown under the row
     */
    protected static String result(int row) {
        Label label = (Label) rows().get(row).lookup(".equationResult");
        // A hidden label counts as no result, which is how disabled rows read as "".
        return label.isVisible() ? label.getText() : "";
    }

    /**
     * @return the text of the result area under the rows
     */
    protected static String resultArea() {
        return robot.lookup(".resultTextArea").queryAs(TextArea.class).getText();
    }
}
