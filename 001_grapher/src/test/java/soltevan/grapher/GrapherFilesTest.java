/*
 * Drives the running grapher through its file features: saving and reopening rows with their 2D or
 * 3D type and axis range, restoring the autosaved temp file, opening each bundled example from the
 * menu, copying the graph as an image and exporting it as OBJ. Every test first clears the rows
 * with newFile, then types or opens rows, waits with eventually until the worker thread has drawn
 * them, and then checks the result. The tests share one program instance and the recent-files list
 * in Config.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.GraphManager;

/**
 * Issue 9: files (save, open, recent files, autosave and its restore), the bundled examples, and
 * the graph as an image and as an OBJ model.
 */
class GrapherFilesTest extends GrapherTestBase {

    /**
     * The stage that holds row 0's field is the main window, whose title names the current file,
     * if any.
     */
    private static String title() {
        return ((Stage) field(0).getScene().getWindow()).getTitle();
    }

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
            // The z axis starts at -2 only when the file is saved; the check after newFile shows
            // the reset to -5, so reading -2 back later can only come from the file.
            Axis3D.instance.getAxisAttributes().setFrom(2, new BigDecimal("-2"));
            try {
                MainPanel.getInstance().saveFile(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // newFile(true) clears the rows without asking first, so the open below starts from
            // blank rows and the default axis.
            MainPanel.getInstance().newFile(true);
        });
        assertEquals(-5, Axis3D.instance.getAxisAttributes().from[2].intValue());

        robot.interact(() -> MainPanel.getInstance().openFile(file));
        // Waiting for three rows covers the two saved rows and one more, and for the 3D row to
        // have points again.
        eventually(() -> rows().size() == 3 && !graph(1).drawAttributes.coords.isEmpty());
        assertEquals(List.of("x^2", "sin(x)*cos(y)"), List.of(field(0).getText(), field(1).getText()));
        assertTrue(graph(0).drawAttributes.is2D() && graph(1).drawAttributes.is3D());
        assertEquals(-2, Axis3D.instance.getAxisAttributes().from[2].intValue());
        // the opened file is the current one and the first of the recent files
        assertEquals(file.getAbsolutePath(), Config.getInstance().getFile(0));
        assertEquals("two.gc3 - Graphing Calculator 3D", title());
    }

    @Test
    void autosavedRowsAreRestored() {
        newFile();
        showTab("2D");
        type(0, "x^3");
        // The time is taken after typing, so a temp file modified later than this is one written
        // by the autosave after the row held x^3.
        long typed = System.currentTimeMillis();
        File temp = new File(Util.getAppDataDir() + "Temp Saved.gc3");
        // saved every 10 s, and once more when the program ends
        eventually(() -> temp.lastModified() > typed);
        // The autosave thread is stopped before the rows are cleared, so that it cannot save the
        // blank rows over the temp file before it is read back.
        MainPanel.getInstance().stopSaveTempFileThread();
        newFile();
        MainPanel.getInstance().openTempFile();
        eventually(() -> "x^3".equals(field(0).getText()));
        assertEquals("x^3", field(0).getText());
        assertTrue(graph(0).drawAttributes.is2D());
    }

    @Test
    void examplesOpenAndDraw() throws Exception {
        // menu item: first graph row, whether the 3D tab is shown
        Map<String, List<Object>> examples = Map.of(
                "Implicit equations", List.of("x^2+y^2+z^2=4", true),
                "Inequality functions", List.of("z<(x^2-y^2)/10", true),
                "Functions with conditions", List.of("f(x)", false),
                "Recursive functions", List.of("fact(x)", false),
                "Series functions", List.of("s(4,x)", false),
                "Parametric equations", List.of("2*cos(u)*sin(v)", true),
                "Spherical and cylindrical equations", List.of("z", true),
                "Solid of revolution", List.of("2+sin(z)", true),
                "Inequality functions (2D)", List.of("y<x^2", false));
        // The examples are the second menu of the menu bar. Each of its items must be a key of the
        // map; otherwise expected is null and the checks below throw.
        Menu menu = robot.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().get(1);
        for (MenuItem item : menu.getItems()) {
            List<Object> expected = examples.get(item.getText());
            robot.interact(item::fire);
            eventually(() -> drawn(expected.getFirst()));
            assertTrue(drawn(expected.getFirst()), item.getText());
            assertEquals(expected.get(1), MainPanel.getInstance().is3D(), item.getText());
            // an example is not the current file, and no error is shown beside the main window
            assertEquals("Graphing Calculator 3D", title());
            assertEquals(1, WaitForAsyncUtils.asyncFx(() -> Window.getWindows().filtered(Window::isShowing).size()).get());
        }
    }

    /**
     * @return whether the first graph row has the text, and every graph row has points and no error
     */
    private static boolean drawn(Object firstGraphText) {
        // Only rows whose draw attributes are a graph and whose equation text is not empty are
        // checked, so variable rows and the blank last row are ignored.
        List<EquationPanel> graphs = rows().stream().filter(p -> GraphManager.getInstance().get(p).drawAttributes.isGraph()
                && !p.getEqText(1).isEmpty()).toList();
        return !graphs.isEmpty() && graphs.getFirst().getEqText(1).equals(firstGraphText)
                && graphs.stream().allMatch(p -> !GraphManager.getInstance().get(p).drawAttributes.coords.isEmpty())
                && rows().stream().noneMatch(p -> p.lookup(".error") != null);
    }

    @Test
    void graphIsCopiedAtTheChosenWidthAndExportedAsObj(@TempDir Path dir) throws Exception {
        newFile();
        type(0, "sin(x)*cos(y)");
        // After newFile the 3D tab is selected, so the surface is sampled on a 51 by 51 grid over
        // the default axis range.
        eventually(() -> graph(0).drawAttributes.coords.size() == 51 * 51);
        // This opens a choice of image sizes whose buttons are labelled with the width first; the
        // one starting with 1500x is clicked, and the clipboard image must be 1500 pixels wide.
        Platform.runLater(() -> MainPanel.getInstance().captureScreenshot(License.Feature.COPY_GRAPH));
        eventually(() -> robot.lookup((Node n) -> n instanceof Button b && b.getText().startsWith("1500x")).tryQuery().isPresent());
        robot.clickOn(robot.lookup((Node n) -> n instanceof Button b && b.getText().startsWith("1500x")).<Node>query());
        eventually(() -> WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().hasImage()).get());
        assertEquals(1500, WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().getImage().getWidth()).get());

        // The export runs on the FX thread. It writes the surface.mtl file next to the OBJ and
        // names it in the mtllib line.
        robot.interact(() -> graph(0).exportObj(dir.resolve("surface.obj").toFile()));
        // fxyz3d's OBJWriter also leaves a copy of the texture in the working directory
        new File("image.png").delete();
        List<String> obj = Files.readAllLines(dir.resolve("surface.obj"));
        assertTrue(obj.contains("mtllib " + dir.resolve("surface.mtl")));
        assertTrue(Files.readString(dir.resolve("surface.mtl")).contains("newmtl "));
        // the axis runs from -5 to 5 with length 10, so the vertices are the surface's points
        List<double[]> vertices = obj.stream().filter(line -> line.startsWith("v "))
                .map(line -> Arrays.stream(line.substring(2).split(" ")).mapToDouble(Double::parseDouble).toArray()).toList();
        // One vertex line for each grid point, so no clipped or extra vertices are written.
        assertEquals(51 * 51, vertices.size());
        for (double[] v : vertices)
            assertEquals(Math.sin(v[0]) * Math.cos(v[1]), v[2], 1e-5);
    }
}
