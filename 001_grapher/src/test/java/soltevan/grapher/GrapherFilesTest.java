package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.GraphManager;

/**
 * Issue 9: files (save, open, recent files, autosave and its restore) and the bundled examples.
 */
class GrapherFilesTest extends GrapherTestBase {

    @Test
    void savedFileOpensWithSameRowsTypesAndAxis(@TempDir Path dir) {
        newFile();
        showTab("2D");
        type(0, "x^2");
        showTab("3D");
        type(1, "sin(x)*cos(y)");
        eventually(() -> graph(1).drawAttributes.is3D() && !graph(1).drawAttributes.coords.isEmpty());
        File file = dir.resolve("two.gc3").toFile();
        robot.interact(() -> {
            Axis3D.instance.getAxisAttributes().setFrom(2, new BigDecimal("-2"));
            try {
                MainPanel.getInstance().saveFile(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            MainPanel.getInstance().newFile(true);
        });
        assertEquals(-5, Axis3D.instance.getAxisAttributes().from[2].intValue());

        robot.interact(() -> MainPanel.getInstance().openFile(file));
        eventually(() -> rows().size() == 3 && !graph(1).drawAttributes.coords.isEmpty());
        assertEquals("x^2", field(0).getText());
        assertEquals("sin(x)*cos(y)", field(1).getText());
        assertTrue(graph(0).drawAttributes.is2D());
        assertTrue(graph(1).drawAttributes.is3D());
        assertEquals(-2, Axis3D.instance.getAxisAttributes().from[2].intValue());
        // the opened file is the current one and the first of the recent files
        assertEquals(file.getAbsolutePath(), Config.getInstance().getFile(0));
        assertEquals("two.gc3 - Graphing Calculator 3D", ((Stage) field(0).getScene().getWindow()).getTitle());
    }

    @Test
    void autosavedRowsAreRestored() {
        newFile();
        showTab("2D");
        type(0, "x^3");
        long typed = System.currentTimeMillis();
        File temp = new File(Util.getAppDataDir() + "Temp Saved.gc3");
        // saved every 10 s
        eventually(() -> temp.lastModified() > typed);
        newFile();
        MainPanel.getInstance().openTempFile();
        eventually(() -> "x^3".equals(field(0).getText()));
        assertEquals("x^3", field(0).getText());
        assertTrue(graph(0).drawAttributes.is2D());
    }

    @Test
    void examplesOpenAndDraw() {
        // menu item, first graph row, whether the 3D tab is shown
        Map<String, Object[]> examples = Map.of(
                "Implicit equations", new Object[]{"x^2+y^2+z^2=4", true},
                "Inequality functions", new Object[]{"z<(x^2-y^2)/10", true},
                "Functions with conditions", new Object[]{"f(x)", false},
                "Recursive functions", new Object[]{"fact(x)", false},
                "Series functions", new Object[]{"s(4,x)", false},
                "Parametric equations", new Object[]{"2*cos(u)*sin(v)", true},
                "Spherical and cylindrical equations", new Object[]{"z", true},
                "Solid of revolution", new Object[]{"2+sin(z)", true},
                "Inequality functions (2D)", new Object[]{"y<x^2", false});
        MenuBar bar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        Menu menu = bar.getMenus().stream().filter(m -> m.getText().equals("_Examples")).findFirst().orElseThrow();
        for (MenuItem item : menu.getItems()) {
            Object[] expected = examples.get(item.getText());
            robot.interact(item::fire);
            eventually(() -> drawn(expected[0]));
            assertTrue(drawn(expected[0]), item.getText());
            assertEquals(expected[1], MainPanel.getInstance().is3D(), item.getText());
            // the file name of an example stays unset
            assertEquals("Graphing Calculator 3D", ((Stage) field(0).getScene().getWindow()).getTitle());
        }
    }

    /**
     * @return whether the first graph row has the text and every graph row has points and no error
     */
    private static boolean drawn(Object firstGraphText) {
        List<EquationPanel> graphs = rows().stream().filter(p -> GraphManager.getInstance().get(p).drawAttributes.isGraph()
                && !p.getEqText(1).isEmpty()).toList();
        return !graphs.isEmpty() && graphs.getFirst().getEqText(1).equals(firstGraphText)
                && graphs.stream().allMatch(p -> !GraphManager.getInstance().get(p).drawAttributes.coords.isEmpty())
                && rows().stream().noneMatch(p -> p.lookup(".error") != null);
    }
}
