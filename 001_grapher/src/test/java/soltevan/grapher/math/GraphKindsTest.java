package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.DoubleBinaryOperator;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Translate;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.grapher.GrapherTestBase;
import soltevan.grapher.gui.MainPanel;

import static javafx.scene.paint.Color.BLUE;
import static javafx.scene.paint.Color.GREEN;
import static javafx.scene.paint.Color.RED;
import static javafx.scene.paint.Color.YELLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 8: each kind of graph that DrawAttributes offers, typed into rows and chosen in the Graph
 * tab as a user does; the checks read what was computed and what the views hold.
 */
class GraphKindsTest extends GrapherTestBase {

    @Test
    void parametricPolarCylindricalAndSpherical() throws Exception {
        newFile();
        showTab("2D");
        kind(0, "graphComboBox3", "Parametric", "2*cos(u)", "3*sin(u)");
        // u runs over the x axis range -5..5 at step 1/5
        eventually(() -> follows(graph(0), 51, 0, new int[]{5, 6}, (u, v) -> 2 * Math.cos(u), (u, v) -> 3 * Math.sin(u)));
        assertTrue(follows(graph(0), 51, 0, new int[]{5, 6}, (u, v) -> 2 * Math.cos(u), (u, v) -> 3 * Math.sin(u)));
        eventually(() -> chartPoints() > 50);
        assertEquals(100, chartPoints());

        kind(1, "graphComboBox2", "Polar", "1+cos(θ)");
        // θ runs over 0..π: 17 rows
        DoubleBinaryOperator r = (t, v) -> 1 + Math.cos(t);
        eventually(() -> follows(graph(1), 17, 2, new int[]{3, 5, 6}, r, (t, v) -> r.applyAsDouble(t, v) * Math.cos(t), (t, v) -> r.applyAsDouble(t, v) * Math.sin(t)));
        assertTrue(follows(graph(1), 17, 2, new int[]{3, 5, 6}, r, (t, v) -> r.applyAsDouble(t, v) * Math.cos(t), (t, v) -> r.applyAsDouble(t, v) * Math.sin(t)));

        showTab("3D");
        kind(2, "graphComboBox3", "Parametric", "2*cos(u)*sin(v)", "2*sin(u)*sin(v)", "2*cos(v)");
        eventually(() -> follows(graph(2), 51 * 51, 0, new int[]{5, 6, 7}, (u, v) -> 2 * Math.cos(u) * Math.sin(v), (u, v) -> 2 * Math.sin(u) * Math.sin(v), (u, v) -> 2 * Math.cos(v)));
        assertTrue(follows(graph(2), 51 * 51, 0, new int[]{5, 6, 7}, (u, v) -> 2 * Math.cos(u) * Math.sin(v), (u, v) -> 2 * Math.sin(u) * Math.sin(v), (u, v) -> 2 * Math.cos(v)));

        // cylindrical r=f(θ,z): θ over 0..π, z over the axis range; spherical r=f(θ,φ): θ and φ over 0..π
        kind(3, "graphComboBox2", "Cylindrical", "2+z/5");
        DoubleBinaryOperator rc = (t, z) -> 2 + z / 5;
        eventually(() -> follows(graph(3), 17 * 51, 2, new int[]{4, 5, 6, 7}, rc, (t, z) -> rc.applyAsDouble(t, z) * Math.cos(t), (t, z) -> rc.applyAsDouble(t, z) * Math.sin(t), (t, z) -> z));
        assertTrue(follows(graph(3), 17 * 51, 2, new int[]{4, 5, 6, 7}, rc, (t, z) -> rc.applyAsDouble(t, z) * Math.cos(t), (t, z) -> rc.applyAsDouble(t, z) * Math.sin(t), (t, z) -> z));
        kind(4, "graphComboBox2", "Spherical", "2");
        eventually(() -> follows(graph(4), 17 * 17, 2, new int[]{4, 5, 6, 7}, (t, p) -> 2, (t, p) -> 2 * Math.sin(p) * Math.cos(t), (t, p) -> 2 * Math.sin(p) * Math.sin(t), (t, p) -> 2 * Math.cos(p)));
        assertTrue(follows(graph(4), 17 * 17, 2, new int[]{4, 5, 6, 7}, (t, p) -> 2, (t, p) -> 2 * Math.sin(p) * Math.cos(t), (t, p) -> 2 * Math.sin(p) * Math.sin(t), (t, p) -> 2 * Math.cos(p)));
        // three surfaces, each drawn from both sides
        eventually(() -> meshes(DrawMode.FILL).size() == 6);
        assertEquals(6, meshes(DrawMode.FILL).size());
    }

    @Test
    void inequalitiesShadeTheirSide() throws Exception {
        newFile();
        showTab("2D");
        type(0, "y<x^2");
        // the curve closed along the bottom of the axis range: a move, a line to each point, two lines
        eventually(() -> fill().size() > 50);
        List<double[]> fill = fill();
        assertEquals(DrawAttributes.EqualType.LessThan, graph(0).drawAttributes.equalType);
        for (double[] p : fill.subList(1, fill.size() - 2))
            assertEquals(p[0] * p[0], p[1], 1e-4);
        assertEquals(-5, fill.getLast()[1]);

        // in 3D each point of the surface gets a second one on the top of the axis range
        showTab("3D");
        type(1, "z>x*y/5");
        eventually(() -> meshes(DrawMode.FILL).stream().anyMatch(m -> opacity(m) < 0.6));
        TriangleMesh mesh = (TriangleMesh) meshes(DrawMode.FILL).stream().filter(m -> opacity(m) < 0.6).findFirst().orElseThrow().getMesh();
        assertEquals(DrawAttributes.EqualType.MoreThan, graph(1).drawAttributes.equalType);
        assertEquals(2 * 51 * 51, mesh.getPoints().size() / 3);
        for (int i = 0; i < mesh.getPoints().size(); i += 6) {
            double[] p = math(mesh, i), top = math(mesh, i + 3);
            assertEquals(p[0] * p[1] / 5, p[2], 1e-5);
            assertEquals(List.of(p[0], p[1], 5.0), List.of(top[0], top[1], top[2]));
        }
        assertTrue(triangles(mesh) > 2 * 50 * 50);
    }

    @Test
    void functionAndVariableRowsComputeAndSliderAnimates() throws Exception {
        newFile();
        type(0, "f(x)=x^2+1");
        type(1, "b=f(3)");
        eventually(() -> "10".equals(result(1)));
        assertEquals("10", result(1));
        assertTrue(graph(0).drawAttributes.isNone() && graph(1).drawAttributes.isNone());
        assertTrue(graph(0).drawAttributes.coords.isEmpty() && graph(1).drawAttributes.coords.isEmpty() && nodes(MeshView.class).isEmpty());

        // a=1 becomes a slider; 10 steps over -10..10 are steps of 2, at least half a second apart
        showTab("2D");
        type(2, "a*x");
        type(3, "a=1");
        eventually(() -> graph(3).drawAttributes.isSlider() && slope(graph(2)) == 1);
        choose("steps", "10");
        choose("delay", "0.5s");
        animate(3);
        List<Double> slopes = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        eventually(() -> {
            double a = slope(graph(2));
            if (!Double.isNaN(a) && (slopes.isEmpty() || slopes.getLast() != a)) {
                slopes.add(a);
                times.add(System.nanoTime());
            }
            return slopes.size() > 7;
        });
        animate(3);
        int i = Collections.indexOfSubList(slopes, List.of(5.0, 7.0, 9.0, 7.0, 5.0));
        assertTrue(i >= 0, slopes.toString());
        for (int k = i + 1; k < i + 5; k++)
            assertTrue(times.get(k) - times.get(k - 1) > 0.4e9);
    }

    @Test
    void coloursOfASurface() throws Exception {
        newFile();
        type(0, "x*y/5");
        resolution("1");
        choose("colorComboBox", "Single");
        check(() -> colours().equals(List.of(RED, RED, RED)) && surface().getTexCoords().size() == 2);
        // a preset pair, graded along z, x or y: the texture's u runs from 0.4 to 0.6 over the graph
        choose("colorComboBox", "Green-Red");
        check(() -> colours().equals(List.of(GREEN, GREEN, RED, RED)) && graded(2));
        fire("#xAxisRadioButton");
        check(() -> graded(0));
        fire("#yAxisRadioButton");
        check(() -> graded(1));
        fire("#colorSwitchButton");
        check(() -> colours().equals(List.of(RED, RED, GREEN, GREEN)));
        // the multi-colour dialog's stops: red at 5, green at 0, blue at -5; for this graph, then for all
        choose("colorComboBox", "Multi");
        fire("OK");
        check(() -> colours().equals(List.of(BLUE, BLUE, GREEN, RED, RED)));
        type(1, "1");
        eventually(() -> meshes(DrawMode.FILL).size() == 4);
        assertEquals(DrawAttributes.ColorType.Double, graph(1).drawAttributes.colorType);
        robot.clickOn(field(0));
        fire("#multiButton");
        fire("Apply to all");
        check(() -> graph(1).drawAttributes.colorType == DrawAttributes.ColorType.Multi && graph(1).drawAttributes.colorGradients.size() == 3);
    }

    @Test
    void lineColourThicknessShadingTransparencyClipAndRange() throws Exception {
        newFile();
        type(0, "x*y");
        resolution("1");
        // z=x*y reaches 25; clipped at the axis range, its surface ends at 5
        AxisAttributes axis = Axis3D.instance.getAxisAttributes();
        check(() -> !meshes(DrawMode.FILL).isEmpty() && axis.toMathCoordinate(2, max(surface(), 2)).floatValue() == 5);
        fire("#clipCheckBox");
        check(() -> axis.toMathCoordinate(2, max(surface(), 2)).floatValue() == 25);

        choose("drawComboBox", DrawAttributes.DrawType.Wireframe);
        // as the picker's palette does on a click
        ColorPicker picker = robot.lookup("#lineColorPanel").queryAs(ColorPicker.class);
        robot.interact(() -> {
            picker.setValue(YELLOW);
            picker.fireEvent(new ActionEvent());
        });
        check(() -> meshes(DrawMode.LINE).size() == 1 && pixel(meshes(DrawMode.LINE).getFirst()).equals(YELLOW));
        fire("#shadeCheckBox");
        slide("shininessSlider", 75);
        check(() -> ((PhongMaterial) meshes(DrawMode.FILL).getFirst().getMaterial()).getSpecularPower() == 32);
        fire("#transparentCheckBox");
        slide("transparencySlider", 20);
        check(() -> Math.abs(opacity(meshes(DrawMode.FILL).getFirst()) - 0.2) < 0.01);

        choose("drawComboBox", DrawAttributes.DrawType.Point);
        slide("thicknessSlider", 8);
        check(() -> nodes(Sphere.class).size() == 121 && nodes(Sphere.class).getFirst().getRadius() == (2 * 8 - 1) / 100f);

        // a polar graph's own range of θ, typed in degrees, then in radians
        showTab("2D");
        kind(1, "graphComboBox2", "Polar", "2");
        fire("#overrideRangeCheckBox");
        spin(270);
        check(() -> Math.abs(max(graph(1), 2) - 3 * Math.PI / 2) < 1e-9);
        fire("#radianRadioButton");
        assertEquals(3 * Math.PI / 2, robot.lookup("#rangeX2UpDownText").queryAs(Spinner.class).getValue());
        spin(6.5);
        check(() -> max(graph(1), 2) == 6.5 && graph(1).drawAttributes.coords.size() == 34);
    }

    @Test
    void drawTypesContoursAndIntersection() throws Exception {
        newFile();
        type(0, "x*y/5");
        resolution("1");
        eventually(() -> graph(0).drawAttributes.coords.size() == 121 && !meshes(DrawMode.FILL).isEmpty());
        // an 11 x 11 grid at step 1 over -5..5 gives 2 * 10 * 10 triangles; clipping at the axis range adds some
        assertEquals(121, graph(0).drawAttributes.coords.size());
        assertTrue(triangles(meshes(DrawMode.FILL).getFirst()) >= 200);

        choose("drawComboBox", DrawAttributes.DrawType.Wireframe);
        eventually(() -> meshes(DrawMode.LINE).size() == 1);
        assertEquals(meshes(DrawMode.FILL).getFirst().getMesh(), meshes(DrawMode.LINE).getFirst().getMesh());

        choose("drawComboBox", DrawAttributes.DrawType.Point);
        eventually(() -> nodes(Sphere.class).size() == 121);
        assertTrue(meshes(DrawMode.FILL).isEmpty());

        choose("drawComboBox", DrawAttributes.DrawType.Line);
        eventually(() -> meshes(DrawMode.LINE).size() == 2 && nodes(Sphere.class).isEmpty());
        assertTrue(meshes(DrawMode.FILL).isEmpty());

        // contours at each z unit, then at the values typed into the contour dialog
        choose("drawComboBox", DrawAttributes.DrawType.Contour);
        eventually(() -> contourLevels().size() == 9);
        assertEquals(Set.of(-4.0, -3.0, -2.0, -1.0, 0.0, 1.0, 2.0, 3.0, 4.0), contourLevels());
        fire("#contourButton");
        fire("#contourCustom");
        robot.interact(() -> robot.lookup("#contourText").queryAs(TextArea.class).setText("-2.5, 0\n2.5"));
        fire("OK");
        eventually(() -> contourLevels().size() == 3);
        assertEquals(Set.of(-2.5, 0.0, 2.5), contourLevels());

        // lines where the surface meets the plane z=1: x*y=5
        choose("drawComboBox", DrawAttributes.DrawType.Intersection);
        type(1, "1");
        eventually(() -> graph(0).intersectionPoints != null && graph(0).intersectionPoints.size() > 20);
        AxisAttributes axis = Axis3D.instance.getAxisAttributes();
        for (Number[] p : graph(0).intersectionPoints) {
            double x = axis.toMathCoordinate(0, p[0].doubleValue()).doubleValue();
            double y = axis.toMathCoordinate(1, p[1].doubleValue()).doubleValue();
            assertEquals(1, axis.toMathCoordinate(2, p[2].doubleValue()).doubleValue(), 1e-6);
            assertEquals(5, x * y, 0.3, "(" + x + ", " + y + ")");
        }
    }

    /**
     * Chooses the kind in a list of the Graph tab for the blank row, then types the row's fields.
     */
    private static void kind(int row, String list, String kind, String... texts) {
        type(row, "");
        choose(list, kind);
        eventually(() -> rows().get(row).lookupAll(".equationField").stream().filter(Node::isVisible).count() == texts.length);
        List<Node> fields = new ArrayList<>(rows().get(row).lookupAll(".equationField"));
        for (int i = 0; i < texts.length; i++) {
            robot.clickOn(fields.get(i));
            robot.write(texts[i]);
        }
    }

    /**
     * @return whether the graph has n rows, and in each, cells[k] is f[k] of the two cells from
     *         index "in" on (the second may be empty)
     */
    private static boolean follows(Graph graph, int n, int in, int[] cells, DoubleBinaryOperator... f) {
        List<Number[]> coords = new ArrayList<>(graph.drawAttributes.coords);
        if (coords.size() != n)
            return false;
        for (Number[] p : coords) {
            double a = p[in].doubleValue(), b = p[in + 1] == null ? 0 : p[in + 1].doubleValue();
            for (int k = 0; k < cells.length; k++) {
                if (p[cells[k]] == null || Math.abs(p[cells[k]].doubleValue() - f[k].applyAsDouble(a, b)) > 1e-9)
                    return false;
            }
        }
        return true;
    }

    private static int chartPoints() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> MainPanel.getInstance().graph2D.getData().stream().mapToInt(s -> s.getData().size()).sum()).get();
    }

    /**
     * @return the points of the fill of the first series in the 2D chart
     */
    private static List<double[]> fill() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            NumberAxis xAxis = (NumberAxis) MainPanel.getInstance().graph2D.getXAxis(), yAxis = (NumberAxis) MainPanel.getInstance().graph2D.getYAxis();
            List<double[]> points = new ArrayList<>();
            Path area = (Path) ((Group) MainPanel.getInstance().graph2D.getData().getFirst().getNode()).getChildren().getFirst();
            for (PathElement e : area.getElements()) {
                if (e instanceof LineTo l)
                    points.add(new double[]{xAxis.getValueForDisplay(l.getX()).doubleValue(), yAxis.getValueForDisplay(l.getY()).doubleValue()});
                else if (e instanceof MoveTo m)
                    points.add(new double[]{xAxis.getValueForDisplay(m.getX()).doubleValue(), yAxis.getValueForDisplay(m.getY()).doubleValue()});
            }
            return points;
        }).get();
    }

    private static double opacity(MeshView mesh) {
        return ((PhongMaterial) mesh.getMaterial()).getDiffuseMap().getPixelReader().getColor(1, 0).getOpacity();
    }

    /**
     * @return the point of the mesh from index i on, in the axis' units (rounded to floats)
     */
    private static double[] math(TriangleMesh mesh, int i) {
        double[] p = new double[3];
        for (int k = 0; k < 3; k++)
            p[k] = (float) Axis3D.instance.getAxisAttributes().toMathCoordinate(k, mesh.getPoints().get(i + k)).doubleValue();
        return p;
    }

    private static String result(int row) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> ((Label) rows().get(row).lookup(".equationResult")).getText()).get();
    }

    /**
     * @return the slope of the line y=a*x (from its point at x=5), when all of its points are there
     */
    private static double slope(Graph graph) {
        List<Number[]> coords = new ArrayList<>(graph.drawAttributes.coords);
        return coords.size() != 51 || coords.getLast()[Graph.INDEX_Y] == null ? Double.NaN : coords.getLast()[Graph.INDEX_Y].doubleValue() / 5;
    }

    private static void animate(int row) {
        robot.interact(() -> ((ToggleButton) rows().get(row).lookup(".animButton")).fire());
    }

    private static void check(Callable<Boolean> condition) throws Exception {
        eventually(condition);
        assertTrue(condition.call());
    }

    private static TriangleMesh surface() throws Exception {
        return (TriangleMesh) meshes(DrawMode.FILL).getFirst().getMesh();
    }

    /**
     * @return the colours of the surface's texture
     */
    private static List<Color> colours() throws Exception {
        Image image = ((PhongMaterial) meshes(DrawMode.FILL).getFirst().getMaterial()).getDiffuseMap();
        List<Color> colours = new ArrayList<>();
        for (int i = 0; i < image.getWidth(); i++)
            colours.add(image.getPixelReader().getColor(i, 0));
        return colours;
    }

    private static Color pixel(MeshView mesh) {
        return ((PhongMaterial) mesh.getMaterial()).getDiffuseMap().getPixelReader().getColor(1, 0);
    }

    /**
     * @return whether each point's texture u is 0.4 at the surface's least value of the axis, 0.6
     *         at its greatest and linear between
     */
    private static boolean graded(int axis) throws Exception {
        TriangleMesh mesh = surface();
        float min = -max(mesh, axis, -1), max = max(mesh, axis, 1);
        for (int i = 0; i < mesh.getPoints().size() / 3; i++) {
            if (Math.abs(mesh.getTexCoords().get(2 * i) - (0.4 + 0.2 * (mesh.getPoints().get(3 * i + axis) - min) / (max - min))) > 1e-5)
                return false;
        }
        return true;
    }

    private static float max(TriangleMesh mesh, int axis) {
        return max(mesh, axis, 1);
    }

    private static float max(TriangleMesh mesh, int axis, int sign) {
        float max = -Float.MAX_VALUE;
        for (int i = axis; i < mesh.getPoints().size(); i += 3)
            max = Math.max(max, sign * mesh.getPoints().get(i));
        return max;
    }

    private static double max(Graph graph, int cell) {
        return graph.drawAttributes.coords.stream().mapToDouble(p -> p[cell].doubleValue()).max().orElse(0);
    }

    /**
     * Moves the slider to the value, as a drag does.
     */
    private static void slide(String id, double value) {
        Slider slider = robot.lookup("#" + id).queryAs(Slider.class);
        robot.interact(() -> {
            slider.setValueChanging(true);
            slider.setValue(value);
            slider.setValueChanging(false);
        });
    }

    /**
     * Sets the upper end of the first range.
     */
    @SuppressWarnings("unchecked")
    private static void spin(double value) {
        robot.interact(() -> robot.lookup("#rangeX2UpDownText").queryAs(Spinner.class).getValueFactory().setValue(value));
    }

    /**
     * Selects a value in a list of the Graph tab, as a click on it does.
     */
    @SuppressWarnings("unchecked")
    private static <T> void choose(String id, T value) {
        robot.interact(() -> ((ChoiceBox<T>) robot.lookup("#" + id).query()).getSelectionModel().select(value));
    }

    /**
     * Fires the button with the id (#id), or with the text in a dialog that shows, as a click on it
     * does.
     */
    private static void fire(String query) {
        robot.interact(() -> robot.lookup((Node n) -> n instanceof ButtonBase b && (query.equals("#" + b.getId()) || query.equals(b.getText())
                && n.getScene().getWindow().isShowing() && n.getScene() != field(0).getScene())).queryAs(ButtonBase.class).fire());
    }

    private static void resolution(String text) {
        TextField field = robot.lookup("#resolutionTextField").queryAs(TextField.class);
        robot.clickOn(field);
        robot.interact(field::selectAll);
        robot.write(text).type(KeyCode.ENTER);
    }

    /**
     * @return the nodes of the type in the 3D view's graphs
     */
    private static <T extends Node> List<T> nodes(Class<T> type) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            List<T> found = new ArrayList<>();
            collect(Axis3D.instance.rootGraph, type, found);
            return found;
        }).get();
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
        if (node.getClass() == type)
            found.add(type.cast(node));
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable())
                collect(child, type, found);
        }
    }

    private static List<MeshView> meshes(DrawMode mode) throws Exception {
        return nodes(MeshView.class).stream().filter(m -> m.getDrawMode() == mode).toList();
    }

    private static int triangles(MeshView meshView) {
        return triangles((TriangleMesh) meshView.getMesh());
    }

    private static int triangles(TriangleMesh mesh) {
        return mesh.getFaces().size() / mesh.getFaceElementSize();
    }

    /**
     * @return the z values (in the axis units) at which the contour lines lie
     */
    private static Set<Double> contourLevels() throws Exception {
        Set<Double> levels = new TreeSet<>();
        for (Cylinder line : nodes(Cylinder.class)) {
            double z = ((Translate) line.getTransforms().getFirst()).getZ();
            levels.add(Math.round(Axis3D.instance.getAxisAttributes().toMathCoordinate(2, z).doubleValue() * 1e6) / 1e6);
        }
        return levels;
    }
}
