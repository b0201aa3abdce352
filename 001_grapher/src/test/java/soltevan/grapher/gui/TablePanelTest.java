package soltevan.grapher.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.grapher.GrapherTestBase;
import soltevan.grapher.math.Graph;

/**
 * Issue 9: the table panel: rows, cell edits, CSV import and export, live CSV.
 */
class TablePanelTest extends GrapherTestBase {

    @Test
    void csvOfThreePointsImportsAsTableAndExportsTheSameCoordinates(@TempDir Path dir) throws Exception {
        newFile();
        Path csv = dir.resolve("points.csv"), out = dir.resolve("out.csv");
        Files.writeString(csv, "1,2,3\n-1,0,2\n2,-2,1\n");
        Graph graph = graph(0);
        // what File > Import Coordinates does with the chosen file
        WaitForAsyncUtils.asyncFx(() -> {
            graph.drawAttributes.switchTableAttributes(true, false);
            TablePanel.getInstance().openFileFx(csv.toFile(), graph, false);
            TablePanel.getInstance().refresh();
            MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
            return null;
        }).get();
        eventually(() -> MainPanel.getInstance().table.getItems().size() == 3);
        assertTrue(graph.drawAttributes.isTable());
        List<double[]> points = List.of(new double[]{1, 2, 3}, new double[]{-1, 0, 2}, new double[]{2, -2, 1});
        assertEquals(3, MainPanel.getInstance().table.getItems().size());
        List<double[]> imported = new ArrayList<>();
        for (Number[] row : graph.drawAttributes.coords)
            imported.add(Arrays.stream(row, Graph.INDEX_X, Graph.INDEX_Z + 1).mapToDouble(Number::doubleValue).toArray());
        assertEquals(3, imported.size());
        for (int i = 0; i < 3; i++)
            assertArrayEquals(points.get(i), imported.get(i));

        TablePanel.getInstance().exportCoordinates(out.toFile());
        List<String> lines = Files.readAllLines(out);
        assertEquals(List.of("X,Y,Z"), lines.subList(0, 1));
        assertEquals(4, lines.size());
        for (int i = 0; i < 3; i++)
            assertArrayEquals(points.get(i), Arrays.stream(lines.get(i + 1).split(",")).mapToDouble(Double::parseDouble).toArray());
    }

    @Test
    void editedCellMakesTheGraphATableAndRowsAreAddedAndRemoved() {
        newFile();
        showTab("2D");
        type(0, "x^2");
        eventually(() -> MainPanel.getInstance().table.getItems().size() > 10);
        Node firstRow = robot.from(MainPanel.getInstance().table).lookup(".table-row-cell").nth(0).query();
        robot.doubleClickOn(robot.from(firstRow).lookup(".table-cell").nth(1).<Node>query()).write("10").type(KeyCode.ENTER);
        List<Number[]> coords = graph(0).drawAttributes.coords;
        eventually(() -> graph(0).drawAttributes.isTable() && coords.getFirst()[Graph.INDEX_Y].doubleValue() == 10);
        assertTrue(graph(0).drawAttributes.isTable());
        assertEquals(-5, coords.getFirst()[Graph.INDEX_X].doubleValue());
        assertEquals(10, coords.getFirst()[Graph.INDEX_Y].doubleValue());

        int n = coords.size();
        robot.interact(() -> {
            MainPanel.getInstance().table.getSelectionModel().clearAndSelect(1);
            TablePanel.getInstance().addRowFx();
        });
        assertEquals(n + 1, coords.size());
        assertEquals(0, coords.get(2)[Graph.INDEX_X].doubleValue());
        // the new row is selected
        robot.interact(() -> TablePanel.getInstance().removeRowFx());
        assertEquals(n, coords.size());
        assertEquals(-4.6, coords.get(2)[Graph.INDEX_X].doubleValue(), 1e-9);
    }

    @Test
    void liveCsvIsReadAgainWhenItChanges(@TempDir Path dir) throws Exception {
        newFile();
        Path csv = dir.resolve("live.csv");
        Files.writeString(csv, "x,y,z\n0,0,0\n1,1,1\n");
        Graph graph = graph(0);
        // what File > Import Live does with the chosen file
        robot.interact(() -> {
            graph.drawAttributes.switchTableAttributes(true, false);
            graph.drawAttributes.liveTableFile = csv.toFile();
            graph.draw();
        });
        eventually(() -> graph.drawAttributes.coords.size() == 2);
        assertEquals(2, graph.drawAttributes.coords.size());

        Files.writeString(csv, "x,y,z\n0,0,0\n1,1,1\n2,-3,4\n");
        assertTrue(csv.toFile().setLastModified(System.currentTimeMillis() + 2000));
        eventually(() -> graph.drawAttributes.coords.size() == 3);
        assertEquals(3, graph.drawAttributes.coords.size());
        assertEquals(4, graph.drawAttributes.coords.get(2)[Graph.INDEX_Z].intValue());
        newFile();
    }
}
