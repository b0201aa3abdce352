package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.util.License;
import soltevan.grapher.gui.MainPanel;

/**
 * Issue 9: the graph as an image (clipboard, at the resolution chosen in the dialog) and as an
 * OBJ model.
 */
class GraphExportTest extends GrapherTestBase {

    private static void surface() {
        newFile();
        type(0, "sin(x)*cos(y)");
        eventually(() -> graph(0).drawAttributes.coords.size() == 51 * 51);
    }

    @Test
    void copiedGraphHasTheChosenWidth() throws Exception {
        surface();
        Platform.runLater(() -> MainPanel.getInstance().captureScreenshot(License.Feature.COPY_GRAPH));
        eventually(() -> robot.lookup((Node n) -> n instanceof Button b && b.getText().startsWith("1500x")).tryQuery().isPresent());
        robot.clickOn(robot.lookup((Node n) -> n instanceof Button b && b.getText().startsWith("1500x")).<Node>query());
        eventually(() -> WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().hasImage()).get());
        Image image = WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().getImage()).get();
        assertEquals(1500, image.getWidth());
    }

    @Test
    void surfaceIsExportedAsObjWithItsMaterial(@TempDir Path dir) throws Exception {
        surface();
        robot.interact(() -> graph(0).exportObj(dir.resolve("surface.obj").toFile()));
        // fxyz3d's OBJWriter also leaves a copy of the texture in the working directory
        new File("image.png").delete();
        List<String> obj = Files.readAllLines(dir.resolve("surface.obj"));
        assertTrue(obj.contains("mtllib " + dir.resolve("surface.mtl")));
        assertTrue(Files.readString(dir.resolve("surface.mtl")).contains("newmtl "));
        // the axis runs from -5 to 5 with length 10, so the vertices are the surface's points
        List<double[]> vertices = obj.stream().filter(line -> line.startsWith("v "))
                .map(line -> Arrays.stream(line.substring(2).split(" ")).mapToDouble(Double::parseDouble).toArray()).toList();
        assertEquals(51 * 51, vertices.size());
        for (double[] v : vertices)
            assertEquals(Math.sin(v[0]) * Math.cos(v[1]), v[2], 1e-5);
    }
}
