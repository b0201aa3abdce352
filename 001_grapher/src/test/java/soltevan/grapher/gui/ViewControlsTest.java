/*
 * Works the axis and view controls as a user would and reads the results from the Axis2D and
 * Axis3D attributes, the presets and the 3D scene. Spinners, text fields, toggles and choice boxes
 * are changed on the FX thread through robot.interact. Preset names are entered through the Add
 * dialog and checked in the saved Presets.cfg. The view buttons are checked against the rotations
 * of the 3D world group and the camera type. Zoom is checked on the 2D axis range of a drawn
 * parabola. Each test starts with newFile(), and the axis singletons are shared by all of them.
 */
package soltevan.grapher.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;

import org.fxyz3d.shapes.primitives.Text3DMesh;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import soltevan.calculator.util.Util;
import soltevan.grapher.GrapherTestBase;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes.DrawType;
import soltevan.grapher.util.Presets;

/**
 * Issue 9: axis setup, axis and draw presets, the canvas menu, the view buttons, zoom and the 2D/3D
 * tabs.
 */
@SuppressWarnings("unchecked")
class ViewControlsTest extends GrapherTestBase {

    /**
     * Looks a node up by CSS id and casts it unchecked to whatever type the caller expects.
     */
    private static <T extends Node> T node(String id) {
        return robot.lookup(id).query();
    }

    /**
     * Returns the first Labeled whose text matches exactly, such as a view button or a context
     * menu item.
     */
    private static Node labeled(String text) {
        return robot.lookup((Node n) -> n instanceof Labeled l && text.equals(l.getText())).query();
    }

    @Test
    void axisSetupChangesTheAxis() {
        newFile();
        AxisAttributes axis = Axis3D.instance.getAxisAttributes();
        robot.interact(() -> {
            ((Spinner<Double>) node("#fromZ")).getValueFactory().setValue(-2.0);
            ((Spinner<Double>) node("#lengthX")).getValueFactory().setValue(20.0);
            ((Spinner<Double>) node("#divisionEachY")).getValueFactory().setValue(2.0);
            ((TextField) node("#titleX")).setText("Width");
            // #large sets the font size to 3, #grids turns the grid off, and #plates turns on all
            // three plates, as the asserts below require.
            for (String id : new String[]{"#large", "#grids", "#plates"})
                ((ButtonBase) node(id)).fire();
            // as the picker does when a colour is clicked
            ((ColorPicker) node("#background")).setValue(Color.WHITE);
            node("#background").fireEvent(new ActionEvent());
        });
        // the 10 divisions stay
        assertEquals("-2.0 0.7 20 5", axis.from[2].doubleValue() + " " + axis.unit[2].doubleValue() + " "
                + axis.axisLength[0].intValue() + " " + axis.div[1].intValue());
        assertEquals("Width 3", axis.labelX + " " + axis.fontSize);
        // One toggle of #grids leaves isGrid false, while #plates sets plateX, plateY and plateZ
        // together.
        assertTrue(!axis.isGrid() && axis.plateX && axis.plateY && axis.plateZ);
        assertEquals(Color.WHITE, axis.backgroundColor.toColor());
        showTab("2D");
        // In the 2D tab the #ticks toggle changes Axis2D's attributes, not Axis3D's.
        robot.interact(() -> ((ButtonBase) node("#ticks")).fire());
        assertFalse(Axis2D.instance.getAxisAttributes().tick);
    }

    @Test
    void presetsAreSavedAndApplied() throws Exception {
        newFile();
        type(0, "x*y");
        ChoiceBox<String> axisPresets = PresetAxis.getInstance().list, drawPresets = PresetDraw.getInstance().list;
        // Selecting a preset applies it to the 3D axis at once; White Gray gives the grey theme.
        robot.interact(() -> axisPresets.getSelectionModel().select("White Gray"));
        assertTrue(Axis3D.instance.getAxisAttributes().isThemeGrey(true));
        // Saves the current grey axis under "Mine", so choosing Mine after Default brings the grey
        // theme back.
        addPreset(PresetAxis.getInstance(), "Mine");
        robot.interact(() -> axisPresets.getSelectionModel().select("Default"));
        assertEquals(Color.BLACK, Axis3D.instance.getAxisAttributes().backgroundColor.toColor());
        robot.interact(() -> axisPresets.getSelectionModel().select("Mine"));
        assertTrue(Axis3D.instance.getAxisAttributes().isThemeGrey(true));

        // The draw preset "Wire" records Wireframe, while Default sets graph 0 back to Surface.
        robot.interact(() -> ((ChoiceBox<DrawType>) node("#drawComboBox")).setValue(DrawType.Wireframe));
        addPreset(PresetDraw.getInstance(), "Wire");
        robot.interact(() -> drawPresets.getSelectionModel().select("Default"));
        assertEquals(DrawType.Surface, graph(0).drawAttributes.drawType);
        robot.interact(() -> drawPresets.getSelectionModel().select("Wire"));
        assertEquals(DrawType.Wireframe, graph(0).drawAttributes.drawType);
        // Reads the presets as written to disk in the application data directory, which shows that
        // both new names were persisted.
        Presets saved = (Presets) Util.loadObject(new File(Util.getAppDataDir() + "Presets.cfg"));
        assertTrue(saved.getAxisAttributes().containsKey("Mine") && saved.getDrawAttributes().containsKey("Wire"));
    }

    /**
     * Clicks the preset's "Add..." and types the name into the dialog that asks for it.
     */
    private static void addPreset(PresetPanel presets, String name) {
        // Clears both maps first, so a name kept in Presets.cfg by an earlier run is added afresh.
        Presets.getInstance().getAxisAttributes().remove(name);
        Presets.getInstance().getDrawAttributes().remove(name);
        // The button is fired through runLater, so the test goes on without waiting for its
        // action, which opens the name dialog.
        Platform.runLater(((Button) robot.from(presets.list.getParent())
                .lookup((Node n) -> n instanceof Button b && "Add...".equals(b.getText())).query())::fire);
        eventually(() -> robot.lookup(".dialog-pane .text-field").tryQuery().isPresent());
        robot.clickOn(robot.lookup(".dialog-pane .text-field").<Node>query());
        // Ctrl+A selects any text already in the field, so the typed name replaces it.
        robot.press(KeyCode.CONTROL, KeyCode.A).release(KeyCode.A, KeyCode.CONTROL).write(name).type(KeyCode.ENTER);
        // The name appears in the list only after the dialog has been confirmed.
        eventually(() -> presets.list.getItems().contains(name));
    }

    @Test
    void canvasMenuSetsBackgroundAndAxisStyle() {
        newFile();
        // tick labels turned off in the axis setup; the theme item leaves them off
        robot.interact(() -> ((ButtonBase) node("#ticks")).fire());
        // The canvas menu closes after each click, so it is opened again for every item and
        // clicked only once that item is visible.
        for (String item : new String[]{"White background", "Grey Axis", "No Axis"}) {
            robot.rightClickOn(MainPanel.getInstance().graph3D);
            eventually(() -> labeled(item).isVisible());
            robot.clickOn(labeled(item));
        }
        AxisAttributes axis = Axis3D.instance.getAxisAttributes();
        assertEquals(Color.WHITE, axis.backgroundColor.toColor());
        // Grey Axis leaves the tick labels turned off, and No Axis clears both the surrounding and
        // the centre axis.
        assertTrue(axis.isThemeGrey(true) && !axis.tick);
        assertFalse(axis.surroundAxis || axis.centerAxis);
    }

    @Test
    void viewButtonsTurnTheView() throws Exception {
        newFile();
        // The world group's transforms are read by position: index 1 turns about x and index 3
        // about z.
        Node world = ((Group) MainPanel.getInstance().graph3D.getRoot()).getChildren().getFirst();
        Rotate rotateX = (Rotate) world.getTransforms().get(1), rotateZ = (Rotate) world.getTransforms().get(3);
        // a redraw of the axis builds a new z axis name; the one it replaced turns no more
        Node oldName = zName(world, null);
        // Toggling the grid redraws the axis, and zName waits for the new z name; the old one's
        // transforms are copied for the last check.
        robot.interact(() -> ((ButtonBase) node("#grids")).fire());
        zName(world, oldName);
        List<Transform> turned = List.copyOf(oldName.getTransforms());
        // Front switches to a parallel camera and turns z to -90 degrees.
        robot.clickOn(labeled("Front"));
        assertEquals(Axis3D.ViewMode.FRONT, Axis3D.instance.viewMode);
        assertInstanceOf(ParallelCamera.class, MainPanel.getInstance().graph3D.getCamera());
        assertEquals(-90, rotateZ.getAngle());
        robot.clickOn(labeled("Top"));
        assertEquals(180, rotateX.getAngle());
        robot.clickOn(labeled("Rotate"));
        assertEquals(90, rotateZ.getAngle());
        robot.clickOn(labeled("Spin"));
        // Spin turns the view over time, so the test waits until the z angle has passed 120.
        eventually(() -> rotateZ.getAngle() > 120);
        assertTrue(rotateZ.getAngle() > 120);
        // Reset brings the perspective camera back at once, but the z angle reaches 225 only after
        // a wait.
        robot.clickOn(labeled("Reset"));
        assertInstanceOf(PerspectiveCamera.class, MainPanel.getInstance().graph3D.getCamera());
        eventually(() -> rotateZ.getAngle() == 225);
        assertEquals(225, rotateZ.getAngle());
        // The replaced z name still has the transforms it had before the view buttons were used.
        assertEquals(turned, oldName.getTransforms());
    }

    /**
     * Waits until the axis shows a z axis name other than the one given, and returns it.
     */
    private static Node zName(Node world, Node other) throws Exception {
        // Searched on the FX thread: the Text3DMesh reading "Z", two parents up, or null when
        // there is none.
        Callable<Node> name = () -> WaitForAsyncUtils.asyncFx(() -> world.lookupAll("Text3DMesh").stream()
                .filter(t -> "Z".equals(((Text3DMesh) t).getText3D())).findFirst().map(t -> t.getParent().getParent()).orElse(null)).get();
        // Given null as the other node, this only waits until a z name exists.
        eventually(() -> name.call() != null && name.call() != other);
        return name.call();
    }

    @Test
    void zoomChangesTheAxisRangeAndTabsTheBlankRow() {
        newFile();
        showTab("2D");
        // In 2D the Front view button is disabled.
        eventually(() -> graph(0).drawAttributes.is2D() && labeled("Front").isDisabled());
        assertTrue(labeled("Front").isDisabled());
        type(0, "x^2");
        // x^2 over -5..5 at a step of 0.2 gives 51 points.
        eventually(() -> graph(0).drawAttributes.coords.size() == 51);
        AxisAttributes axis = Axis2D.instance.getAxisAttributes();
        robot.clickOn(labeled("Zoom all"));
        // Zoom all fits the range to the graph: x from -5 to 5, and y from 0 to (±5)^2 = 25.
        assertEquals("-5 5 0 25", axis.from[0].intValue() + " " + axis.to[0].intValue() + " " + axis.from[1].intValue() + " " + axis.to[1].intValue());
        robot.clickOn(labeled("Zoom in"));
        // Zoom in halves the upper x bound from 5 to 2.5, and Zoom out doubles it back to 5.
        assertEquals(2.5, axis.to[0].doubleValue());
        robot.clickOn(labeled("Zoom out"));
        assertEquals(5, axis.to[0].doubleValue());

        showTab("3D");
        // After the 3D tab is shown, graph 1 becomes 3D and Front is enabled again.
        eventually(() -> graph(1).drawAttributes.is3D() && !labeled("Front").isDisabled());
        assertTrue(graph(1).drawAttributes.is3D());
        assertFalse(labeled("Front").isDisabled());
    }
}
