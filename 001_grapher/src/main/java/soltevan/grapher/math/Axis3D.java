/*
 * Builds and drives the 3D coordinate frame of a JavaFX SubScene. The constructor wires a root
 * group, moved by one translate and three rotations, that holds the trace sphere, the axis
 * geometry and the graph content, and it installs the camera, the lights and the mouse handlers.
 * draw() rebuilds the whole frame off the live scene: tick labels first, because they set the
 * per-axis step array that the grid colouring then reads, followed by grids, arrows with names and
 * translucent plates. The new group swaps in on the FX thread. Mouse drags rotate or pan,
 * scrolling zooms, and clicks or hovers pick a point to mark and report. View modes set fixed
 * angles and switch between perspective and parallel cameras.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Camera;
import javafx.scene.DirectionalLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.TransformChangedEvent;
import javafx.scene.transform.Translate;

import org.fxyz3d.shapes.Cone;
import org.fxyz3d.shapes.primitives.Text3DMesh;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.CanvasPopup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.Util3D;

/**
 * Global singleton.
 */
public class Axis3D extends Axis {

    /**
     * Created eagerly when the class initializes. The constructor reads MainPanel's graph3D, so
     * the main panel must exist before this class is first touched.
     */
    public static final Axis3D instance = new Axis3D();

    /**
     * DEFAULT is the free-rotation view with a perspective camera. Every other mode uses a
     * parallel camera, as set by setProjectionPolicy. A rotating drag sets this back to DEFAULT.
     */
    public ViewMode viewMode = ViewMode.DEFAULT;

    /**
     * Only the first camera. setProjectionPolicy later installs new camera instances on the
     * SubScene, so current code reads the camera from graph3D instead of from this field.
     */
    final Camera camera = new PerspectiveCamera(true);
    /**
     * Holds the plotted graphs. It is a child of root, so it turns and moves together with the
     * axes.
     */
    final Group rootGraph = new Group();

    /**
     * One FixedBillboard per text label built in the current draw. They are stopped and dropped at
     * the start of the next draw.
     */
    private final List<FixedBillboard> billboards = new ArrayList<>();
    /**
     * Label skip interval per axis (X, Y, Z), written by makeTickLabelsForAxis and read by
     * makeGrids to tint every step-th grid line. draw resets each entry to 2, and no code path
     * stores less than 2.
     */
    private final int[] step = new int[3];

    /**
     * Nodes passed to addAmbientScope are excluded from this light and placed under the ambient
     * light, so axes and labels get flat lighting.
     */
    private final DirectionalLight lightDirectional = new DirectionalLight();
    private final AmbientLight lightAmbient = new AmbientLight();
    private final Group rootAxis = new Group();
    private final Group root = new Group();
    /**
     * Zoom for the parallel camera. resetCameraParallelScale sets it from the view size, and
     * handleScroll nudges it.
     */
    private final Scale cameraParallelScale = new Scale();
    /**
     * Added to root in the order translate, rotateX, rotateY, rotateZ. JavaFX applies the last one
     * to local coordinates first, so rotateZ spins the frame about its own Z axis before rotateX
     * tilts it.
     */
    private final Translate translate = new Translate(0, 0);
    private final Rotate rotateX = new Rotate(0, Rotate.X_AXIS);
    private final Rotate rotateY = new Rotate(0, Rotate.Y_AXIS);
    private final Rotate rotateZ = new Rotate(0, Rotate.Z_AXIS);
    /**
     * Marks the picked point. It is mouse transparent so it never blocks the pick that positions
     * it.
     */
    private final Sphere traceSphere = new Sphere(1);
    /**
     * Line thickness for grid lines and tick stubs. Axis lines in makeArrow use 0.04.
     */
    private final double gridThickness = 0.015;

    /**
     * These four anchors are captured on mouse press. Drag handlers compute new angles and offsets
     * from them, not from the previous drag event.
     */
    private double anchorAngleX;
    private double anchorAngleZ;
    private double clickX;
    private double clickY;
    private double anchorX;
    private double anchorY;
    /**
     * Side channel. Each makeText call stores the size of its label along the axis here: the
     * height for Z tick labels, the width otherwise. makeTickLabelsForAxis reads it right after
     * each call.
     */
    private double textLen;
    /**
     * The single listener on rotateZ that keeps the Z axis name facing the viewer. applyBillboard
     * swaps it.
     */
    private EventHandler<TransformChangedEvent> billboardHandler;
    /**
     * Adds one degree to rotateZ on every frame, so at 60 frames a second the frame makes a full
     * turn every 6 seconds. setRotating starts it, and resetView or setRotating(false) stops it.
     */
    private final AnimationTimer rotAnimTimer = new AnimationTimer() {
        public void handle(long now) {
            rotateZ.setAngle(rotateZ.getAngle() + 1);
        }
    };

    /**
     * The empty body is enough. Calling any static method initializes the class, which runs the
     * constructor through the instance field, so callers choose when the scene gets wired.
     */
    public static void init() {
        // prepare for initialization of "instance"
    }

    /**
     * Runs once. Children are added in the order trace sphere, axis group, graph group. The scene
     * is given the camera before resetView, whose DEFAULT mode keeps the perspective camera and
     * pushes root to z = 40.
     */
    private Axis3D() {
        super(new AxisAttributes(true));

        // Picks pass through axis lines, labels and plates, so they reach graph nodes or the
        // SubScene background. moveTraceSphereFx hides the marker when the background is hit.
        rootAxis.setMouseTransparent(true);
        traceSphere.setMaterial(new PhongMaterial());
        traceSphere.setVisible(false);
        traceSphere.setMouseTransparent(true);

        root.getTransforms().addAll(translate, rotateX, rotateY, rotateZ);
        root.getChildren().add(traceSphere);
        root.getChildren().add(rootAxis);
        root.getChildren().add(rootGraph);
        CanvasPopup.initPopup();

        final SubScene scene = MainPanel.getInstance().graph3D;
        final Group sceneRoot = (Group) scene.getRoot();
        sceneRoot.getChildren().add(this.root);
        sceneRoot.getChildren().add(lightDirectional);

        sceneRoot.getChildren().add(lightAmbient);
        scene.setCamera(camera);
        resetView();

        // Deferred to the FX thread. Both bindings cast the SubScene's parent to Pane, so the
        // SubScene must sit inside a Pane by the time this runs.
        Platform.runLater(() -> {
            scene.widthProperty().bind(((Pane) scene.getParent()).widthProperty());
            scene.heightProperty().bind(((Pane) scene.getParent()).heightProperty());
            // Resizing rescales the parallel camera. resetCameraParallelScale does nothing while
            // the perspective camera is in use.
            scene.widthProperty().addListener((observable, oldValue, newValue) -> resetCameraParallelScale());
            scene.heightProperty().addListener((observable, oldValue, newValue) -> resetCameraParallelScale());
        });

        scene.setOnMousePressed(this::handleMousePressed);
        scene.setOnMouseReleased(this::handleMouseReleased);
        scene.setOnMouseMoved(this::handleMouseMove);
        scene.setOnMouseDragged(this::handleMouseDragged);
        scene.addEventHandler(ScrollEvent.SCROLL, this::handleScroll);
    }

    @Override
    public void drawBackground() {
        MainPanel.getInstance().graph3D.setFill(axisAtt.backgroundColor.toColor());
    }

    /**
     * Order matters. Old billboards are stopped, rootAxis is registered for ambient-only light,
     * and a clear of rootAxis is queued. The new group is then built detached from the scene, and
     * its addition is queued behind the clear.
     */
    @Override
    public void draw() {
        // Axes whose labels are not generated in this pass keep a step of 2 for grid tinting.
        step[0] = step[1] = step[2] = 2;
        // The old billboards must be stopped before billboards.clear(), because after that they
        // can no longer be reached.
        stopBillboards();
        addAmbientScope(rootAxis);
        Platform.runLater(() -> {
            rootAxis.getChildren().clear();
            drawBackground();
        });
        billboards.clear();
        final Group bg = new Group();
        // Half lengths, because each axis spans -len to +len around the scene origin.
        final float xLen = axisAtt.axisLength[0].floatValue() / 2f;
        final float yLen = axisAtt.axisLength[1].floatValue() / 2f;
        final float zLen = axisAtt.axisLength[2].floatValue() / 2f;

        // The surrounding frame is anchored at the corner (-xLen, -yLen, -zLen).
        if (axisAtt.surroundAxis) {
            // draw surrounding axis
            bg.getChildren().add(draw(xLen, yLen, zLen,
                    -xLen, -yLen, -zLen, true));
        }

        float x = 0, y = 0, z = 0;
        // Places the centre axes where each math range contains zero, as a fraction s of the
        // range, clamped to 0 when the range is all positive and to 1 when it is all negative. s
        // is then mapped to [-1, 1] and scaled by the half length. Example: from = -2, to = 8
        // gives s = 2/10 = 0.2, then (0.2 - 0.5) * 2 = -0.6, so with xLen = 5, x = -3, which is 2
        // of 10 scene units from the left end.
        if (axisAtt.centerAxis) {
            float[] s = new float[3];
            for (int i = 0; i < 3; i++) {
                // percent = - from / (to - from)
                if (axisAtt.from[i].compareTo(BigDecimal.ZERO) > 0) {
                    s[i] = 0;
                } else if (axisAtt.to[i].compareTo(BigDecimal.ZERO) < 0) {
                    s[i] = 1;
                } else {
                    // Computed with the evaluator's number library, which creates the numbers from
                    // the BigDecimal bounds, and converted to float only at the end.
                    MathLib<Number> math = Evaluator.getInstance().getMath();
                    Number from = math.createNumber(axisAtt.from[i]);
                    Number to = math.createNumber(axisAtt.to[i]);

                    Number n1 = math.subtract(math.zero(), from);
                    Number n2 = math.subtract(to, from);
                    s[i] = math.divide(n1, n2).floatValue();
                }

                s[i] = (s[i] - 0.5f) * 2;
            }
            x = s[0] * xLen;
            y = s[1] * yLen;
            z = s[2] * zLen;

            // draw center axis
            bg.getChildren().add(draw(xLen, yLen, zLen, x, y, z, false));
        }

        // Centre plates lie in the planes through the centre point. Surround plates lie on the far
        // walls at -xLen, -yLen, -zLen. Both kinds are split at the centre point.
        if (axisAtt.plateX || axisAtt.plateY || axisAtt.plateZ) {
            if (axisAtt.centerAxis) {
                bg.getChildren().add(makePlates(xLen, yLen, zLen, x, y, z, x, y, z));
            }
            if (axisAtt.surroundAxis) {
                bg.getChildren().add(makePlates(xLen, yLen, zLen, -xLen, -yLen, -zLen, x, y, z));
            }
        }

        // display billboards
        startBillboards();

        // Platform.runLater runs tasks in submission order, so this addition always follows the
        // clear queued earlier in draw.
        Platform.runLater(() -> rootAxis.getChildren().add(bg));
    }

    /**
     * Builds one axis set. When the surrounding frame is on, only the surround set gets tick
     * labels. Labels must be built before grids, because makeTickLabelsForAxis writes the step
     * entries that makeGrids reads.
     */
    private Group draw(float xLen, float yLen, float zLen, float x, float y, float z, boolean surroundAxis) {
        final Group bg = new Group();

        // numbers on axes
        if (axisAtt.tick && (surroundAxis || !axisAtt.surroundAxis)) {
            // The last argument makes tick stubs on a gridded surround frame use the grid
            // material, unless gridColorTick is set.
            bg.getChildren().add(makeTickLabels(xLen, yLen, zLen, x, y, z, surroundAxis && axisAtt.isGrid()));
        }

        // Grids
        if (axisAtt.isGrid()) {
            bg.getChildren().add(makeGrids(xLen, yLen, zLen, x, y, z));
        }

        // draw three axes
        if (axisAtt.isAxis()) {
            bg.getChildren().add(makeAxis(xLen, yLen, zLen, new Point3D(x, y, z), surroundAxis));
        }

        return bg;
    }

    /**
     * Builds one row of tick labels. It steps from `from` to `to` in `unit` increments, moving the
     * position by one division length each time, and then keeps only every skip-th label.
     */
    protected Group makeTickLabelsForAxis(AxisType axis, Point3D pos, boolean frontSide, boolean surroundAxis) {
        Group bg = new Group();
        List<Node> txtLabels = new ArrayList<>();

        MathLib<Number> math = Evaluator.getInstance().getMath();
        // decimalNum sets the rounding precision. For unit 0.1: 1/0.1 = 10, log10 gives 1, so
        // decimalNum is 2 and tenPow is 100. For unit 0.25: 4, log10 gives 0.6, truncated to 0, so
        // decimalNum is 1 and tenPow is 10. For unit 2: 0.5 truncates to 0, log10(0) is -Infinity,
        // which casts to Integer.MIN_VALUE, so decimalNum is negative and tenPow stays 1.
        int decimalNum = 1 + (int) Math.log10(math.divide(
                math.one(),
                math.createNumber(axisAtt.unit[axis.value()])).intValue());
        int tenPow = 1;
        if (decimalNum > 0) {
            tenPow = (int) Math.pow(10, decimalNum);
        }

        // Scene distance between neighbouring labels, used as the step of pos along this axis
        // only.
        final float divLen = axisAtt.getDivisionLength(axis.value()).floatValue();

        Point3D dPos = new Point3D(
                axis == AxisType.X ? divLen : 0,
                axis == AxisType.Y ? divLen : 0,
                axis == AxisType.Z ? divLen : 0);

        double maxTextLen = 0;
        final float unit = axisAtt.unit[axis.value()].floatValue();
        final float from = axisAtt.from[axis.value()].floatValue();
        // For Z only, the bound is raised by half a unit so that a label at `to` itself survives
        // float drift in the loop.
        final float to = axisAtt.to[axis.value()].floatValue() + (axis == AxisType.Z ? unit / 2 : 0);
        for (float num = from; num < to; num += unit) {
            // remove float display error
            String numberText = Util.roundCalResult((float) Math.round(tenPow * num) / tenPow);

            // Turns "2.0" into "2".
            if (numberText.endsWith(".0")) {
                numberText = numberText.substring(0, numberText.lastIndexOf(".0"));
            }

            // makeText registers a billboard and updates textLen as side effects, even for labels
            // dropped below.
            Group txt = makeText(numberText, axis, frontSide, false, false, pos, surroundAxis);
            pos = pos.add(dPos);

            // ignore the first label
            if (num > from) {
                maxTextLen = Math.max(maxTextLen, textLen);
            }

            txtLabels.add(txt);
        }

        // divs is how many of the widest labels fit along the axis. skip is how many divisions lie
        // between shown labels, never less than 2. Example: length 10 and widest label 0.8 give
        // divs 12, and 20 divisions give ceil(20/12) = 2. When maxTextLen is 0, the division
        // yields Infinity, the int cast gives Integer.MAX_VALUE, and skip falls back to 2.
        int divs = (int) (axisAtt.axisLength[axis.value()].doubleValue() / maxTextLen);
        int skip = Math.max(2, (int) Math.ceil(axisAtt.div[axis.value()].floatValue() / divs));

        // Published for makeGrids, which tints grid lines at the same interval.
        step[axis.value()] = skip;

        // Shows the labels at indices skip, 2*skip, and so on. Index 0, at `from`, is never added.
        for (int i = skip; i < txtLabels.size(); i += skip) {
            bg.getChildren().add(txtLabels.get(i));
        }

        return bg;
    }

    /**
     * Builds one label. tg3 holds the text (and, for back-side Z ticks, a mirrored copy), tg2 adds
     * the tick stubs, and tg places everything at `position` and turns it into the axis's
     * orientation. The Z axis name follows rotateZ through applyBillboard. Every other label is
     * handed to a FixedBillboard together with its text and stub nodes.
     */
    protected Group makeText(String text, AxisType axis, boolean isFrontSide, boolean isAxisName,
                             boolean isAlwaysFaceCamera, Point3D position, boolean surroundAxis) {
        final boolean verticalAxis = axis == AxisType.Z;
        // only Z axis ticks are laid out vertically
        final boolean verticalAxisTicks = !isAxisName && verticalAxis;
        final Text3DMesh text1 = Util3D.newText3DMesh(text);
        // Font size 90 maps to a scale of 0.4.
        final double scale = axisAtt.fontSize / 90.0 * 0.4;
        // axis name shown below bottom-left axis ends
        final boolean isAxisNameShownBelowAxis = isAxisName && !verticalAxis && axisAtt.surroundAxis && (axisAtt.getTitleX().length() >= 5 || axisAtt.getTitleY().length() >= 5);

        final Bounds boundsLocal = text1.getBoundsInLocal();
        final double w = boundsLocal.getWidth();
        final double h = boundsLocal.getHeight();

        // alignX chooses which part of the text sits at the anchor: -1 the start, 0 the middle, 1
        // the end. Back-side Z ticks and non-below Y names use -1. Other Z ticks and non-below X
        // names use 1.
        final int alignX;
        final int alignY;
        if (verticalAxis && !isAxisName && !isFrontSide || (axis == AxisType.Y) && isAxisName && !isAxisNameShownBelowAxis) {
            alignX = -1;
        } else if (verticalAxis && !isAxisName || (axis == AxisType.X) && isAxisName && !isAxisNameShownBelowAxis) {
            alignX = 1;
        } else {
            alignX = 0;
        }
        // Because the Y alignment is negated in the Translate, a text of height 10 moves down 10
        // for alignY 1, down 5 for alignY 0, and not at all for alignY -1.
        if (verticalAxis && isAxisName) {
            alignY = -1;
        } else if (!verticalAxis && (!isAxisName || isAxisNameShownBelowAxis)) {
            alignY = 1;
        } else {
            alignY = 0;
        }

        // The Scale comes first in the list, so the Translate acts in unscaled text units and w
        // and h can be taken from the local bounds.
        text1.getTransforms().addAll(
                new Scale(scale, scale, scale),
                new Translate(getAlign(alignX, w), -getAlign(alignY, h)));
        // Parent bounds include the scale, so the offsets and textLen below are in scene units.
        final Bounds bounds = text1.getBoundsInParent();
        final double tickLength = axisAtt.fontSize / 10.0;
        // Z axis names rise two tick lengths, names shown below the axis drop by their own height
        // plus four tick lengths, Z ticks and other names stay put, and X and Y ticks drop two
        // tick lengths past their stub.
        final double verticalOffset;
        if (isAxisName && verticalAxis) {
            verticalOffset = -tickLength * 2;
        } else if (isAxisNameShownBelowAxis) {
            verticalOffset = bounds.getHeight() + tickLength * 4;
        } else if (verticalAxisTicks || isAxisName) {
            verticalOffset = 0;
        } else {
            verticalOffset = tickLength * 2;
        }
        text1.setTranslateY(verticalOffset);

        // get the width of the number text
        // verticalAxisTicks is only for ticks
        textLen = verticalAxisTicks ? bounds.getHeight() : bounds.getWidth();

        final Color textColor;
        switch (axis) {
            case X:
                textColor = axisAtt.axisColorX.toColor();
                break;
            case Y:
                textColor = axisAtt.axisColorY.toColor();
                break;
            default:
                textColor = axisAtt.axisColorZ.toColor();
                break;
        }

        text1.setTextureModeNone(textColor);

        Group tg3 = new Group(text1);
        final Text3DMesh text2;
        // Back-side Z ticks get a copy flipped by the negative X scale and aligned with -alignX,
        // so that one of the two copies reads the right way round from either side. Its vertical
        // shift is centred on half the text height, not derived from alignY.
        if (axis == AxisType.Z && !isAxisName && !isFrontSide) {
            // Right-ticks to show as left ticks as well
            text2 = Util3D.newText3DMesh(text);
            text2.getTransforms().addAll(
                    new Scale(-scale, scale, scale),
                    new Translate(getAlign(-alignX, w), boundsLocal.getHeight() / 2.0));
            text2.setTranslateY(verticalOffset);
            text2.setTextureModeNone(textColor);
            tg3.getChildren().add(text2);
        } else {
            text2 = null;
        }
        // Moves Z tick text two tick lengths off the axis: to the left on the front side, to the
        // right on the back.
        if (verticalAxisTicks) {
            tg3.setTranslateX(tickLength * (isFrontSide ? -2 : 2));
        }
        Group tg2 = new Group(tg3);
        final Node line1;
        final Node line2;
        // Axis names get no stubs, so null is passed for both lines to the billboard.
        if (isAxisName) {
            line1 = line2 = null;
        } else {
            // drawing ticks
            Material lineMaterial;
            if (surroundAxis && axisAtt.isGrid() && !axisAtt.gridColorTick) {
                // Grid ticks
                lineMaterial = axisAtt.getGridAppearance();
            } else {
                switch (axis) {
                    case X:
                        lineMaterial = axisAtt.getAxisAppearanceX();
                        break;
                    case Y:
                        lineMaterial = axisAtt.getAxisAppearanceY();
                        break;
                    default:
                        lineMaterial = axisAtt.getAxisAppearanceZ();
                        break;
                }
            }

            // A Z tick is two horizontal stubs, one on each side of the axis, and only these two
            // are handed to the billboard. X and Y ticks are a single stub pointing towards their
            // text.
            if (axis == AxisType.Z) {
                line1 = Graph.drawLine(new Point3D(0, 0, 0), new Point3D(-tickLength, 0, 0), lineMaterial, gridThickness);
                line2 = Graph.drawLine(new Point3D(0, 0, 0), new Point3D(+tickLength, 0, 0), lineMaterial, gridThickness);
                tg2.getChildren().addAll(line1, line2);
            } else {
                line1 = line2 = null;
                tg2.getChildren().add(Graph.drawLine(new Point3D(0, 0, 0), new Point3D(0, tickLength, 0), lineMaterial, gridThickness));
            }
        }

        // need to consider Label offsets
        double dx = 0;
        double dy = 0;

        if (isAxisName) {
            switch (axis) {
                case X:
                    dx = 0;
                    break;
                case Y:
                    dy = 0;
                    break;
            }
        }

        Group tg = new Group(tg2);
        tg.setTranslateX(position.getX() + dx);
        tg.setTranslateY(position.getY() + dy);
        tg.setTranslateZ(position.getZ());

        // The Z axis name is kept facing the viewer by counter-rotating rotateZ. Every other label
        // is first stood up by -90° about X and then turned: front-side X labels by 180° about Y,
        // Y labels by ±90° about Y, and Z ticks mirrored in X.
        if (axis == AxisType.Z && isAxisName) {
            applyBillboard(tg2);
        } else {
            tg.getTransforms().addAll(new Rotate(-90, Rotate.X_AXIS));
            if (axis == AxisType.X && isFrontSide) {
                tg.getTransforms().addAll(new Rotate(180, Rotate.Y_AXIS));
            } else if (axis == AxisType.Y) {
                tg.getTransforms().addAll(new Rotate(isFrontSide ? -90 : 90, Rotate.Y_AXIS));
            } else if (axis == AxisType.Z) {
                tg.getTransforms().addAll(new Scale(-1, 1, 1));
            }
            // Names shown below the axis are passed to the billboard as non-names.
            billboards.add(new FixedBillboard(tg2, axis, isFrontSide, isAxisName && !isAxisNameShownBelowAxis,
                    isAlwaysFaceCamera, text1, text2, line1, line2));
        }

        return tg;
    }

    /**
     * Returns the offset that puts the start (-1), middle (0) or end (1) of a span of length v at
     * the anchor. For v = 6 these are 0, -3 and -6. Any other align value throws.
     */
    private double getAlign(int align, double v) {
        final double d;
        switch (align) {
            case -1:
                d = 0;
                break;
            case 0:
                d = -v / 2;
                break;
            case 1:
                d = -v;
                break;
            default:
                throw new RuntimeException("Invalid align: " + align);
        }
        return d;
    }

    /**
     * For each enabled grid plane, draws lines through the given corner or centre point at every
     * division of the two axes in that plane. Each loop runs half a division past the end, so
     * float drift cannot drop the last line at +len. A line that would lie on a drawn axis is
     * skipped. `continue` still runs the `n++` update, so skipped lines keep their slot in the
     * tint pattern.
     */
    protected Group makeGrids(float xLen, float yLen, float zLen, float fromX, float fromY, float fromZ) {
        final Group bg = new Group();
        boolean showTickGrids = axisAtt.gridColorTick;

        if (axisAtt.gridX) {
            //Y,Z
            int n = 0;
            float divLen = axisAtt.getDivisionLength(1).floatValue();
            final int stp = step[1];
            for (float y = -yLen; y <= yLen + divLen / 2; y += divLen, n++) {
                // In the x = fromX plane, the line at y == fromY runs exactly along the Z axis, so
                // it is left out whenever the Z axis is drawn.
                if (axisAtt.axisZ && equal(y, fromY)) {
                    continue;
                }
                boolean tickColor = isGridTickColor(n, stp, showTickGrids);
                Material material = tickColor ? axisAtt.getAxisAppearanceY() : axisAtt.getGridAppearance();
                bg.getChildren().add(Graph.drawLine(new Point3D(fromX, y, -zLen), new Point3D(fromX, y, zLen), material, gridThickness));
            }

            n = 0;
            divLen = axisAtt.getDivisionLength(2).floatValue();
            final int stp2 = step[2];
            for (float z = -zLen; z <= zLen + divLen / 2; z += divLen, n++) {
                if (axisAtt.axisY && equal(z, fromZ)) {
                    continue;
                }
                boolean tickColor = isGridTickColor(n, stp2, showTickGrids);
                Material material = tickColor ? axisAtt.getAxisAppearanceZ() : axisAtt.getGridAppearance();
                bg.getChildren().add(Graph.drawLine(new Point3D(fromX, -yLen, z), new Point3D(fromX, yLen, z), material, gridThickness));
            }
        }

        if (axisAtt.gridY) {
            //X,Z
            int n = 0;
            float divLen = axisAtt.getDivisionLength(0).floatValue();
            final int stp = step[0];
            for (float x = -xLen; x <= xLen + divLen / 2; x += divLen, n++) {
                if (axisAtt.axisZ && equal(x, fromX)) {
                    continue;
                }
                boolean tickColor = isGridTickColor(n, stp, showTickGrids);
                Material material = tickColor ? axisAtt.getAxisAppearanceX() : axisAtt.getGridAppearance();
                bg.getChildren().add(Graph.drawLine(new Point3D(x, fromY, -zLen), new Point3D(x, fromY, zLen), material, gridThickness));
            }

            n = 0;
            divLen = axisAtt.getDivisionLength(2).floatValue();
            final int stp2 = step[2];
            for (float z = -zLen; z <= zLen + divLen / 2; z += divLen, n++) {
                if (axisAtt.axisX && equal(z, fromZ)) {
                    continue;
                }
                boolean tickColor = isGridTickColor(n, stp2, showTickGrids);
                Material material = tickColor ? axisAtt.getAxisAppearanceZ() : axisAtt.getGridAppearance();
                bg.getChildren().add(Graph.drawLine(new Point3D(-xLen, fromY, z), new Point3D(xLen, fromY, z), material, gridThickness));
            }
        }

        if (axisAtt.gridZ) {
            //X,Y
            int n = 0;
            float divLen = axisAtt.getDivisionLength(0).floatValue();
            final int stp = step[0];
            for (float x = -xLen; x <= xLen + divLen / 2; x += divLen, n++) {
                if (axisAtt.axisY && equal(x, fromX)) {
                    continue;
                }
                boolean tickColor = isGridTickColor(n, stp, showTickGrids);
                Material material = tickColor ? axisAtt.getAxisAppearanceX() : axisAtt.getGridAppearance();
                bg.getChildren().add(Graph.drawLine(new Point3D(x, -yLen, fromZ), new Point3D(x, yLen, fromZ), material, gridThickness));
            }

            n = 0;
            divLen = axisAtt.getDivisionLength(1).floatValue();
            final int stp2 = step[1];
            for (float y = -yLen; y <= yLen + divLen / 2; y += divLen, n++) {
                if (axisAtt.axisX && equal(y, fromY)) {
                    continue;
                }
                boolean tickColor = isGridTickColor(n, stp2, showTickGrids);
                Material material = tickColor ? axisAtt.getAxisAppearanceY() : axisAtt.getGridAppearance();
                bg.getChildren().add(Graph.drawLine(new Point3D(-xLen, y, fromZ), new Point3D(xLen, y, fromZ), material, gridThickness));
            }
        }

        return bg;
    }

    /**
     * stepCount comes from step[], which is always at least 2, so the modulo never divides by
     * zero.
     */
    protected boolean isGridTickColor(int n, int stepCount, boolean showTickGrids) {
        return showTickGrids && n % stepCount == 0;
    }

    /**
     * For each axis, builds a back row and a front row of labels. On the surrounding frame they
     * sit on opposite edges (for example -yLen and +yLen for X). On centre axes both rows pass
     * through the centre point.
     */
    protected Group makeTickLabels(float xLen, float yLen, float zLen, float x, float y, float z,
                                   boolean surroundAxis) {
        final Group bg = new Group();

        if (axisAtt.tick) {
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.X, new Point3D(-xLen, surroundAxis ? -yLen : y, z), false, surroundAxis));
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.X, new Point3D(-xLen, surroundAxis ? yLen : y, z), true, surroundAxis));
        }

        if (axisAtt.tick) {
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Y, new Point3D(surroundAxis ? -xLen : x, -yLen, z), false, surroundAxis));
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Y, new Point3D(surroundAxis ? xLen : x, -yLen, z), true, surroundAxis));
        }

        if (axisAtt.tick) {
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Z, new Point3D(x, surroundAxis ? -yLen : y, -zLen), false, surroundAxis));
            bg.getChildren().add(makeTickLabelsForAxis(AxisType.Z, new Point3D(surroundAxis ? xLen : x, surroundAxis ? -yLen : y, -zLen), true, surroundAxis));
        }

        return bg;
    }

    /**
     * Draws the enabled axis arrows and their names. When the surrounding frame is on, only the
     * surround call draws names. If the X or Y title has 5 or more characters, each X and Y name
     * is drawn twice, centred along opposite edges; otherwise one name sits 0.75 font sizes past
     * the arrow end.
     */
    protected Group makeAxis(float xLen, float yLen, float zLen, Point3D origin, boolean surroundAxis) {
        final Group bg = new Group();
        final boolean drawAxisNames = surroundAxis || !axisAtt.surroundAxis;
        // axis name shown below bottom-left axis ends
        final boolean isAxisNameShownBelowAxis = surroundAxis && (axisAtt.getTitleX().length() >= 5 || axisAtt.getTitleY().length() >= 5);

        if (axisAtt.axisX) {
            Group tg = makeArrow(0, xLen, origin, axisAtt.getAxisAppearanceX());
            bg.getChildren().add(tg);
            if (drawAxisNames) {
                if (isAxisNameShownBelowAxis) {
                    bg.getChildren().add(makeText(axisAtt.getTitleX(), AxisType.X, false, true, false, new Point3D(0, origin.getY(), origin.getZ()), true));
                    bg.getChildren().add(makeText(axisAtt.getTitleX(), AxisType.X, true, true, false, new Point3D(0, -origin.getY(), origin.getZ()), true));
                } else {
                    bg.getChildren().add(makeText(axisAtt.getTitleX(), AxisType.X, true, true, false, new Point3D(xLen + 0.75f * axisAtt.fontSize, origin.getY(), origin.getZ()), surroundAxis));
                }
            }
        }

        if (axisAtt.axisY) {
            Group tg = makeArrow(1, yLen, origin, axisAtt.getAxisAppearanceY());
            bg.getChildren().add(tg);
            if (drawAxisNames) {
                if (isAxisNameShownBelowAxis) {
                    bg.getChildren().add(makeText(axisAtt.getTitleY(), AxisType.Y, true, true, false, new Point3D(-origin.getX(), 0, origin.getZ()), true));
                    bg.getChildren().add(makeText(axisAtt.getTitleY(), AxisType.Y, false, true, false, new Point3D(origin.getX(), 0, origin.getZ()), true));
                } else {
                    bg.getChildren().add(makeText(axisAtt.getTitleY(), AxisType.Y, true, true, false, new Point3D(origin.getX(), yLen + 0.75f * axisAtt.fontSize, origin.getZ()), surroundAxis));
                }
            }
        }

        if (axisAtt.axisZ) {
            Group tg = makeArrow(2, zLen, origin, axisAtt.getAxisAppearanceZ());
            bg.getChildren().add(tg);
            if (drawAxisNames) {
                bg.getChildren().add(makeText(axisAtt.getTitleZ(), AxisType.Z, false, true, true, new Point3D(origin.getX(), origin.getY(), zLen + 0.75f * axisAtt.fontSize), surroundAxis));
            }
        }

        return bg;
    }

    /**
     * The line runs along the axis through o's other two coordinates and extends 0.5 font sizes
     * past +length; without the surrounding frame it extends the same distance past -length too.
     * Example: fontSize 2 and length 5 give -6..6, or -5..6 with the frame. The cone's centre sits
     * half its height beyond the line end, and it is rotated 90° about Z for X, 180° for Y and 90°
     * about -X for Z.
     */
    protected Group makeArrow(int axis, float length, Point3D o, Material appear) {
        float offset = 0.5f * axisAtt.fontSize;
        float offsetStart = axisAtt.surroundAxis ? 0 : offset;
        double v1 = -offsetStart - length;
        double v2 = length + offset;
        Point3D p1 = new Point3D(axis == 0 ? v1 : o.getX(), axis == 1 ? v1 : o.getY(), axis == 2 ? v1 : o.getZ());
        Point3D p2 = new Point3D(axis == 0 ? v2 : o.getX(), axis == 1 ? v2 : o.getY(), axis == 2 ? v2 : o.getZ());

        double axisThickness = 0.04;
        Cylinder line = Graph.drawLine(p1, p2, appear, axisThickness);
        Cone cone = new Cone();
        cone.setRadius(0.15 * axisAtt.fontSize);
        cone.setHeight(0.25 * axisAtt.fontSize);
        cone.setMaterial(appear);
        double half = cone.getHeight() / 2;
        cone.setTranslateX(p2.getX() + (axis == 0 ? half : 0));
        cone.setTranslateY(p2.getY() + (axis == 1 ? half : 0));
        cone.setTranslateZ(p2.getZ() + (axis == 2 ? half : 0));
        cone.getTransforms().add(new Rotate(axis == 1 ? 180 : 90, 0, 0, 0, axis == 2 ? Rotate.X_AXIS.multiply(-1) : Rotate.Z_AXIS));
        return new Group(line, cone);
    }

    /**
     * (xx, yy, zz) picks each plate's plane and (cx, cy, cz) the split point. Plates are built
     * flat in X–Y and then rotated. Rotating -90° about X maps a local point (x, y, z) to (x, z,
     * -y), so local z = yy becomes world y = yy and cz is passed negated so the split lands at
     * world z = cz. Rotating 90° about Y maps (x, y, z) to (z, y, -x), so the first local axis
     * becomes world -z.
     */
    private Node makePlates(float xLen, float yLen, float zLen, float xx, float yy, float zz, float cx, float cy, float cz) {
        Group bg = new Group();
        Material material = axisAtt.getPlatesAppearance();
        if (axisAtt.plateZ) {
            final Group plate = makeTransparentPlates(xLen, yLen, cx, cy, zz, material);
            bg.getChildren().add(plate);
        }

        if (axisAtt.plateY) {
            final Group plate = makeTransparentPlates(xLen, zLen, cx, -cz, yy, material);
            plate.getTransforms().addAll(new Rotate(-90, 0, 0, 0, Rotate.X_AXIS));
            bg.getChildren().add(plate);
        }

        if (axisAtt.plateX) {
            final Group plate = makeTransparentPlates(zLen, yLen, -cz, cy, xx, material);
            plate.getTransforms().addAll(new Rotate(90, 0, 0, 0, Rotate.Y_AXIS));
            bg.getChildren().add(plate);
        }

        return bg;
    }

    /**
     * Splits the rectangle [-xLen, xLen] × [-yLen, yLen] at (x, y) into up to four quadrants. lx1
     * and ly1 are the sizes below the split, lx2 and ly2 the sizes above it. Example: xLen 5 and x
     * -3 give widths 2 and 8. At x = -5 the left width is 0 and those quadrants are skipped.
     */
    private Group makeTransparentPlates(float xLen, float yLen, float x, float y, float z, Material material) {
        final Group group = new Group();
        float lx1 = x + xLen;
        float ly1 = y + yLen;
        if (!equal(lx1, 0) && !equal(ly1, 0)) {
            group.getChildren().add(makeTransparentPlate(-xLen, -yLen, lx1, ly1, z, material));
        }

        float ly2 = yLen - y;
        if (!equal(lx1, 0) && !equal(ly2, 0)) {
            group.getChildren().add(makeTransparentPlate(-xLen, y, lx1, ly2, z, material));
        }

        float lx2 = xLen - x;
        if (!equal(lx2, 0) && !equal(ly1, 0)) {
            group.getChildren().add(makeTransparentPlate(x, -yLen, lx2, ly1, z, material));
        }

        if (!equal(lx2, 0) && !equal(ly2, 0)) {
            group.getChildren().add(makeTransparentPlate(x, y, lx2, ly2, z, material));
        }

        return group;
    }

    /**
     * Two triangles over four corners in the plane z = pos. Every vertex shares texture coordinate
     * 0. With culling off, the plate shows from both sides.
     */
    private MeshView makeTransparentPlate(float x, float y, float iLen, float jLen, float pos, Material material) {
        TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);

        mesh.getTexCoords().addAll(0, 0);
        mesh.getPoints().addAll(x, y, pos);
        mesh.getPoints().addAll(x + iLen, y, pos);
        mesh.getPoints().addAll(x + iLen, y + jLen, pos);
        mesh.getPoints().addAll(x, y + jLen, pos);
        //counter clock-wise order
        mesh.getFaces().addAll(0, 0, 1, 0, 2, 0);
        mesh.getFaces().addAll(0, 0, 2, 0, 3, 0);
        MeshView meshView = new MeshView(mesh);
        meshView.setMaterial(material);
        meshView.setCullFace(CullFace.NONE);
        return meshView;
    }

    /**
     * Synchronized together with stopBillboards on this instance, so a start and a stop of the
     * list never interleave.
     */
    private synchronized void startBillboards() {
        for (FixedBillboard billboard : billboards) {
            billboard.start();
        }
    }

    private synchronized void stopBillboards() {
        for (FixedBillboard billboard : billboards) {
            billboard.stop();
        }
    }

    /**
     * Absolute tolerance of 1e-6, used to match float grid positions against axis positions and to
     * detect zero-size plate quadrants.
     */
    protected boolean equal(float n1, float n2) {
        return Math.abs(n1 - n2) < 1e-6;
    }

    private void handleMousePressed(MouseEvent me) {
        clickX = me.getSceneX();
        clickY = me.getSceneY();
        anchorAngleX = rotateX.getAngle();
        // A horizontal drag turns rotateZ.
        anchorAngleZ = rotateZ.getAngle();
        anchorX = translate.getX();
        anchorY = translate.getY();
        CanvasPopup.hideFx();
    }

    /**
     * A release within 3 pixels of the press counts as a click. The primary button places the
     * marker and selects the matching table row; the secondary button opens the popup.
     */
    private void handleMouseReleased(MouseEvent me) {
        if (new Point2D(clickX, clickY).distance(new Point2D(me.getSceneX(), me.getSceneY())) < 3) {
            if (me.getButton() == MouseButton.PRIMARY) {
                moveTraceSphereFx(me.getPickResult(), true);
            } else if (me.getButton() == MouseButton.SECONDARY) {
                CanvasPopup.popupFx(me, false);
            }
        }
    }

    /**
     * Hovering moves the marker without touching the table.
     */
    private void handleMouseMove(MouseEvent me) {
        moveTraceSphereFx(me.getPickResult(), false);
    }

    /**
     * The secondary button pans by 1/10 scene unit per pixel: a 50 px drag right adds 5 to
     * translate X. Otherwise each pixel is one degree: a 30 px drag right adds 30 to rotateZ, and
     * a vertical drag tilts rotateX.
     */
    private void handleMouseDragged(MouseEvent me) {
        if (me.isSecondaryButtonDown()) {
            translate.setX(anchorX - (clickX - me.getSceneX()) / 10);
            translate.setY(anchorY - (clickY - me.getSceneY()) / 10);
        } else {
            rotateX.setAngle(anchorAngleX - (clickY - me.getSceneY()));
            rotateZ.setAngle(anchorAngleZ - (clickX - me.getSceneX()));

            // rotation should reset view mode.
            viewMode = ViewMode.DEFAULT;
            // DEFAULT needs the perspective camera, so this swaps it back in if a fixed view had
            // installed a parallel one.
            setProjectionPolicy();
            MainPanel.getInstance().clearViewButtonSelection();
        }
    }

    /**
     * With a parallel camera, a delta of 40 shrinks the scale by 0.004 (never below 0.001), which
     * zooms in. With a perspective camera, root moves 4 units nearer the camera, which looks along
     * +Z from its origin.
     */
    private void handleScroll(ScrollEvent se) {
        double delta = se.getDeltaY();
        if (MainPanel.getInstance().graph3D.getCamera() instanceof ParallelCamera) {
            double s = -delta / 10000;
            double min = 0.001;

            cameraParallelScale.setX(Math.max(min, cameraParallelScale.getX() + s));
            cameraParallelScale.setY(Math.max(min, cameraParallelScale.getY() + s));
        } else {
            root.setTranslateZ(root.getTranslateZ() - delta / 10);
        }
    }

    /**
     * A selected sphere uses the current graph's thickness: thickness 3 gives (3 * 2 + 1) / 100 =
     * 0.07. Any other pick uses 0.1.
     */
    public void drawTraceSphere(boolean isSphereSelected, Point3D p) {
        float radius;
        if (isSphereSelected) {
            // Use the thickness of the current selected graph
            int thickness = GraphManager.getInstance().getCurrentGraph().drawAttributes.thickness;
            radius = (thickness * 2 + 1) / 100f;
        } else {
            radius = 0.1f;
        }

        traceSphere.setRadius(radius);
        setTraceSphereVisible(true);
        traceSphere.setTranslateX(p.getX());
        traceSphere.setTranslateY(p.getY());
        traceSphere.setTranslateZ(p.getZ());
    }

    public void resetView() {
        rotAnimTimer.stop();
        setViewMode(ViewMode.DEFAULT);
    }

    public void setRotating(boolean enabled) {
        if (enabled) {
            rotAnimTimer.start();
        } else {
            rotAnimTimer.stop();
        }
    }

    /**
     * The projection policy runs first so that the camera-type check below sees the camera
     * matching the new mode. Every mode then starts from rotateX 90, rotateY 0, rotateZ 180 and
     * zero translation before its own overrides; DEFAULT ends at 120 and 225.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        setProjectionPolicy();
        if (MainPanel.getInstance().graph3D.getCamera() instanceof ParallelCamera) {
            resetCameraParallelScale();
        } else {
            zoomAllPerspective();
        }

        rotateX.setAngle(90);
        rotateY.setAngle(0);
        rotateZ.setAngle(180);
        translate.setX(0);
        translate.setY(0);
        translate.setZ(0);

        switch (viewMode) {
            case FRONT:
                rotateZ.setAngle(-90);
                break;
            case BACK:
                rotateZ.setAngle(90);
                break;
            case LEFT:
                rotateZ.setAngle(0);
                break;
            case RIGHT:
                rotateX.setAngle(90);
                rotateZ.setAngle(180);
                break;
            case TOP:
                rotateX.setAngle(180);
                break;
            case BOTTOM:
                rotateX.setAngle(0);
                break;
            default:
                rotateX.setAngle(120);
                rotateZ.setAngle(225);
        }
    }

    /**
     * Swaps the camera only when its type does not match the mode. A new perspective camera gets
     * the standard zoom here. A new parallel camera gets its scale from setViewMode, the only
     * caller that can select a fixed mode.
     */
    public void setProjectionPolicy() {
        final SubScene graph3D = MainPanel.getInstance().graph3D;
        if (viewMode == ViewMode.DEFAULT) {
            if (graph3D.getCamera() instanceof ParallelCamera) {
                graph3D.setCamera(new PerspectiveCamera(true));
                zoomAllPerspective();
            }
        } else {
            if (graph3D.getCamera() instanceof PerspectiveCamera) {
                graph3D.setCamera(new ParallelCamera());
            }
        }
    }

    /**
     * Puts root 40 units in front of the perspective camera.
     */
    private void zoomAllPerspective() {
        root.setTranslateZ(40);
    }

    /**
     * Quarter turn. Side views spin about Y, TOP and DEFAULT turn Z by -90, and BOTTOM turns Z by
     * +90.
     */
    public void rotateView() {
        switch (viewMode) {
            case FRONT:
            case BACK:
            case LEFT:
            case RIGHT:
                rotateY.setAngle(rotateY.getAngle() + 90);
                break;
            case TOP:
            case DEFAULT:
                rotateZ.setAngle(rotateZ.getAngle() - 90);
                break;
            case BOTTOM:
                rotateZ.setAngle(rotateZ.getAngle() + 90);
                break;
        }
    }

    /**
     * Requires a current equation panel. A missing pick or a hit on the SubScene background hides
     * the marker and clears the readout. A hit sphere snaps the marker to the sphere's translate
     * and uses the graph thickness radius; any other hit uses the exact intersection point. The
     * scene position is mapped to math coordinates per axis index. Exceptions are logged, not
     * thrown, so mouse handlers never fail.
     */
    private void moveTraceSphereFx(PickResult result, boolean selectTableRow) {
        if (GraphManager.getInstance().getCurrentEqPanel() == null)
            return;

        try {
            if (result == null || (result.getIntersectedNode() instanceof SubScene)) {
                setTraceSphereVisible(false);
                MainPanel.getInstance().resultTextArea.setText("");
                return;
            }

            Node node = result.getIntersectedNode();
            final Point3D p;
            if (node instanceof Sphere) {
                p = new Point3D(
                        node.getTranslateX(),
                        node.getTranslateY(),
                        node.getTranslateZ());
                drawTraceSphere(true, p);
            } else {
                p = result.getIntersectedPoint();
                drawTraceSphere(false, p);
            }
            AxisAttributes axisAttributes = getAxisAttributes();

            Number x = axisAttributes.toMathCoordinate(0, p.getX());
            Number y = axisAttributes.toMathCoordinate(1, p.getY());
            Number z = axisAttributes.toMathCoordinate(2, p.getZ());
            displayCoordinatesResult(x, y, z);
            if (selectTableRow) {
                TablePanel.getInstance().selectRowFx(x, y, z);
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Uses whichever axis is current, 2D or 3D. A null z gives a two-line readout. The text is set
     * on the FX thread.
     */
    public static void displayCoordinatesResult(Number x, Number y, Number z) {
        final AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        String coordinatesText = axisAttributes.getTitleX() + " = " + Util.roundCalResult(x)  + "\n"
                + axisAttributes.getTitleY()  + " = " + Util.roundCalResult(y);
        if (z != null) {
            coordinatesText += "\n" + axisAttributes.getTitleZ() + " = " + Util.roundCalResult(z);
        }
        final String finalCoordinatesText = coordinatesText;
        javafx.application.Platform.runLater(() -> MainPanel.getInstance().resultTextArea.setText(finalCoordinatesText));
    }

    public void setTraceSphereVisible(boolean visible) {
        traceSphere.setVisible(visible);
    }

    /**
     * Makes the shorter side of the view span 20 scene units: 800×600 gives 20/600 ≈ 0.033. The
     * translate of -w/2, -h/2 acts before the scale, so the scene origin lands in the centre of
     * the view instead of the parallel camera's top-left corner.
     */
    private void resetCameraParallelScale() {
        final Camera camera = MainPanel.getInstance().graph3D.getCamera();

        if (camera instanceof ParallelCamera) {
            double w = MainPanel.getInstance().graph3D.getWidth();
            double h = MainPanel.getInstance().graph3D.getHeight();
            double scale = 20 / Math.min(w, h);
            cameraParallelScale.setX(scale);
            cameraParallelScale.setY(scale);

            camera.getTransforms().clear();
            camera.getTransforms().addAll(cameraParallelScale, new Translate(-w / 2, -h / 2));
        }
    }

    /**
     * Runs on the FX thread. The contains checks stop repeated draws from adding the same node
     * twice to either list.
     */
    public void addAmbientScope(Node node) {
        Platform.runLater(() -> {
            if (!lightAmbient.getScope().contains(node)) {
                lightAmbient.getScope().add(node);
            }

            if (!lightDirectional.getExclusionScope().contains(node)) {
                lightDirectional.getExclusionScope().add(node);
            }
        });
    }

    public void clearAmbientScope() {
        Platform.runLater(() -> {
            lightAmbient.getScope().clear();
            lightDirectional.getExclusionScope().clear();
        });
    }

    /**
     * Sets the orientation once on the FX thread, then again on every change of rotateZ.
     */
    public void applyBillboard(Group group) {
        Platform.runLater(()  -> applyTextRotation(group));
        addAmbientScope(group);
        // Only the group of the latest draw turns: the listener for the one it replaces is removed.
        if (billboardHandler != null)
            rotateZ.removeEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, billboardHandler);
        billboardHandler = event -> applyTextRotation(group);
        rotateZ.addEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, billboardHandler);
    }

    /**
     * The inverse of rotateZ cancels the frame's spin about Z, and the -90° turn about X stands
     * the text up.
     */
    private void applyTextRotation(Group group) {
        try {
            group.getTransforms().setAll(rotateZ.createInverse(), new Rotate(-90, Rotate.X_AXIS));
        } catch (NonInvertibleTransformException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Six fixed views shown with a parallel camera, plus DEFAULT for free rotation in perspective.
     */
    public enum ViewMode {
        FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM,

        // free
        DEFAULT
    }
}
