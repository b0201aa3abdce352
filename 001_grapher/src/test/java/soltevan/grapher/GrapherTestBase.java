package soltevan.grapher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/**
 * Starts the real grapher once per test class (each class runs in its own JVM) and drives it as a
 * user does. The graphs are drawn on a worker thread, so tests wait with {@link #eventually} for
 * what they expect and then check it. A subclass that needs another start hides
 * {@link #startProgram()} with its own static method of that name and calls {@link #launch}.
 */
public abstract class GrapherTestBase {

    /**
     * One robot is shared by every test of the class.
     */
    protected static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void startProgram() throws Exception {
        launch();
    }

    /**
     * Starts the program with default settings and without the rows of an earlier run.
     */
    protected static void launch(String... args) throws Exception {
        // Cleared so that settings and recent files of earlier runs do not change the start.
        Preferences.userNodeForPackage(MainApplication.class).clear();
        // The temp file is deleted so that the autosaved rows of an earlier run are not restored.
        new File(System.getProperty("user.home"), ".config/Soltevan/Graphing Calculator 3D/Temp Saved.gc3").delete();
        // TestFX needs the primary stage registered before it sets up the application.
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(MainApplication.class, args);
        eventually(() -> rows().size() == 1 && rows().getFirst().getScene() != null);
    }

    /**
     * Waits (at most 30 s) until the condition holds; a condition that throws, e.g. while a graph
     * is being redrawn, counts as false. On time-out it returns, and the test's checks tell what
     * is wrong.
     */
    protected static void eventually(Callable<Boolean> condition) {
        try {
            WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> {
                try {
                    return condition.call();
                } catch (RuntimeException e) {
                    return false;
                }
            });
        } catch (TimeoutException ignored) {
        }
        // Pending FX events run first, so the checks see the settled window.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Clears the rows as File > New does (without its question); the 3D tab is then selected.
     */
    protected static void newFile() {
        robot.interact(() -> {
            MainPanel.getInstance().newFile(true);
            MainPanel.getInstance().recompute();
        });
        eventually(() -> rows().size() == 1 && rows().getFirst().getScene() != null);
    }

    /**
     * Clicks the "2D" or "3D" tab of the graph.
     */
    protected static void showTab(String name) {
        robot.clickOn(robot.from(MainPanel.getInstance().graphTabPane)
                .lookup((Node node) -> node instanceof Labeled label && name.equals(label.getText())).queryAs(Node.class));
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * @return the rows, top to bottom
     */
    protected static List<EquationPanel> rows() {
        // Copied so that a test can walk the rows while the program changes its own list.
        return new ArrayList<>(GraphManager.getInstance().eqPanels);
    }

    protected static Graph graph(int row) {
        return GraphManager.getInstance().get(rows().get(row));
    }

    protected static TextField field(int row) {
        return (TextField) rows().get(row).lookup(".equationField");
    }

    /**
     * Clicks into the row's field and types the text at its end.
     */
    protected static void type(int row, String text) {
        eventually(() -> rows().size() > row && rows().get(row).getScene() != null);
        robot.clickOn(field(row));
        // END puts the caret after existing text, so typing appends, as when "a=2" is edited.
        robot.type(KeyCode.END);
        robot.write(text);
    }
}
