package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.DoubleBinaryOperator;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 8: each kind of graph that DrawAttributes offers, typed into rows and chosen in the Graph
 * tab as a user does; the checks read what was computed and what the views hold.
 */
class GraphKindsTest extends GrapherTestBase {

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
     * Selects a value in a list of the Graph tab, as a click on it does.
     */
    @SuppressWarnings("unchecked")
    private static <T> void choose(String id, T value) {
        robot.interact(() -> ((ChoiceBox<T>) robot.lookup("#" + id).query()).getSelectionModel().select(value));
    }

    /**
     * Fires the button with the id (#id) or text that shows in a window, as a click on it does.
     */
    private static void fire(String query) {
        robot.interact(() -> robot.lookup((Node n) -> n instanceof ButtonBase b && (query.equals("#" + b.getId()) || query.equals(b.getText()))
                && n.getScene().getWindow().isShowing()).queryAs(ButtonBase.class).fire());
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
        TriangleMesh mesh = (TriangleMesh) meshView.getMesh();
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
