package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.collections.ObservableFloatArray;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Translate;

import org.fxyz3d.shapes.primitives.Text3DMesh;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.grapher.GrapherTestBase;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.math.DrawAttributes.DrawType;

import static java.lang.Math.cos;
import static javafx.scene.shape.DrawMode.FILL;
import static javafx.scene.shape.DrawMode.LINE;
import static java.lang.Math.sin;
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
        // u runs over the x axis range -5..5 at step 1/5; θ and φ over 0..π
        kind(0, "graphComboBox3", "Parametric", "2*cos(u)", "3*sin(u)");
        // Column 0 is u, and 5 and 6 are x and y. u runs over 51 values from -5 to 5.
        check(() -> all(graph(0), 51, p -> near(p[5], 2 * cos(p[0])) && near(p[6], 3 * sin(p[0]))) && chartPoints() == 100);
        // a point picked near the curve selects the row of u=0 (these rows have no z)
        MathLib<Number> math = Evaluator.getInstance().getMath();
        TableView<?> table = robot.lookup(".table-view").queryAs(TableView.class);
        check(() -> WaitForAsyncUtils.asyncFx(() -> { // picked and read at once: a refill of the table drops the selection
            // (2.1, 0) is nearest the curve point (2, 0) at u=0. That is row (0 - -5) / 0.2 = 25.
            TablePanel.getInstance().selectRowFx(math.createNumber(2.1), math.zero(), math.createNumber(1.0));
            return table.getSelectionModel().getSelectedIndex();
        }).get() == 25);
        kind(1, "graphComboBox2", "Polar", "1+cos(θ)");
        // Column 2 is θ and column 3 is r. θ takes 17 values over 0..π, a step of π/16.
        check(() -> all(graph(1), 17, p -> near(p[3], 1 + cos(p[2])) && near(p[5], p[3] * cos(p[2])) && near(p[6], p[3] * sin(p[2]))));

        showTab("3D");
        kind(2, "graphComboBox3", "Parametric", "2*cos(u)*sin(v)", "2*sin(u)*sin(v)", "2*cos(v)");
        // u and v form a grid of 51 by 51.
        check(() -> all(graph(2), 51 * 51, p -> near(p[5], 2 * cos(p[0]) * sin(p[1])) && near(p[6], 2 * sin(p[0]) * sin(p[1])) && near(p[7], 2 * cos(p[1]))));
        kind(3, "graphComboBox2", "Cylindrical", "2+z/5");
        // Column 3 is z, and column 4 is the radius computed from it. Grid: 17 θ by 51 z.
        check(() -> all(graph(3), 17 * 51, p -> near(p[4], 2 + p[3] / 5) && near(p[5], p[4] * cos(p[2])) && near(p[6], p[4] * sin(p[2])) && p[7] == p[3]));
        kind(4, "graphComboBox2", "Spherical", "2");
        // Column 4 is ρ. θ and φ form a grid of 17 by 17.
        check(() -> all(graph(4), 17 * 17, p -> p[4] == 2 && near(p[5], 2 * sin(p[3]) * cos(p[2])) && near(p[6], 2 * sin(p[3]) * sin(p[2])) && near(p[7], 2 * cos(p[3]))));
        // three surfaces, each drawn from both sides
        check(() -> meshes(FILL).size() == 6);
    }

    @Test
    void inequalitiesShadeTheirSide() throws Exception {
        newFile();
        showTab("2D");
        type(0, "y<x^2");
        // the fill: a move, a line to each point of the curve, a line down to the axis range, closed
        check(() -> graph(0).drawAttributes.equalType == DrawAttributes.EqualType.LessThan && WaitForAsyncUtils.asyncFx(() -> {
            // The chart is read on the FX thread.
            XYChart.Series<Number, Number> series = MainPanel.getInstance().graph2D.getData().getFirst();
            List<PathElement> fill = ((Path) ((Group) series.getNode()).getChildren().getFirst()).getElements();
            return series.getData().size() > 50 && fill.size() == series.getData().size() + 3 && fill.getLast() instanceof ClosePath
                    && series.getData().stream().allMatch(d -> Math.abs(d.getYValue().doubleValue() - Math.pow(d.getXValue().doubleValue(), 2)) < 1e-4);
        }).get());

        // in 3D the half-transparent fill pairs each point of the surface with one on the top of the axis range
        showTab("3D");
        type(1, "z>x*y/5");
        // The half-transparent fill is told apart from the surface by its opacity.
        check(() -> meshes(FILL).stream().anyMatch(m -> colours(m).get(1).getOpacity() < 0.6));
        MeshView fill3D = meshes(FILL).stream().filter(m -> colours(m).get(1).getOpacity() < 0.6).findFirst().orElseThrow();
        double[] x = axis(fill3D, 0), y = axis(fill3D, 1), z = axis(fill3D, 2);
        assertEquals(2 * 51 * 51, z.length);
        for (int i = 0; i < z.length; i += 2)
            assertTrue(Math.abs(x[i] * y[i] / 5 - z[i]) < 1e-5 && x[i + 1] == x[i] && y[i + 1] == y[i] && z[i + 1] == 5);
        assertEquals(DrawAttributes.EqualType.MoreThan, graph(1).drawAttributes.equalType);
    }

    @Test
    void functionAndVariableRowsComputeAndSliderAnimates() throws Exception {
        newFile();
        type(0, "f(x)=x^2+1");
        type(1, "b=f(3)");
        // f(3) = 3^2 + 1 = 10.
        check(() -> "10".equals(WaitForAsyncUtils.asyncFx(() -> ((Label) rows().get(1).lookup(".equationResult")).getText()).get()));
        assertTrue(graph(0).drawAttributes.isNone() && graph(1).drawAttributes.isNone());
        // Function and variable rows draw nothing and compute no points.
        assertTrue(graph(0).drawAttributes.coords.isEmpty() && graph(1).drawAttributes.coords.isEmpty() && nodes(Node.class).isEmpty());

        // a=1 becomes a slider; 10 steps over -10..10 are steps of 2, at least half a second apart
        showTab("2D");
        type(2, "a*x");
        type(3, "a=1");
        // With a=1 the line's slope is 1.
        check(() -> graph(3).drawAttributes.isSlider() && slope(graph(2)) == 1);
        choose("steps", "10");
        choose("delay", "0.5s");
        ToggleButton play = (ToggleButton) rows().get(3).lookup(".animButton");
        robot.interact(play::fire);
        List<Double> slopes = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        eventually(() -> {
            double a = slope(graph(2));
            // A slope is recorded, with its time, only when it changes. NaN means the line is
            // still being drawn.
            if (!Double.isNaN(a) && (slopes.isEmpty() || slopes.getLast() != a)) {
                slopes.add(a);
                times.add(System.nanoTime());
            }
            // More than 7 values make room for the five-step run looked for below.
            return slopes.size() > 7;
        });
        robot.interact(play::fire);
        // From 1, steps of 2 reach 9. The next step would pass 10, so the run turns back: 5, 7, 9,
        // 7, 5.
        int i = Collections.indexOfSubList(slopes, List.of(5.0, 7.0, 9.0, 7.0, 5.0));
        assertTrue(i >= 0, slopes.toString());
        // 0.4 s leaves slack below the 0.5 s delay.
        for (int k = i + 1; k < i + 5; k++)
            assertTrue(times.get(k) - times.get(k - 1) > 0.4e9);
    }

    @Test
    void drawTypesContoursAndIntersection() throws Exception {
        newFile();
        type(0, "x*y/5");
        resolution("1");
        // an 11 x 11 grid at step 1 over -5..5 gives 2 * 10 * 10 triangles; clipping at the axis range adds some
        check(() -> graph(0).drawAttributes.coords.size() == 121 && !meshes(FILL).isEmpty() && triangles(surface()) >= 200);
        choose("drawComboBox", DrawType.Wireframe);
        // Fill and wireframe views share one mesh.
        check(() -> meshes(LINE).size() == 1 && meshes(FILL).getFirst().getMesh() == meshes(LINE).getFirst().getMesh());
        choose("drawComboBox", DrawType.Point);
        // Point draws one sphere per point: 11 by 11 = 121.
        check(() -> nodes(Sphere.class).size() == 121 && meshes(FILL).isEmpty());
        choose("drawComboBox", DrawType.Line);
        check(() -> meshes(LINE).size() == 2 && nodes(Sphere.class).isEmpty() && meshes(FILL).isEmpty());

        // contours at each z unit, then at the values typed into the contour dialog
        choose("drawComboBox", DrawType.Contour);
        // x*y/5 spans -5..5 over the range. Its levels at each unit between the ends are -4..4.
        check(() -> contourLevels().equals(Set.of(-4.0, -3.0, -2.0, -1.0, 0.0, 1.0, 2.0, 3.0, 4.0)));
        fire("#contourButton");
        fire("#contourCustom");
        // Commas and line breaks both separate the typed levels.
        robot.interact(() -> robot.lookup("#contourText").queryAs(TextArea.class).setText("-2.5, 0\n2.5"));
        fire("OK");
        check(() -> contourLevels().equals(Set.of(-2.5, 0.0, 2.5)));

        // lines where the surface meets the plane z=1: x*y=5
        choose("drawComboBox", DrawType.Intersection);
        type(1, "1");
        check(() -> graph(0).intersectionPoints != null && graph(0).intersectionPoints.size() > 20);
        AxisAttributes axis = Axis3D.instance.getAxisAttributes();
        for (Number[] p : graph(0).intersectionPoints) {
            // Intersection points are in view coordinates and are turned back into axis units.
            double x = axis.toMathCoordinate(0, p[0].doubleValue()).doubleValue(), y = axis.toMathCoordinate(1, p[1].doubleValue()).doubleValue();
            assertEquals(1, axis.toMathCoordinate(2, p[2].doubleValue()).doubleValue(), 1e-6);
            // Points are found between grid points at a step of 1, hence the loose tolerance on
            // x*y.
            assertEquals(5, x * y, 0.3, "(" + x + ", " + y + ")");
        }
        // the contour dialog shows the levels of the row it is opened for: the plane has none
        robot.clickOn(field(1));
        choose("drawComboBox", DrawType.Contour);
        fire("#contourButton");
        // Read before Cancel closes the dialog.
        String shown = robot.lookup("#contourText").queryAs(TextArea.class).getText();
        fire("Cancel");
        assertEquals("", shown);
    }

    @Test
    void coloursOfASurface() throws Exception {
        newFile();
        type(0, "x*y/5");
        resolution("1");
        choose("colorComboBox", "Single");
        // A single colour needs only one texture point (two floats) for every vertex.
        check(() -> colours(surface()).equals(List.of(RED, RED, RED)) && ((TriangleMesh) surface().getMesh()).getTexCoords().size() == 2);
        // a preset pair, graded along z, x or y: the texture's u runs from 0.4 to 0.6 over the graph
        choose("colorComboBox", "Green-Red");
        check(() -> colours(surface()).equals(List.of(GREEN, GREEN, RED, RED)) && graded(2));
        for (int i = 0; i < 2; i++) {
            int axis = i;
            // Fires the x and then the y radio button. i is copied into axis for the lambda.
            fire("#" + "xy".charAt(i) + "AxisRadioButton");
            check(() -> graded(axis));
        }
        fire("#colorSwitchButton");
        check(() -> colours(surface()).equals(List.of(RED, RED, GREEN, GREEN)));
        // the multi-colour dialog's stops: red at 5, green at 0, blue at -5 (the blank row's remove
        // keeps them all); for this graph, then for all
        choose("colorComboBox", "Multi");
        // The last such button on the window, among the ones the dialog shows.
        robot.interact(() -> new ArrayList<>(robot.lookup((Node n) -> n instanceof ButtonBase b && "\ue108".equals(b.getText()))
                .queryAllAs(ButtonBase.class)).getLast().fire());
        fire("OK");
        check(() -> colours(surface()).equals(List.of(BLUE, BLUE, GREEN, RED, RED)));
        type(1, "1");
        // Two surfaces, each drawn from both sides. The new row starts as Double.
        check(() -> meshes(FILL).size() == 4 && graph(1).drawAttributes.colorType == DrawAttributes.ColorType.Double);
        robot.clickOn(field(0));
        fire("#multiButton");
        fire("Apply to all");
        // Apply to all moves row 1 to Multi with the same 3 stops.
        check(() -> graph(1).drawAttributes.colorType == DrawAttributes.ColorType.Multi && graph(1).drawAttributes.colorGradients.size() == 3);
        // a single colour where the surface has no value for x < 0
        type(2, "");
        choose("colorComboBox", "Single");
        type(2, "sqrt(x)");
        // Three surfaces, each drawn from both sides, even where sqrt(x) has no value.
        check(() -> meshes(FILL).size() == 6);
    }

    @Test
    void lineColourThicknessShadingTransparencyClipAndRange() throws Exception {
        newFile();
        type(0, "x*y");
        resolution("1");
        // z=x*y reaches 25; clipped at the axis range, its surface ends at 5
        check(() -> !meshes(FILL).isEmpty() && Arrays.stream(axis(surface(), 2)).max().orElse(0) == 5);
        fire("#clipCheckBox");
        // With clipping off, z reaches 5 * 5 = 25 at the corner.
        check(() -> Arrays.stream(axis(surface(), 2)).max().orElse(0) == 25);

        choose("drawComboBox", DrawType.Wireframe);
        // as the picker's palette does on a click
        ColorPicker picker = robot.lookup("#lineColorPanel").queryAs(ColorPicker.class);
        robot.interact(() -> {
            picker.setValue(YELLOW);
            picker.fireEvent(new ActionEvent());
        });
        check(() -> meshes(LINE).size() == 1 && colours(meshes(LINE).getFirst()).get(1).equals(YELLOW));
        fire("#shadeCheckBox");
        slide("shininessSlider", 75);
        check(() -> ((PhongMaterial) meshes(FILL).getFirst().getMaterial()).getSpecularPower() == 32);
        fire("#transparentCheckBox");
        slide("transparencySlider", 20);
        // A transparency of 20 gives an opacity of 0.2.
        check(() -> Math.abs(colours(surface()).get(1).getOpacity() - 0.2) < 0.01);
        choose("drawComboBox", DrawType.Point);
        slide("thicknessSlider", 8);
        // Thickness 8 gives a radius of (2 * 8 - 1) / 100 = 0.15.
        check(() -> nodes(Sphere.class).size() == 121 && nodes(Sphere.class).getFirst().getRadius() == (2 * 8 - 1) / 100f);

        // a polar graph's own range of θ, typed in degrees, then in radians
        showTab("2D");
        kind(1, "graphComboBox2", "Polar", "2");
        fire("#overrideRangeCheckBox");
        spin(270);
        // 270° is 3π/2. At a step of π/16 that is 24 steps, so 25 points.
        check(() -> all(graph(1), 25, p -> p[2] <= 3 * Math.PI / 2 + 1e-9));
        fire("#radianRadioButton");
        // Switching to radians turns the 270 shown into 3π/2.
        assertEquals(3 * Math.PI / 2, robot.lookup("#rangeX2UpDownText").queryAs(Spinner.class).getValue());
        spin(6.5);
        // 6.5 / (π/16) ≈ 33.1, so 33 steps and 34 points.
        check(() -> all(graph(1), 34, p -> p[2] <= 6.5));
    }

    @Test
    void tablesOfPointsLabelsAndColours() throws Exception {
        newFile();
        type(0, "");
        chooseTable("Table", "Z");
        edit(1, "2", "1", "3");
        edit(2, "-2", "2", "-1");
        // Row 0 keeps its zeros; only rows 1 and 2 were edited.
        check(() -> points().equals(List.of(List.of(0.0, 0.0, 0.0), List.of(2.0, 1.0, 3.0), List.of(-2.0, 2.0, -1.0))));

        chooseTable("Table+Label", "Label");
        edit(1, null, null, null, "Peak");
        edit(2, null, null, null, "Low");
        // Row 0 has no label, so only two texts are drawn.
        check(() -> nodes(Text3DMesh.class).stream().map(Text3DMesh::getText3D).toList().equals(List.of("Peak", "Low")));

        // the colour column grades the points from the first colour to the second (as 8-bit colours)
        chooseTable("Table+Color", "Color");
        edit(0, null, null, null, "0");
        edit(1, null, null, null, "10");
        edit(2, null, null, null, "5");
        DrawAttributes da = graph(0).drawAttributes;
        // Values 0, 10 and 5 map to the first colour, the second, and halfway between them.
        check(() -> nodes(Sphere.class).stream().map(p -> colours(p).get(1)).toList().toString()
                .equals(List.of(da.getColorFrom(), da.getColorTo(), da.getColorFrom().interpolate(da.getColorTo(), 0.5)).toString()));
    }

    /**
     * Clears the rows once the graphs of the test before are drawn (a plot that ends after File >
     * New may add its graph again).
     */
    protected static void newFile() {
        // The refresh toggle stays selected while graphs are drawn.
        eventually(() -> !robot.lookup("#refresh").queryAs(ToggleButton.class).isSelected());
        GrapherTestBase.newFile();
    }

    private static void check(Callable<Boolean> condition) throws Exception {
        eventually(condition);
        // Checked once more, so a wait that ends without the condition still fails the test here.
        assertTrue(condition.call());
    }

    /**
     * Chooses the kind in a list of the Graph tab for the blank row, then types the row's fields.
     */
    private static void kind(int row, String list, String kind, String... texts) {
        // Typing an empty text first leaves the row blank before its kind is chosen.
        type(row, "");
        choose(list, kind);
        // The kind shows one visible field for each text to be typed.
        eventually(() -> rows().get(row).lookupAll(".equationField").stream().filter(Node::isVisible).count() == texts.length);
        List<Node> fields = new ArrayList<>(rows().get(row).lookupAll(".equationField"));
        for (int i = 0; i < texts.length; i++) {
            robot.clickOn(fields.get(i));
            robot.write(texts[i]);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void choose(String id, T value) { // as a click on the value in the list does
        robot.interact(() -> ((ChoiceBox<T>) robot.lookup("#" + id).query()).getSelectionModel().select(value));
    }

    /**
     * Fires the button with the id (#id), or with the text in a dialog that shows, as a click does.
     */
    private static void fire(String query) {
        // && binds tighter than ||. An id matches on any window, while a text matches only on a
        // shown window other than the main one.
        robot.interact(() -> robot.lookup((Node n) -> n instanceof ButtonBase b && (query.equals("#" + b.getId()) || query.equals(b.getText())
                && n.getScene().getWindow().isShowing() && n.getScene() != field(0).getScene())).queryAs(ButtonBase.class).fire());
    }

    private static void resolution(String text) {
        TextField field = robot.lookup("#resolutionTextField").queryAs(TextField.class);
        robot.clickOn(field);
        // Everything is selected first so the typed text replaces the old one.
        robot.interact(field::selectAll);
        robot.write(text).type(KeyCode.ENTER);
    }

    private static void slide(String id, double value) { // as a drag does
        Slider slider = robot.lookup("#" + id).queryAs(Slider.class);
        robot.interact(() -> {
            // A change made while valueChanging is true is seen as ending when it turns false, as
            // at the end of a drag.
            slider.setValueChanging(true);
            slider.setValue(value);
            slider.setValueChanging(false);
        });
    }

    @SuppressWarnings("unchecked")
    private static void spin(double to) {
        robot.interact(() -> robot.lookup("#rangeX2UpDownText").queryAs(Spinner.class).getValueFactory().setValue(to));
    }

    /**
     * Chooses the kind of table in the Graph tab, then waits until the table panel has filled the
     * table again for it (on its next tick, which would end an edit begun before): its cells are
     * selectable and its last column is the kind's.
     */
    @SuppressWarnings("unchecked")
    private static void chooseTable(String kind, String lastColumn) {
        choose("graphComboBox3", kind);
        TableView<Object[]> table = robot.lookup(".table-view").queryAs(TableView.class);
        eventually(() -> table.getSelectionModel().isCellSelectionEnabled() && table.getColumns().getLast().getText().equals(lastColumn));
    }

    /**
     * Types the texts (null: none) into the row's cells of the table, as a double click, the text
     * and Enter do.
     */
    @SuppressWarnings("unchecked")
    private static void edit(int row, String... texts) {
        TableView<Object[]> table = robot.lookup(".table-view").queryAs(TableView.class);
        for (int i = 0; i < texts.length; i++) {
            // Copied for the lambdas below.
            int column = i;
            if (texts[i] == null)
                continue;
            // once the redraw of the edit before is done
            eventually(() -> !robot.lookup("#refresh").queryAs(ToggleButton.class).isSelected()
                    && table.getItems().size() > row && table.getColumns().size() > column);
            robot.interact(() -> table.edit(row, table.getColumns().get(column)));
            eventually(() -> table.getEditingCell() != null && table.getScene().getFocusOwner() instanceof TextField);
            robot.write(texts[i]).type(KeyCode.ENTER);
            // The edit must be committed before the next cell is edited.
            eventually(() -> table.getEditingCell() == null);
        }
    }

    /**
     * @return whether the graph has n rows and each holds (as doubles, empty cells NaN)
     */
    private static boolean all(Graph graph, int n, Predicate<double[]> holds) {
        // Copied so the size and the rows are checked on one list.
        List<Number[]> coords = new ArrayList<>(graph.drawAttributes.coords);
        return coords.size() == n && coords.stream().allMatch(row -> holds.test(
                Arrays.stream(row).mapToDouble(v -> v == null ? Double.NaN : v.doubleValue()).toArray()));
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1e-9;
    }

    /**
     * @return the slope of the line y=a*x (from its point at x=5), when all of its points are there
     */
    private static double slope(Graph graph) {
        List<Number[]> coords = new ArrayList<>(graph.drawAttributes.coords);
        // The last point is x=5, so y/5 is a. NaN until all 51 points are there.
        return coords.size() != 51 || coords.getLast()[Graph.INDEX_Y] == null ? Double.NaN : coords.getLast()[Graph.INDEX_Y].doubleValue() / 5;
    }

    private static int chartPoints() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> MainPanel.getInstance().graph2D.getData().stream().mapToInt(s -> s.getData().size()).sum()).get();
    }

    private static <T extends Node> List<T> nodes(Class<T> type) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            List<T> found = new ArrayList<>();
            collect(Axis3D.instance.rootGraph, type, found);
            return found;
        }).get();
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
        // The root itself is left out.
        if (type.isInstance(node) && node != Axis3D.instance.rootGraph)
            found.add(type.cast(node));
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable())
                collect(child, type, found);
        }
    }

    private static List<MeshView> meshes(javafx.scene.shape.DrawMode mode) throws Exception {
        return nodes(MeshView.class).stream().filter(m -> m.getDrawMode() == mode).toList();
    }

    private static MeshView surface() throws Exception {
        return meshes(FILL).getFirst();
    }

    private static int triangles(MeshView mesh) {
        // Each face takes 6 ints: a point index and a texture index for each of its 3 corners.
        return ((TriangleMesh) mesh.getMesh()).getFaces().size() / 6;
    }

    private static List<Color> colours(Shape3D shape) {
        Image image = ((PhongMaterial) shape.getMaterial()).getDiffuseMap();
        List<Color> colours = new ArrayList<>();
        // One colour per pixel of the diffuse map's first row.
        for (int i = 0; i < image.getWidth(); i++)
            colours.add(image.getPixelReader().getColor(i, 0));
        return colours;
    }

    /**
     * @return one coordinate of the mesh's points, in the axis' units (rounded to floats)
     */
    private static double[] axis(MeshView mesh, int axis) {
        ObservableFloatArray points = ((TriangleMesh) mesh.getMesh()).getPoints();
        // Three floats per point: x, y and z.
        double[] values = new double[points.size() / 3];
        for (int i = 0; i < values.length; i++)
            values[i] = (float) Axis3D.instance.getAxisAttributes().toMathCoordinate(axis, points.get(3 * i + axis)).doubleValue();
        return values;
    }

    /**
     * @return whether each point's texture u is 0.4 at the surface's least value along the axis,
     *         0.6 at its greatest and linear between
     */
    private static boolean graded(int axis) throws Exception {
        double[] v = axis(surface(), axis);
        double min = Arrays.stream(v).min().orElseThrow(), max = Arrays.stream(v).max().orElseThrow();
        ObservableFloatArray u = ((TriangleMesh) surface().getMesh()).getTexCoords();
        for (int i = 0; i < v.length; i++) {
            // Texture coordinates come in u,v pairs, and point i uses pair i.
            if (Math.abs(u.get(2 * i) - (0.4 + 0.2 * (v[i] - min) / (max - min))) > 1e-5)
                return false;
        }
        return true;
    }

    /**
     * @return the z values (in the axis' units) at which the contour lines lie
     */
    private static Set<Double> contourLevels() throws Exception {
        Set<Double> levels = new TreeSet<>();
        for (Cylinder line : nodes(Cylinder.class))
            levels.add(Math.round(Axis3D.instance.getAxisAttributes().toMathCoordinate(2, ((Translate) line.getTransforms().getFirst()).getZ()).doubleValue() * 1e6) / 1e6);
        return levels;
    }

    /**
     * @return the positions of the points in the 3D view, in the axis' units
     */
    private static List<List<Double>> points() throws Exception {
        AxisAttributes axis = Axis3D.instance.getAxisAttributes();
        // Hidden spheres are skipped.
        return nodes(Sphere.class).stream().filter(Node::isVisible).map(p -> List.of(axis.toMathCoordinate(0, p.getTranslateX()).doubleValue(),
                axis.toMathCoordinate(1, p.getTranslateY()).doubleValue(), axis.toMathCoordinate(2, p.getTranslateZ()).doubleValue())).toList();
    }
}
