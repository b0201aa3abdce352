/*
 * Exercises the table panel through its singleton and the main table view, with every test
 * starting from a new file. An imported CSV turns graph 0 into a table, and its export must write
 * the same coordinates back. In Table+Label mode a fourth label column is written and read back.
 * Editing one cell of a drawn function turns it into a table, and rows are then added after and
 * removed at the selection. A live CSV is read again once its file time advances.
 */
package soltevan.grapher.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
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

    /**
     * @return x,y,z of each row as the export writes them
     */
    private static List<String> points(Graph graph) {
        // Reads indexes 5, 6 and 7 of each coords row, each followed by a comma, so a row of 1, 2,
        // 3 gives "1.0,2.0,3.0,", the same form as an exported line without a label.
        return graph.drawAttributes.coords.stream().map(r -> r[5] + "," + r[6] + "," + r[7] + ",").toList();
    }

    @Test
    void csvOfThreePointsImportsAsTableAndExportsTheSameCoordinates(@TempDir Path dir) throws Exception {
        newFile();
        // The input has three rows and no header; out.csv is created later by the export.
        Path csv = Files.writeString(dir.resolve("in.csv"), "1,2,3\n-1,0,2\n2,-2,1\n"), out = dir.resolve("out.csv");
        Graph graph = graph(0);
        importCsv(graph, csv);
        // importCsv switches a graph that is not yet a table, so the import alone makes it one.
        assertTrue(graph.drawAttributes.isTable());
        List<String> points = List.of("1.0,2.0,3.0,", "-1.0,0.0,2.0,", "2.0,-2.0,1.0,");
        assertEquals(points, points(graph));
        TablePanel.getInstance().exportCoordinates(out.toFile());
        // The header is read from the first line, and the next three lines are compared with the
        // rows.
        assertEquals("X,Y,Z", Files.readAllLines(out).getFirst());
        assertEquals(points, Files.readAllLines(out).subList(1, 4));

        // Table+Label: each label is written after its point, under its own heading, and reads back
        robot.interact(() -> robot.lookup("#graphComboBox3").queryAs(ChoiceBox.class).getSelectionModel().select("Table+Label"));
        // The graph is already a table, so only the label column is new.
        importCsv(graph, Files.writeString(dir.resolve("labels.csv"), "1,2,3,Alpha\n-1,0,2,Beta\n2,-2,1,Gamma\n"));
        TablePanel.getInstance().exportCoordinates(out.toFile());
        // With labels, the header gains ",Label" and each label follows the trailing comma of its
        // point.
        assertEquals(List.of("X,Y,Z,Label", "1.0,2.0,3.0,Alpha", "-1.0,0.0,2.0,Beta", "2.0,-2.0,1.0,Gamma"), Files.readAllLines(out));
        // Reading the exported file back still yields exactly three points, so its header line
        // does not become a point.
        importCsv(graph, out);
        assertEquals(points, points(graph));
        assertEquals(List.of("Alpha", "Beta", "Gamma"), graph.drawAttributes.labels);
    }

    /**
     * Imports the CSV into the graph as File > Import Coordinates does with the chosen file.
     */
    private static void importCsv(Graph graph, Path csv) throws Exception {
        // asyncFx runs the import on the FX thread, and get() blocks until openFileFx, refresh and
        // draw have all run in that order.
        WaitForAsyncUtils.asyncFx(() -> {
            if (!graph.drawAttributes.isTable()) {
                graph.drawAttributes.switchTableAttributes(true, false);
            }
            TablePanel.getInstance().openFileFx(csv.toFile(), graph, false);
            TablePanel.getInstance().refresh();
            MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
            return null;
        }).get();
        // The main table view may show the three rows later than the import finishes, so this
        // waits for them.
        eventually(() -> MainPanel.getInstance().table.getItems().size() == 3);
    }

    @Test
    void editedCellMakesTheGraphATableAndRowsAreAddedAndRemoved() {
        newFile();
        showTab("2D");
        type(0, "x^2");
        // the table is rebuilt while the graph is drawn; once it has settled, the first y cell is edited
        eventually(() -> MainPanel.getInstance().table.getItems().size() > 10 && graph(0).drawAttributes.coords.getFirst()[6].doubleValue() == 25
                && !robot.lookup("#refresh").queryAs(ToggleButton.class).isSelected());
        robot.sleep(1000);
        TableView<Object[]> table = MainPanel.getInstance().table;
        // Column 1 holds y, since the edit below changes coords index 6.
        robot.interact(() -> table.edit(0, table.getColumns().get(1)));
        eventually(() -> table.getEditingCell() != null && table.getScene().getFocusOwner() instanceof TextField);
        robot.write("10").type(KeyCode.ENTER);
        eventually(() -> graph(0).drawAttributes.isTable() && graph(0).drawAttributes.coords.getFirst()[6].doubleValue() == 10);
        assertTrue(graph(0).drawAttributes.isTable());
        // Only y changes: x keeps its -5.0 from the computed graph.
        assertEquals("-5.0 10.0", graph(0).drawAttributes.coords.getFirst()[5] + " " + graph(0).drawAttributes.coords.getFirst()[6]);

        // The row count is taken after the edit has made the graph a table.
        int n = graph(0).drawAttributes.coords.size();
        robot.interact(() -> {
            table.getSelectionModel().clearAndSelect(1);
            // With row 1 selected, the new row is inserted at index 2 as 0,0,0, as the next check
            // reads.
            TablePanel.getInstance().addRowFx();
        });
        assertEquals(n + 1, graph(0).drawAttributes.coords.size());
        assertEquals("0.0,0.0,0.0,", points(graph(0)).get(2));
        robot.interact(() -> {
            table.getSelectionModel().clearAndSelect(2);
            TablePanel.getInstance().removeRowFx();
        });
        assertEquals(n, graph(0).drawAttributes.coords.size());
        // Removing the inserted row brings back the computed row at x = -5 + 2 * 0.2 = -4.6.
        assertEquals(-4.6, graph(0).drawAttributes.coords.get(2)[5].doubleValue(), 1e-9);
    }

    @Test
    void liveCsvIsReadAgainWhenItChanges(@TempDir Path dir) throws Exception {
        newFile();
        // The live file starts with a header, yet only two points are read.
        Path csv = Files.writeString(dir.resolve("live.csv"), "x,y,z\n0,0,0\n1,1,1\n");
        Graph graph = graph(0);
        // what File > Import Live does with the chosen file
        robot.interact(() -> {
            graph.drawAttributes.switchTableAttributes(true, false);
            graph.drawAttributes.liveTableFile = csv.toFile();
            graph.draw();
        });
        eventually(() -> points(graph).size() == 2);
        assertEquals(List.of("0.0,0.0,0.0,", "1.0,1.0,1.0,"), points(graph));
        Files.writeString(csv, "x,y,z\n0,0,0\n1,1,1\n2,-3,4\n");
        // Moves the file time two seconds ahead so it is later than at the first read; the assert
        // checks that the change took effect.
        assertTrue(csv.toFile().setLastModified(System.currentTimeMillis() + 2000));
        eventually(() -> points(graph).size() == 3);
        assertEquals("2.0,-3.0,4.0,", points(graph).get(2));
        // Clears the rows so the live table graph does not carry into the next test.
        newFile();
    }
}
