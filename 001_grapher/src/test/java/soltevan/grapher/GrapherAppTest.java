package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.stage.Window;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/**
 * Issue 7: the grapher starts and draws y=f(x) in 2D and z=f(x,y) in 3D.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GrapherAppTest extends GrapherTestBase {

    @Test
    @Order(1)
    void opensWithBothGraphsAllTabsAndOneBlankRow() throws Exception {
        // The 3D view needs SCENE3D, so the test stops here when the platform lacks it.
        assertTrue(Platform.isSupported(ConditionalFeature.SCENE3D));
        MainPanel panel = MainPanel.getInstance();
        assertTrue(panel.graph2D.getScene() != null && panel.graph3D.getScene() != null);
        List<String> tabs = WaitForAsyncUtils.asyncFx(() -> {
            List<String> names = new ArrayList<>();
            // The graph's own 2D/3D pane also matches ".tab-pane" and is left out.
            for (Tab tab : robot.lookup(".tab-pane").queryAllAs(javafx.scene.control.TabPane.class).stream()
                    .filter(pane -> pane != panel.graphTabPane).findFirst().orElseThrow().getTabs())
                names.add(tab.getText());
            return names;
        }).get();
        assertEquals(List.of("Graph", "Axis", "Keypad", "Library", "Settings"), tabs);
        assertEquals(1, rows().size());
        assertEquals("", field(0).getText());
        // no error message (such as "does not support 3D") beside the main window
        assertEquals(1, WaitForAsyncUtils.asyncFx(() -> Window.getWindows().filtered(Window::isShowing).size()).get());
    }

    @Test
    void parabolaIn2D() throws Exception {
        newFile();
        showTab("2D");
        type(0, "x^2");
        // Coordinates and chart data are filled at different times, so both are awaited.
        eventually(() -> follows(graph(0), (x, y) -> x * x) && !chartPoints(graph(0)).isEmpty());
        assertTrue(graph(0).drawAttributes.is2D());
        // eventually returns on time-out without failing, so the checks are repeated as
        // assertions.
        assertTrue(follows(graph(0), (x, y) -> x * x));
        // the chart shows the part of the curve within the axis range
        List<double[]> points = chartPoints(graph(0));
        assertFalse(points.isEmpty());
        for (double[] p : points)
            assertEquals(p[0] * p[0], p[1], 1e-4);
    }

    @Test
    void surfaceIn3D() throws Exception {
        newFile();
        showTab("3D");
        type(0, "sin(x)*cos(y)");
        eventually(() -> follows(graph(0), (x, y) -> Math.sin(x) * Math.cos(y)) && surfaceTriangles() > 0);
        assertTrue(graph(0).drawAttributes.is3D());
        assertTrue(follows(graph(0), (x, y) -> Math.sin(x) * Math.cos(y)));
        // a grid of n x m points gives 2 (n-1)(m-1) triangles, and clipping at the axis range adds some
        int n = (int) graph(0).drawAttributes.coords.stream().map(p -> p[Graph.INDEX_X].doubleValue()).distinct().count();
        int m = graph(0).drawAttributes.coords.size() / n;
        assertTrue(surfaceTriangles() >= 2 * (n - 1) * (m - 1));
    }

    @Test
    void tableListsCoordinatesOfCurrentGraph() throws Exception {
        newFile();
        showTab("2D");
        type(0, "x^2");
        eventually(() -> follows(graph(0), (x, y) -> x * x) && tableFollows((x, y) -> x * x));
        List<String[]> rows = tableRows();
        // The first entry holds the column titles, not data.
        assertEquals(List.of("X", "Y"), List.of(rows.getFirst()));
        assertEquals(graph(0).drawAttributes.coords.size(), rows.size() - 1);
        assertTrue(tableFollows((x, y) -> x * x));
    }

    @Test
    void variableRowRedrawsGraphThatUsesIt() {
        newFile();
        showTab("2D");
        type(0, "a*x");
        type(1, "a=2");
        eventually(() -> follows(graph(0), (x, y) -> 2 * x));
        assertTrue(follows(graph(0), (x, y) -> 2 * x));
        // the row is edited as a user does: its last digit deleted and another typed
        robot.type(KeyCode.BACK_SPACE);
        robot.write("-1");
        eventually(() -> follows(graph(0), (x, y) -> -x));
        assertTrue(follows(graph(0), (x, y) -> -x));
    }

    @Test
    @SuppressWarnings("unchecked")
    void redrawAskedForWhileAnotherWaitsIsTheOneDrawn() {
        newFile();
        showTab("2D");
        type(0, "2*x");
        type(1, "x");
        eventually(() -> graph(1).drawAttributes.coords.size() == 51 && !robot.lookup("#refresh").queryAs(ToggleButton.class).isSelected());
        // the worker plots row 1 once this test lets it; meanwhile a key asks again (queued behind
        // it), then the x axis is made to end at 10, which asks to redraw all rows
        synchronized (graph(1)) {
            robot.interact(() -> MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress));
            // Waiting for a BLOCKED thread with draw2D on its stack ensures the first redraw is
            // held while more are asked for.
            eventually(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getValue()).contains("draw2D")));
            // Both requests go in one interact, so they are queued before the lock is released.
            robot.interact(() -> {
                MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
                ((Spinner<Double>) robot.lookup("#toX").query()).getValueFactory().setValue(10.0);
            });
        }
        // row 0 now runs to x=10
        eventually(() -> graph(0).drawAttributes.coords.getLast()[Graph.INDEX_X].doubleValue() == 10);
        assertEquals(10, graph(0).drawAttributes.coords.getLast()[Graph.INDEX_X].doubleValue());
    }

    @Test
    void errorShowsInRow() {
        newFile();
        showTab("2D");
        // "x+*2" cannot be parsed, so the row has to show an error.
        type(0, "x+*2");
        eventually(() -> field(0).getStyleClass().contains("error"));
        assertTrue(field(0).getStyleClass().contains("error"));
        String message = field(0).getTooltip().getText();
        assertFalse(message.isEmpty());
        assertEquals(message, MainPanel.getInstance().resultTextArea.getText());
    }

    /**
     * @return whether all the graph's points are computed and lie on the curve or surface, the
     *         last coordinate being f of the others (f gets x, y in 3D; x and 0 in 2D)
     */
    private static boolean follows(Graph graph, DoubleBinaryOperator f) {
        // The list is copied first because the worker may replace it; a concurrent change throws,
        // which eventually counts as false.
        List<Number[]> coords = new ArrayList<>(graph.drawAttributes.coords);
        boolean is3D = graph.drawAttributes.is3D();
        int last = is3D ? Graph.INDEX_Z : Graph.INDEX_Y;
        // Fewer than 10 points means the graph is not drawn yet, so an empty list cannot pass.
        if (coords.size() < 10)
            return false;
        for (Number[] p : coords) {
            double x = p[Graph.INDEX_X].doubleValue(), y = is3D ? p[Graph.INDEX_Y].doubleValue() : 0;
            // A null last cell means the point is not computed yet.
            if (p[last] == null || Math.abs(p[last].doubleValue() - f.applyAsDouble(x, y)) > 1e-9)
                return false;
        }
        return true;
    }

    /**
     * @return the points of the graph's series in the 2D chart
     */
    private static List<double[]> chartPoints(Graph graph) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            List<double[]> points = new ArrayList<>();
            for (XYChart.Series<Number, Number> series : MainPanel.getInstance().graph2D.getData()) {
                // The map's values are compared by identity with this graph's DrawAttributes.
                if (GraphManager.getInstance().seriesToGraphMap.get(series) == graph.drawAttributes) {
                    for (XYChart.Data<Number, Number> data : series.getData())
                        points.add(new double[]{data.getXValue().doubleValue(), data.getYValue().doubleValue()});
                }
            }
            return points;
        }).get();
    }

    /**
     * @return the number of triangles of the largest surface in the 3D view
     */
    private static int surfaceTriangles() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> largestMesh(MainPanel.getInstance().graph3D.getRoot())).get();
    }

    private static int largestMesh(Node node) {
        int triangles = 0;
        // Only plain MeshView nodes count. The faces list holds getFaceElementSize() ints per
        // triangle.
        if (node.getClass() == MeshView.class && ((MeshView) node).getMesh() instanceof TriangleMesh mesh)
            triangles = mesh.getFaces().size() / mesh.getFaceElementSize();
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable())
                triangles = Math.max(triangles, largestMesh(child));
        }
        return triangles;
    }

    /**
     * @return whether the table shows rows whose second column is f of the first
     */
    private static boolean tableFollows(DoubleBinaryOperator f) throws Exception {
        List<String[]> rows = tableRows();
        for (String[] row : rows.subList(1, rows.size())) {
            if (Math.abs(Double.parseDouble(row[1]) - f.applyAsDouble(Double.parseDouble(row[0]), 0)) > 1e-9)
                return false;
        }
        // The title row plus at most 10 rows counts as not shown yet.
        return rows.size() > 10;
    }

    /**
     * @return the table's column titles, then its rows, as shown
     */
    private static List<String[]> tableRows() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            TableView<?> table = robot.lookup(".table-view").queryAs(TableView.class);
            List<String[]> rows = new ArrayList<>();
            List<? extends TableColumn<?, ?>> columns = table.getColumns();
            rows.add(columns.stream().map(TableColumn::getText).toArray(String[]::new));
            for (int i = 0; i < table.getItems().size(); i++) {
                int index = i;
                // String.valueOf turns a null cell into "null", which parseDouble rejects, so
                // tableFollows throws and eventually retries.
                rows.add(columns.stream().map(c -> String.valueOf(c.getCellData(index))).toArray(String[]::new));
            }
            return rows;
        }).get();
    }
}
