/*
 * Turns one equation panel's expressions, or a table of numbers, into a plot: a series in the
 * shared 2D chart, or a group of JavaFX 3D nodes placed under Axis3D.instance.rootGraph. drawNow
 * first fills drawAttributes.coords with rows of nine Number cells, taken from the table, from
 * ImplicitGraph or from a sampling grid in computeCoordinates. It then converts polar rows to
 * Cartesian, finds the color range and flattens every row into float arrays of points, colors,
 * texture coordinates and inequality offsets. Those arrays become chart data, spheres, cylinders
 * or triangle meshes, with clipping, contours, wireframes and inequality volumes built from the
 * same arrays. Changes to the displayed chart and scene are queued with Platform.runLater, and
 * draw2D blocks until an AnimationTimer on the FX thread has fed the chart, so plotting must run
 * on another thread, such as the live table poller. The grid sizes xMax and yMax and the static
 * numbersCache carry state between the steps of one plot.
 */
package soltevan.grapher.math;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableIntegerArray;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

import javax.imageio.ImageIO;

import org.fxyz3d.io.OBJWriter;
import org.fxyz3d.shapes.Cone;
import org.fxyz3d.shapes.primitives.Text3DMesh;
import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.NAResultException;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.ContourDialog;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.StatisticsGC3;
import soltevan.grapher.util.TriangleTriangleIntersect;
import soltevan.grapher.util.Util3D;

/**
 * Graph builds on Function, which supplies the inherited equation and eqPanel fields used here;
 * equation holds the first expression, and equation2 and equation3 hold the second and third
 * parametric components.
 */
@SuppressWarnings(value = {"removal"})
public class Graph extends Function {

    // Every coordinate row has nine cells: 0 and 1 hold the sampled parameters of parametric
    // graphs, 2 to 4 the polar, cylindrical or spherical values, 5 to 7 the Cartesian x, y and z
    // that are drawn, and 8 a table's color value.
    public static final int MAX_TABLE_COLS = 9;
    public static final int INDEX_X = 5;
    public static final int INDEX_Y = 6;
    public static final int INDEX_Z = 7;
    public static final int INDEX_COLOR = 8;
    // Point spheres get radius (2 * thickness - 1) / SPHERE_RADIUS_DIV, so a thickness of 3 gives
    // 5 / 100 = 0.05.
    public static final float SPHERE_RADIUS_DIV = 100;

    // Cleared at the start of every drawNow, so cached numbers never outlive the math library that
    // made them within one plot. Shared by the plotting, live table and FX threads.
    private static final Map<BigDecimal, Number> numbersCache = new ConcurrentHashMap<>();

    // Returns the current math library's number for a BigDecimal, creating and storing it on a
    // miss. Lookup and store are separate steps, so two threads missing at once may each create a
    // number, and the later put is the one kept.
    @SuppressWarnings(value = "unchecked")
    public static Number getCache(BigDecimal number) {
        Number cachedNumber = numbersCache.get(number);
        if (cachedNumber != null) {
            return cachedNumber;
        }
        Number newCache = Evaluator.getInstance().getMath().createNumber(number);
        numbersCache.put(number, newCache);
        return newCache;
    }

    // Shared with the GUI; coords, labels and the type flags inside it are rewritten by the
    // constructor, drawNow, clear and convertFromImplicitToRegular.
    public final DrawAttributes drawAttributes;
    // Rebuilt by drawIntersectionLines with one entry per intersection segment, the segment's
    // first end as x, y and z.
    public ArrayList<Number[]> intersectionPoints;
    // The axis whose ranges, units and toAxisCoordinate mapping every plot uses; replaced through
    // setSheet.
    public Axis sheet;

    //Draw 2D API
    private XYChart.Series<Number, Number> series;
    // The group of 3D nodes last handed to Axis3D.instance.rootGraph; drawNow swaps it, and clear,
    // setSheet and remove take it out of the scene.
    private Group root;

    //Table
    private String equationStrBackup;
    // Non-null while the live table poller runs; the poller sets it back to null when its loop
    // ends.
    private Thread liveTableThread = null;
    // lastModified time of the live file as last read; draw sets it to 0 so the running poller
    // reads the file again on its next pass.
    private long liveTableTimeStamp = 0;

    // Second and third parametric components, stored through setEquation; isDrawable requires the
    // second for parametric graphs and the third as well in 3D.
    private MathExpression equation2;
    private MathExpression equation3;
    // Range of the coloring value found by findColorRange; both stay null when no row has a usable
    // value, and updateColor then uses the start color for every row.
    private Number colorMaxPoint;
    private Number colorMinPoint;
    // Front mesh of the last drawn 3D surface, or null when the last plot built none;
    // drawIntersectionLines and exportObj read its mesh.
    private MeshView surfaceMeshView;

    // Grid size of the last computeCoordinates call: xMax samples on the outer axis and yMax on
    // the inner one, stored outer-major so sample (i, j) is row i * yMax + j. Face building in
    // drawNow and drawInequality assume these values match coords.
    private int xMax;
    private int yMax;

    // A new graph whose attributes have no rows yet gets a zero row and a blank row, plus one
    // empty label per row for labelled tables; clear reseeds graph types the same way. Tables
    // start with an empty backup, since their panel text is a table name rather than an equation.
    public Graph(Axis sheet, EquationPanel eqPanel, DrawAttributes drawAttributes) {
        super(eqPanel);
        this.sheet = sheet;
        this.eqPanel = eqPanel;
        this.drawAttributes = drawAttributes;
        if (drawAttributes.coords == null) {
            drawAttributes.coords = new ArrayList<>();
            drawAttributes.coords.add(newRowZeros());
            drawAttributes.coords.add(newRow());
            if (drawAttributes.isTableLabel()) {
                drawAttributes.labels = new ArrayList<>();
                drawAttributes.labels.add("");
                drawAttributes.labels.add("");
            }
        }
        equationStrBackup = drawAttributes.isTable() ? "" : eqPanel.getEqText(1);
    }

    // Without a live file, plots once on the calling thread and adds the row count to
    // StatisticsGC3. With a live file and no poller running, starts one; with a poller already
    // running, zeroing the time stamp makes it reload and redraw on its next pass.
    public void draw() {
        if (drawAttributes.liveTableFile == null) {
            drawNow();
            StatisticsGC3.addPoints(drawAttributes.coords.size());
        } else if (liveTableThread == null) {
            liveTableThread = new Thread("Live Table") {
                // The file read on the last pass and the current live file, kept across passes of
                // the polling loop.
                File file = null, liveFile;

                @Override
                public void run() {
                    // Runs until drawAttributes.liveTableFile becomes null, as remove does; the
                    // field is read again on every pass, so switching to another file is noticed.
                    while ((liveFile = drawAttributes.liveTableFile) != null) {
                        // Reloads when the File object is a different one or its lastModified time
                        // differs from the stored stamp. A file that does not exist reports 0, so
                        // once draw has zeroed the stamp such a file is not read again.
                        if (file != liveFile || liveTableTimeStamp != liveFile.lastModified()) {
                            file = liveFile;
                            liveTableTimeStamp = liveFile.lastModified();
                            try {
                                // Loads the file into the table panel for this graph, refreshes
                                // the panel and plots; a CancelException from a cancelled plot is
                                // ignored, and other errors are reported without ending the loop.
                                TablePanel.getInstance().openFileFx(liveFile, Graph.this, true);
                                TablePanel.getInstance().refresh();
                                drawNow();
                            } catch (CancelException ignored) {
                            } catch (Exception e) {
                                Util.reportError(e);
                            }
                        }
                        try {
                            // Polls about twice a second; an interrupt is only logged and polling
                            // goes on.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.exception(e);
                        }
                    }
                    // Cleared on exit so that a later draw with a live file starts a fresh poller.
                    liveTableThread = null;
                }
            };
            liveTableThread.start();
        } else {
            liveTableTimeStamp = 0;
        }
    }

    /**
     * For example, convert 'y=sin(x)' string to 'sin(x)' string in Regular Graph 2D Common mode.
     */
    public String convertFromImplicitToRegular(String text, boolean updateDrawAtt) {
        // Returns the right side of an equation led by a graph variable and a relation sign, or
        // null. Quoted comment text gives null and, in auto mode, makes the graph a Function.
        // isImplicit is set true first and cleared only when updateDrawAtt is set and a leading
        // variable matches; the variable index and relation are then stored, and a non-graph type
        // is switched to a 2D or 3D graph on the current axis.
        if (MathExpression.isComment(text)) {
            if (drawAttributes.isAuto) {
                drawAttributes.setType(DrawAttributes.GraphType.Function);
            }
            return null;
        }
        text = MathExpression.removeQuotes(text);
        String[] variables = drawAttributes.getGraphVariables();
        // Signs are tried in this order and the matching index becomes the EqualType ordinal. For
        // 'y>=x^2', '=' fails because '>' follows y, '>' matches, the text after the first '>' is
        // '=x^2', and the leading '=' is dropped to give 'x^2'.
        String[] equal = new String[]{"=", ">", "<"};
        String result = null;
        drawAttributes.isImplicit = true;

        for (int i = 0; i < variables.length; i++) {
            for (int j = 0; j < equal.length; j++) {
                if (!startsWith(text, variables[i], equal[j])) {
                    continue;
                }
                if (updateDrawAtt) {
                    drawAttributes.isImplicit = false;
                    drawAttributes.equalVariableIndex = i;
                    drawAttributes.equalType = DrawAttributes.EqualType.values()[j];
                    if (!drawAttributes.isGraph()) {
                        setSheet(Axis.getCurrentAxis());
                        drawAttributes.setType(sheet instanceof Axis3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
                        drawAttributes.applyGraphDefaults();
                    }
                }
                // indexOf finds the first sign in the whole text, which is the one right after the
                // one-letter variable that startsWith accepted.
                result = text.substring(text.indexOf(equal[j]) + 1).trim();
                if (j > 0 && result.startsWith("=")) {
                    result = result.substring(1);
                }
                if (result.trim().isEmpty()) {
                    // A sign with nothing after it, as in 'y=', is reported as an error rather
                    // than treated as an empty function.
                    throw new RuntimeException("Missing right side of the " + equal[j] + " operator: " + text);
                }
                // Leaves only the loop over signs; the loop over variables goes on.
                break;
            }
        }

        // If auto regular draw mode, upgrade from function to var if needed
        if (result == null && updateDrawAtt && drawAttributes.isAuto) {
            // Reached only by text with no leading graph variable. 'a=5', a variable with a
            // numeric right side, makes the graph a Variable; other variable or function
            // definitions make it a Function. Text the parser rejects clears equation and leaves
            // the type as it was.
            int indexOfEqual = text.indexOf('=');
            if (indexOfEqual != -1) {
                try {
                    MathExpression expression = new MathExpression(text, FunctionManager.getInstance().validVariables);
                    if (expression.isVariable() && Util.isNumeric(text.substring(indexOfEqual + 1))) {
                        drawAttributes.setType(DrawAttributes.GraphType.Variable);
                    } else if (expression.isVariable() || expression.isFunction()) {
                        drawAttributes.setType(DrawAttributes.GraphType.Function);
                    }
                } catch (Exception e) {
                    equation = null;
                }
            }
        }
        return result;
    }

    // Compares after trimming and lowercasing the text, so var must be given in lower case, and
    // drops exactly one character after the match, so var is taken to be one letter. ' Y = 2x'
    // becomes 'y = 2x', then '= 2x', which starts with '='.
    public static boolean startsWith(String text, String var, String equalSign) {
        text = text.trim().toLowerCase();
        if (!text.startsWith(var)) {
            return false;
        }
        text = text.substring(1).trim();
        return text.startsWith(equalSign);
    }

    // Plots the graph from scratch on the calling thread, which must not be the FX thread because
    // draw2D waits for frames produced there. Empty graphs are cleared and undrawable ones left
    // untouched. When no rows, no complete rows or no faces result, it returns early and the
    // previous 3D group stays in the scene.
    @SuppressWarnings("unchecked")
    public void drawNow() {
        // For parametric grids: U means the point does not move when the first parameter steps, V
        // when the second steps, and both cases are drawn as lines; Both means a real surface.
        enum ParametricDrawMode {U, V, Both}

        if (isEmpty()) {
            clear();
            return;
        }
        if (!isDrawable()) {
            return;
        }
        Log.info("Plot: " + this);
        MathLib<Number> math = Evaluator.getInstance().getMath();
        numbersCache.clear();
        // Reset so intersection drawing and OBJ export find no surface unless this plot builds
        // one.
        surfaceMeshView = null;

        // Rows come from the table as typed, from ImplicitGraph within the graph's ranges for
        // implicit equations, or from the sampling grid.
        if (drawAttributes.isTable()) {
            convertTableNumbersTypes();
        } else if (drawAttributes.isImplicit) {
            if (drawAttributes.is2D()) {
                drawAttributes.coords = ImplicitGraph.plotImplicit2D(equation, drawAttributes,
                        getFrom(0).floatValue(), getTo(0).floatValue(), getFrom(1).floatValue(), getTo(1).floatValue());
            } else {
                drawAttributes.coords = ImplicitGraph.plotImplicit3D(equation, drawAttributes,
                        getFrom(0).floatValue(), getTo(0).floatValue(), getFrom(1).floatValue(), getTo(1).floatValue(), getFrom(2).floatValue(), getTo(2).floatValue());
            }
        } else {
            computeCoordinates();
        }

        if (drawAttributes.coords.isEmpty()) {
            return;
        }

        // Polar rows get their Cartesian cells 5 to 7 filled in place from cells 2 to 4.
        if (drawAttributes.isPolar()) {
            for (Number[] p : drawAttributes.coords) {
                convertToCartesian(p);
            }
        }

        // The color range has to be known before updateColor runs for the first row.
        if (!drawAttributes.isColorSingle()) {
            findColorRange();
        }

        int numOfRows;
        // A table's last row is the blank row for typing and is plotted only once x and y, and z
        // in 3D, are filled in. A 2D table of four rows whose last row has x and y set plots all
        // four.
        if (drawAttributes.isTable()) {
            Number[] lastRow = drawAttributes.coords.getLast();
            if (lastRow[INDEX_X] != null && lastRow[INDEX_Y] != null &&
                    (lastRow[INDEX_Z] != null || !drawAttributes.is3D())) {
                numOfRows = drawAttributes.coords.size();
            } else {
                numOfRows = drawAttributes.coords.size() - 1;
            }
        } else {
            numOfRows = drawAttributes.coords.size();
        }
        if (numOfRows <= 0) {
            return;
        }

        ObservableFloatArray points = FXCollections.observableFloatArray();
        ObservableFloatArray pointsInequality = FXCollections.observableFloatArray();
        ObservableFloatArray colors = FXCollections.observableFloatArray();
        ObservableFloatArray textures = FXCollections.observableFloatArray();
        Number to = getTo(drawAttributes.equalVariableIndex);
        Number from = getFrom(drawAttributes.equalVariableIndex);
        // Points per row in the inequality volume: 2 for Cartesian graphs, the row's own point and
        // one at the range limit, and 11 otherwise, because each intermediate value is converted
        // from polar form and the extra points follow the resulting curve.
        int inequalityPerPoint = drawAttributes.coordinateType == DrawAttributes.CoordinateType.Cartesian ? 2 : 11;

        for (int i = 0; i < numOfRows; i++) {
            MainPanel.getInstance().progress();

            // Cloned so that filling missing table cells with zero does not change the stored row.
            Number[] row = drawAttributes.coords.get(i).clone();
            // Tables plot missing cells as zero. A computed row with a missing value becomes
            // marker points instead, so point, color and inequality indices still line up with row
            // indices.
            if (row[INDEX_X] == null || row[INDEX_Y] == null || (row[INDEX_Z] == null && drawAttributes.is3D())) {
                if (drawAttributes.isTable()) {
                    if (row[INDEX_X] == null) {
                        row[INDEX_X] = math.zero();
                    }
                    if (row[INDEX_Y] == null) {
                        row[INDEX_Y] = math.zero();
                    }
                    if (row[INDEX_Z] == null && drawAttributes.is3D()) {
                        row[INDEX_Z] = math.zero();
                    }
                    if (row[INDEX_COLOR] == null && drawAttributes.isTableColorIndex()) {
                        row[INDEX_COLOR] = math.zero();
                    }
                } else {
                    addEmptyPoints(points, pointsInequality, inequalityPerPoint, colors, textures, i);
                    continue;
                }
            }

            // Adds two floats per row in 2D and three in 3D, so row k's point starts at float 2k
            // or 3k.
            updatePoint(points, row);
            if (!drawAttributes.isColorSingle()) {
                updateColor(colors, textures, i);
            }

            // Only the > and < relations build an inequality volume.
            if (drawAttributes.equalType == DrawAttributes.EqualType.EqualTo) {
                continue;
            }
            int calculateIndex = drawAttributes.isPolar() ? 2 : INDEX_X;
            // Step from the row's value to the far limit, which is to for MoreThan and from
            // otherwise, split into inequalityPerPoint - 1 steps. With value 2, limit 10 and 2
            // points, d is 8 and the points lie at 2 and 10; with 11 points, value 1 and limit 6,
            // d is 0.5. The index picks the solved cell, among polar cells 2 to 4 or Cartesian
            // cells 5 to 7.
            Number d = math.divide(math.subtract(drawAttributes.equalType == DrawAttributes.EqualType.MoreThan ? to : from, row[calculateIndex + drawAttributes.equalVariableIndex]), math.createNumber(inequalityPerPoint - 1));
            Number[] inequalityPoint = row.clone();
            for (int count = 0; count < inequalityPerPoint; count++) {
                if (count > 0) {
                    inequalityPoint[calculateIndex + drawAttributes.equalVariableIndex] = math.add(row[calculateIndex + drawAttributes.equalVariableIndex], math.multiply(d, math.createNumber(count)));
                }
                // Polar offsets are taken in polar cells, so every offset point is converted again
                // before it is added.
                if (drawAttributes.isPolar()) {
                    convertToCartesian(inequalityPoint);
                }
                updatePoint(pointsInequality, inequalityPoint);
            }
        }

        if (drawAttributes.is2D()) {
            draw2D(points, colors);
        } else {
            Group root = new Group();
            // Vector rows come in pairs, tail then head, six floats per vector. A cone goes at the
            // head, turned by Util3D.fromVectorToVector from (0, -1, 0) to the vector's direction,
            // and the head point is moved back by the cone height so a line drawn to it ends at
            // the cone's base. A thickness of 3 gives radius 0.1 and height 0.2, and vectors no
            // longer than 0.2 get no cone.
            if (drawAttributes.isDrawVectors()) {
                for (int i = 0; i < points.size() - 3; i += 6) {
                    Point3D p1 = new Point3D(points.get(i), points.get(i + 1), points.get(i + 2));
                    Point3D p2 = new Point3D(points.get(i + 3), points.get(i + 4), points.get(i + 5));

                    double coneSize = drawAttributes.thickness / 30.0;
                    double coneHeight = 2 * coneSize;
                    if (p1.distance(p2) > coneHeight) {
                        Cone cone = new Cone(getColor(colors, i));
                        cone.setRadius(coneSize);
                        cone.setHeight(coneHeight);
                        Point3D v = p2.subtract(p1).normalize();
                        cone.getTransforms().addAll(
                                new Translate(p2.getX(), p2.getY(), p2.getZ()),
                                Util3D.fromVectorToVector(
                                        new Point3D(0, -1, 0),
                                        v
                                ));
                        Point3D pNew = v.multiply(-coneHeight).add(p2);
                        points.set(i + 3, (float) pNew.getX());
                        points.set(i + 4, (float) pNew.getY());
                        points.set(i + 5, (float) pNew.getZ());

                        root.getChildren().add(cone);
                    }
                }
            }

            // Labels match rows: the point at float index i belongs to labels[i / 3]. A null list
            // is filled with one empty label per row, and empty labels draw nothing.
            if (drawAttributes.isTableLabel()) {
                if (drawAttributes.labels == null) {
                    int n = drawAttributes.coords.size();
                    drawAttributes.labels = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        drawAttributes.labels.add("");
                    }
                }
                for (int i = 0; i < points.size(); i = i + 3) {
                    String label = drawAttributes.labels.get(i / 3);
                    if (label.isEmpty()) {
                        continue;
                    }
                    Text3DMesh text3D = Util3D.newText3DMesh(label);
                    text3D.setTextureModeNone(getColor(colors, i));
                    text3D.setMouseTransparent(true);
                    Bounds bounds = text3D.getBoundsInLocal();
                    // Text size follows thickness: 5 gives 0.5 / 80 = 0.00625. The translate is
                    // listed after the scale, so it applies first, in the text's own units, and
                    // centers the text on the point.
                    double scale = (0.5 + (drawAttributes.thickness - 5) / 10.0) / 80.0;
                    text3D.getTransforms().addAll(
                            new Scale(scale, scale, scale),
                            new Translate(-bounds.getWidth() / 2, -bounds.getHeight() / 2));
                    // The outer group carries the position and the inner one is given to
                    // applyBillboard, keeping that transform apart from the translation.
                    Group group2 = new Group(text3D);
                    Group group1 = new Group(group2);
                    group1.getTransforms().setAll(new Translate(points.get(i), points.get(i + 1), points.get(i + 2)));
                    root.getChildren().add(group1);
                    Axis3D.instance.applyBillboard(group2);
                }
            }

            // A table surface is triangulated from its points; the arrays are replaced by
            // independent triangles, three vertices each.
            if (drawAttributes.isTable() && drawAttributes.isDrawSurface()) {
                drawSurfaceFromPoints(points, textures);
            }

            if (drawAttributes.isDrawPoints()) {
                for (int i = 0; i < points.size(); i = i + 3) {
                    Material appearance = createAppearanceForPoint(colors, i);
                    float radius = (2 * drawAttributes.thickness - 1) / SPHERE_RADIUS_DIV;
                    Sphere sphere = new Sphere(radius, 20);
                    sphere.setMaterial(appearance);
                    sphere.setTranslateX(points.get(i));
                    sphere.setTranslateY(points.get(i + 1));
                    sphere.setTranslateZ(points.get(i + 2));
                    root.getChildren().add(sphere);
                }
            } else if (drawAttributes.isTable() && (drawAttributes.isDrawLines() || drawAttributes.isDrawVectors())) {

                //Draw Table Lines
                Set<List<Point3D>> visitedLines = new HashSet<>();
                for (int i = 0; i < points.size() / 3 - 1; i += 2) {
                    drawLine(visitedLines, points, colors, root, i, i + 1);
                }
            } else {
                // Faces hold point indices only, three per triangle; texture indices are added
                // when the mesh is built.
                ObservableIntegerArray faces = FXCollections.observableIntegerArray();
                ParametricDrawMode parametricDrawMode = null;
                // Planes take each four consecutive rows as a quad split into (i, i+1, i+2) and
                // (i, i+2, i+3); rows left over after the last full group of four are ignored.
                if (drawAttributes.isDrawPlanes()) {
                    for (int i = 0; i < points.size() / 3 - 3; i += 4) {
                        faces.addAll(i, i + 1, i + 2);
                        faces.addAll(i, i + 2, i + 3);
                    }
                } else if (drawAttributes.is3D()) {
                    // Implicit and table-surface points already come three per triangle, so faces
                    // simply number them in order.
                    if (drawAttributes.isImplicit || (drawAttributes.isTable() && drawAttributes.isDrawSurface())) {
                        for (int i = 0; i < points.size() / 3; i++) {
                            faces.addAll(i);
                        }
                    } else {
                        for (int i = 0; i < xMax - 1; i++) {
                            for (int j = 0; j < yMax - 1; j++) {
                                //      1 ---- 4
                                //      | \    |
                                //      |   \  |
                                //      2 ---- 3
                                int i1 = i * yMax + j;
                                // Each grid cell becomes two triangles over its four corner rows;
                                // with yMax 3, cell (0, 0) uses rows 0, 3, 4 and 1. A cell with
                                // any missing solved value is left open.
                                int i4 = i * yMax + j + 1;
                                int i3 = (i + 1) * yMax + j + 1;
                                int i2 = (i + 1) * yMax + j;
                                int zIndex;
                                if (drawAttributes.isPolar()) {
                                    zIndex = 2 + drawAttributes.equalVariableIndex;
                                } else {
                                    zIndex = INDEX_X + drawAttributes.equalVariableIndex;
                                }
                                Number z1 = drawAttributes.coords.get(i1)[zIndex];
                                Number z2 = drawAttributes.coords.get(i2)[zIndex];
                                Number z3 = drawAttributes.coords.get(i3)[zIndex];
                                Number z4 = drawAttributes.coords.get(i4)[zIndex];
                                if (z1 == null || z2 == null || z3 == null || z4 == null) {
                                    continue;
                                }
                                // The parametric mode is decided once, from the first complete
                                // cell: equal points along the first parameter give U, along the
                                // second give V.
                                if (drawAttributes.isParametric() && parametricDrawMode == null) {
                                    Point3D p1 = getPoint(points, i1);
                                    Point3D p2 = getPoint(points, i2);
                                    Point3D p4 = getPoint(points, i4);
                                    if (p1.equals(p2)) {
                                        parametricDrawMode = ParametricDrawMode.U;
                                    } else if (p1.equals(p4)) {
                                        parametricDrawMode = ParametricDrawMode.V;
                                    } else {
                                        parametricDrawMode = ParametricDrawMode.Both;
                                    }
                                }
                                // Line modes store index pairs, and drawing later joins every
                                // consecutive pair of entries in faces.
                                if (drawAttributes.isParametric() && parametricDrawMode != ParametricDrawMode.Both) {
                                    int other = parametricDrawMode == ParametricDrawMode.U ? i2 : i4;
                                    faces.addAll(i1);
                                    faces.addAll(other);
                                } else {
                                    faces.addAll(i1);
                                    faces.addAll(i2);
                                    faces.addAll(i3);

                                    faces.addAll(i1);
                                    faces.addAll(i3);
                                    faces.addAll(i4);
                                }
                            }
                        }
                    }
                }
                if (parametricDrawMode == null) {
                    parametricDrawMode = ParametricDrawMode.Both;
                }
                // No faces means nothing to draw, and the previous group stays in the scene.
                if (faces.size() == 0) {
                    return;
                }

                // Lines are drawn between each entry of faces and the next one, across cell
                // boundaries as well.
                if (drawAttributes.isParametric() && parametricDrawMode != ParametricDrawMode.Both) {
                    //Draw lines instead of a plane
                    Set<List<Point3D>> visitedLines = new HashSet<>();
                    for (int i = 0; i < faces.size() - 1; i++) {
                        drawLine(visitedLines, points, colors, root, faces.get(i), faces.get(i + 1));
                    }
                } else {
                    // Clips against the lower and then the upper bound of x, y and z in turn; each
                    // pass rewrites faces and appends the cut triangles' vertices to points.
                    if (drawAttributes.clip) {
                        clipMesh(AxisType.X, points, textures, faces, false);
                        clipMesh(AxisType.X, points, textures, faces, true);
                        clipMesh(AxisType.Y, points, textures, faces, false);
                        clipMesh(AxisType.Y, points, textures, faces, true);
                        clipMesh(AxisType.Z, points, textures, faces, false);
                        clipMesh(AxisType.Z, points, textures, faces, true);
                    }

                    // Compacts points to those the faces use, which also drops the vertices that
                    // clipping left behind.
                    removeRedundantPoints(points, textures, faces);
                    if (drawAttributes.isColorSingle()) {
                        // With one color, every face uses the single texture coordinate (0, 0).
                        textures.setAll(0, 0);
                    }
                    TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
                    mesh.getPoints().addAll(points);
                    mesh.getTexCoords().addAll(textures);
                    for (int i = 0; i < faces.size(); i++) {
                        // After compaction point k and texture coordinate k belong together, so
                        // the point index doubles as the texture index.
                        mesh.getFaces().addAll(faces.get(i), drawAttributes.isColorSingle() ? 0 : faces.get(i));
                    }

                    surfaceMeshView = new MeshView(mesh);
                    surfaceMeshView.setMaterial(drawAttributes.createMaterial());
                    surfaceMeshView.setDrawMode(drawAttributes.isDrawLines() ? DrawMode.LINE : DrawMode.FILL);
                    root.getChildren().add(surfaceMeshView);
                    // A second mesh with every triangle wound the other way, so the back of the
                    // surface is drawn as well.
                    root.getChildren().add(drawSurfaceReversedSide(surfaceMeshView));
                    if (drawAttributes.isDrawContour()) {
                        root.getChildren().add(drawContours(points, faces));
                    }
                    // The wireframe shares the surface's mesh and only changes the draw mode and
                    // material.
                    if (drawAttributes.is3D() && drawAttributes.drawType == DrawAttributes.DrawType.Wireframe) {
                        root.getChildren().add(drawWireframe(surfaceMeshView));
                    }
                    if (drawAttributes.equalType != DrawAttributes.EqualType.EqualTo) {
                        root.getChildren().add(drawInequality(pointsInequality, drawAttributes.equalType == DrawAttributes.EqualType.MoreThan, inequalityPerPoint));
                    }
                }
            }

            // The field is swapped at once, while the scene change is queued; removing the old
            // group and adding the new one in the same runnable means no frame shows both or
            // neither.
            Group oldRoot = this.root;
            this.root = root;
            Platform.runLater(() -> {
                Axis3D.instance.rootGraph.getChildren().remove(oldRoot);
                Axis3D.instance.rootGraph.getChildren().add(root);
            });
        }
        setResultStr("Plotted.");
    }

    // Rebuilds points so each distinct position appears once and only when a face uses it,
    // renumbering faces to match; a position keeps the texture coordinate of the first face entry
    // reaching it. Faces [0, 1, 2, 2, 1, 3] with point 3 equal to point 0 become points 0, 1, 2
    // and faces [0, 1, 2, 2, 1, 0]. Positions compare exactly, as doubles made from the floats.
    private void removeRedundantPoints(ObservableFloatArray points, ObservableFloatArray textures, ObservableIntegerArray faces) {
        ObservableFloatArray newPoints = FXCollections.observableFloatArray();
        ObservableFloatArray newTexture = FXCollections.observableFloatArray();
        Map<Point3D, Integer> pointToIndex = new HashMap<>();

        for (int i = 0; i < faces.size(); i++) {
            int index = faces.get(i);

            int pointsIndex = index * 3;
            float x = points.get(pointsIndex);
            float y = points.get(pointsIndex + 1);
            float z = points.get(pointsIndex + 2);
            Point3D p = new Point3D(x, y, z);
            if (pointToIndex.get(p) == null) {
                pointToIndex.put(p, newPoints.size() / 3);

                newPoints.addAll(x, y, z);
                if (textures.size() != 0) {
                    newTexture.addAll(textures.get(index * 2), textures.get(index * 2 + 1));
                }
            }
            faces.set(i, pointToIndex.get(p));
        }
        points.setAll(newPoints);
        if (textures.size() != 0) {
            textures.setAll(newTexture);
        }
    }

    private void clipMesh(AxisType axis, ObservableFloatArray points, ObservableFloatArray textures, ObservableIntegerArray faces, boolean toClip) {
        // Keep only triangles reaching into the axis range, cut at its boundary
        float from = getAxisValue(axis, false);
        // Bounds in axis coordinates. A triangle with no vertex strictly between them is dropped,
        // even one lying exactly on a bound; any other goes to clipTriangle against the upper
        // bound when toClip is set and the lower bound otherwise.
        float to = getAxisValue(axis, true);
        ObservableIntegerArray newFaces = FXCollections.observableIntegerArray();
        for (int triangleIndex = 0; triangleIndex < faces.size(); triangleIndex += 3) {
            for (int trianglePointIndex = 0; trianglePointIndex < 3; trianglePointIndex++) {
                double z = getValue(axis, getPoint3D(triangleIndex + trianglePointIndex, points, faces));
                if (z > from && z < to) {
                    clipTriangle(axis, points, textures, faces, toClip, newFaces, toClip ? to : from, triangleIndex);
                    break;
                }
            }
        }
        // Replaces the faces; the old vertices stay in points until removeRedundantPoints.
        faces.setAll(newFaces);
    }

    // Reads a clip bound for x, y or z from the axis range, or from the graph's own range for
    // Cartesian graphs not set to use the axis. Polar and parametric graphs always use the axis,
    // since their own ranges bound the sampled variables rather than x, y or z. The value is
    // mapped by toAxisCoordinate and infinities are made finite.
    private float getAxisValue(AxisType axis, boolean to) {
        int i = axis.ordinal();
        BigDecimal axisAttValue = to ? sheet.axisAtt.to[i] : sheet.axisAtt.from[i];
        BigDecimal drawAttValue = to ? drawAttributes.getTo(i) : drawAttributes.getFrom(i);
        boolean useAxis = drawAttributes.useAxis || drawAttributes.coordinateType != DrawAttributes.CoordinateType.Cartesian || drawAttributes.isParametric();
        BigDecimal value = useAxis ? axisAttValue : drawAttValue;
        return convertInfinity(sheet.getAxisAttributes().toAxisCoordinate(i, Evaluator.getInstance().getMath().createNumber(value)).floatValue());
    }

    // Cuts one face triangle at value z on the given axis and appends what is kept as new,
    // unshared vertices. Only the first texture coordinate of each vertex is carried, because
    // every second coordinate written in this class is 0.
    private static void clipTriangle(AxisType axis, ObservableFloatArray points, ObservableFloatArray textures, ObservableIntegerArray faces, boolean toClip, ObservableIntegerArray newFaces, float z, int index) {
        List<Point3D> p = new ArrayList<>(3);
        p.add(getPoint3D(index, points, faces));
        p.add(getPoint3D(index + 1, points, faces));
        p.add(getPoint3D(index + 2, points, faces));

        boolean hasTexture = textures.size() != 0;
        List<Float> t = hasTexture ? new ArrayList<>(3) : null;
        if (hasTexture) {
            t.add(textures.get(faces.get(index) * 2));
            t.add(textures.get(faces.get(index + 1) * 2));
            t.add(textures.get(faces.get(index + 2) * 2));
        }

        ClipResult result = clip(axis, p, t, toClip, z);
        // A cut leaves three or four points, and four are split into triangles (0, 1, 2) and (0,
        // 2, 3).
        if (result != null && result.newPoints.size() >= 3) {
            addTriangle(points, textures, newFaces, result.newPoints, result.newTextures, 0, 1, 2);
            if (result.newPoints.size() > 3) {
                addTriangle(points, textures, newFaces, result.newPoints, result.newTextures, 0, 2, 3);
            }
        } else {
            //Make sure it is not pyramid
            for (Point3D point : p) {
                // With no crossing the triangle lies on one side: the lower pass keeps it only if
                // no vertex is below z, the upper pass only if every vertex is below z. The
                // comparison binds before ^.
                if (getValue(axis, point) < z ^ toClip) {
                    return;
                }
            }
            addTriangle(points, textures, newFaces, p, t, 0, 1, 2);
        }
    }

    // Polygon left after a cut, vertices in walk order, with one texture value per vertex when
    // textures are carried.
    private record ClipResult(List<Point3D> newPoints, List<Float> newTextures) {}

    // Walks the polygon's edges from the vertex deepest on the kept side, the largest value for a
    // lower bound and the smallest for an upper bound, since ^ toClip flips the >. An edge
    // crossing z adds its interpolated point; an edge that does not cross adds its end vertex if
    // kept, except the closing edge, whose end is the start vertex already added, so it adds its
    // own start instead. A vertex lying exactly on z counts as a crossing at itself. Returns null
    // when no edge crosses.
    private static ClipResult clip(AxisType axis, List<Point3D> p, List<Float> t, boolean toClip, float z) {
        //Find lowest point
        int lowestPointIndex = 0;
        int n = p.size();
        for (int i = 1; i < n; i++) {
            if (getValue(axis, p.get(i)) > getValue(axis, p.get(lowestPointIndex)) ^ toClip) {
                lowestPointIndex = i;
            }
        }

        List<Point3D> newPoints = new ArrayList<>();
        List<Float> newTextures = new ArrayList<>();

        newPoints.add(p.get(lowestPointIndex));
        if (t != null) {
            newTextures.add(t.get(lowestPointIndex));
        }

        boolean foundIntersection = false;
        int end = lowestPointIndex + n;
        for (int i = lowestPointIndex; i < end; i++) {
            int currentIndex = i % n;
            int nextIndex = (i + 1) % n;
            double zCurrent = getValue(axis, p.get(currentIndex));
            double zNext = getValue(axis, p.get(nextIndex));
            // Values 0, 2 and 4 with a lower bound of 1: the walk starts at the vertex with 4, the
            // edge to 0 crosses at delta (1 - 4) / (0 - 4) = 0.75, the edge from 0 to 2 crosses at
            // 0.5, and the closing edge adds the vertex with 2, giving a four-point polygon.
            if (Math.signum(zCurrent - z) != Math.signum(zNext - z)) {
                Point3D dir = p.get(nextIndex).subtract(p.get(currentIndex));
                double delta = (z - zCurrent) / (zNext - zCurrent);

                foundIntersection = true;
                newPoints.add(dir.multiply(delta).add(p.get(currentIndex)));

                if (t != null) {
                    float dirT = t.get(nextIndex) - t.get(currentIndex);
                    newTextures.add((float) (delta * dirT + t.get(currentIndex)));
                }
            } else {
                int endIndex = i == end - 1 ? currentIndex : nextIndex;
                boolean inRange = toClip ? getValue(axis, p.get(endIndex)) <= z : getValue(axis, p.get(endIndex)) >= z;
                if (inRange) {
                    newPoints.add(p.get(endIndex));
                    if (t != null) {
                        newTextures.add(t.get(endIndex));
                    }
                }
            }
        }
        if (foundIntersection) {
            return new ClipResult(newPoints, newTextures);
        } else {
            return null;
        }
    }

    // Reads the coordinate for an axis; anything other than X and Y reads Z.
    private static double getValue(AxisType axis, Point3D p) {
        double v;
        switch (axis) {
            case X:
                v = p.getX();
                break;
            case Y:
                v = p.getY();
                break;
            default:
                v = p.getZ();
                break;
        }
        return v;
    }

    // Appends each listed vertex as a new point and points a face index at it, with no sharing; a
    // texture pair (u, 0) is appended only when the mesh has textures, and textures1 must then
    // hold one u per vertex.
    private static void addTriangle(ObservableFloatArray points, ObservableFloatArray textures, ObservableIntegerArray faces, List<Point3D> points1, List<Float> textures1, int... ints) {
        for (int i : ints) {
            faces.addAll(points.size() / 3);
            points.addAll((float) points1.get(i).getX(), (float) points1.get(i).getY(), (float) points1.get(i).getZ());
            if (textures.size() != 0) {
                textures.addAll(textures1.get(i), 0);
            }
        }
    }

    // Point k of a flat x, y, z array.
    private static Point3D getPoint(ObservableFloatArray points, int i) {
        return new Point3D(points.get(i * 3), points.get(i * 3 + 1), points.get(i * 3 + 2));
    }

    // Stands in for a row with a missing value: marker points, its color entry when coloring, and
    // markers for every inequality point, so later rows keep their indices.
    private void addEmptyPoints(ObservableFloatArray points, ObservableFloatArray pointsInequality, int inequalityPerPoint, ObservableFloatArray colors, ObservableFloatArray textures, int i) {
        addEmptyPoints(points, 1, drawAttributes.is3D());
        if (!drawAttributes.isColorSingle()) {
            updateColor(colors, textures, i);
        }
        if (drawAttributes.equalType != DrawAttributes.EqualType.EqualTo) {
            addEmptyPoints(pointsInequality, inequalityPerPoint, drawAttributes.is3D());
        }
    }

    // Every marker coordinate is Float.MAX_VALUE, the value drawInequality tests to skip points.
    private static void addEmptyPoints(ObservableFloatArray points, int n, boolean is3D) {
        //The row contains NA. Skip it.
        //Add some garbage point so the index calculation won't be messed up.
        for (int i = 0; i < n * (is3D ? 3 : 2); i++) {
            points.addAll(Float.MAX_VALUE);
        }
    }

    // Synchronized because it waits on this graph until the animation timer, which also locks this
    // graph, calls notify after adding the last chunk. Holding the lock from entry means a timer
    // that finishes early blocks on notify until wait releases the lock, so the wake-up cannot be
    // lost.
    private synchronized void draw2D(ObservableFloatArray points, ObservableFloatArray colors) {
        Platform.runLater(() -> {
            // Queued first: removes the previous series, creates a new one and maps it to
            // drawAttributes in GraphManager before the timer starts filling it.
            ObservableList<XYChart.Series<Number, Number>> list = MainPanel.getInstance().graph2D.getData();
            if (series != null) {
                list.remove(series);
            }
            series = new XYChart.Series<>();
            GraphManager.getInstance().seriesToGraphMap.put(series, drawAttributes);
            if (!list.contains(series)) {
                list.add(series);
            }
        });

        List<XYChart.Data<Number, Number>> data = new ArrayList<>();

        // Point mode reads x, y pairs straight from the array; the i++ inside the loop takes x, so
        // the loop's own increment moves past y.
        if (drawAttributes.isDrawPoints()) {
            for (int i = 0; i < points.size(); i++) {
                float x = points.get(i++);
                float y = points.get(i);

                data.add(new XYChart.Data<>(x, y));
            }
        } else if (drawAttributes.isImplicit) {
            for (int i = 0; i < points.size(); i = i + 2) {
                float x = points.get(i);
                float y = points.get(i + 1);

                data.add(new XYChart.Data<>(x, y));
            }
        } else {
            // Curves go through computeFaces2D, which yields index pairs for the segments to keep;
            // every pair adds both of its end points to data.
            ObservableIntegerArray faces = computeFaces2D();

            for (int i = 0; i < faces.size(); i++) {
                float x = points.get(faces.get(i) * 2);
                float y = points.get(faces.get(i) * 2 + 1);

                data.add(new XYChart.Data<>(x, y));
            }
        }

        // An interrupt while waiting stops the timer and cancels the plot with CancelException.
        AnimationTimer animator = getAnimationTimer(data);
        try {
            wait();
        } catch (InterruptedException e) {
            animator.stop();
            throw new CancelException();
        }

        // Once all chunks are in, point nodes are styled with CSS colors, consuming three color
        // floats per point in chart order; in single-color mode every node gets the start color.
        Platform.runLater(() -> {
            String color = Util3D.toColorCss(drawAttributes.getColorFrom(true));
            if (drawAttributes.isDrawPoints()) {
                int i = 0;
                for (XYChart.Data<Number, Number> entry : series.getData()) {
                    if (!drawAttributes.isColorSingle()) {
                        color = Util3D.toColorCss(new Color(clamp(colors.get(i++)), clamp(colors.get(i++)), clamp(colors.get(i++)), drawAttributes.getTransparency()));
                    }
                    entry.getNode().setStyle("-fx-background-color: " + color);
                }
            }
        });
    }

    // Adds data to the series one chunk per frame: 3000 items per frame in point mode, 100000
    // otherwise. With 250000 line items the frames add 0 to 100000, 100000 to 200000 and 200000 to
    // 250000, then the timer stops and notifies the waiting draw2D. Empty data stops on the first
    // frame.
    private AnimationTimer getAnimationTimer(List<XYChart.Data<Number, Number>> data) {
        int chunkSize = drawAttributes.isDrawPoints() ? 3000 : 100000;
        // The progress total is data.size() / chunkSize frames, matching one progress step per
        // frame.
        MainPanel.getInstance().initProgressBar(true, "Plotting...", data.size() / chunkSize);
        AtomicInteger chunkIndex = new AtomicInteger(0);
        AnimationTimer animator = new AnimationTimer() {
            @Override
            public void handle(long now) {
                int startIndex = chunkIndex.getAndIncrement() * chunkSize;
                int endIndex = Math.min(startIndex + chunkSize, data.size());

                series.getData().addAll(data.subList(startIndex, endIndex));
                MainPanel.getInstance().progress();

                if (endIndex == data.size()) {
                    stop();
                    synchronized (Graph.this) {
                        Graph.this.notify();
                    }
                }
            }
        };
        // Started after draw2D's queued runnable, which creates the series the frames fill.
        Platform.runLater(animator::start);
        return animator;
    }

    // Copies the points and texture coordinates and reverses the whole face list, taken as
    // point/texture pairs. A triangle is six ints, so triangle boundaries survive the reversal and
    // each (a, b, c) becomes (c, b, a): pairs A B C D E F become F E D C B A, which are triangles
    // (F, E, D) and (C, B, A).
    private Node drawSurfaceReversedSide(MeshView frontMeshView) {
        TriangleMesh frontMesh = (TriangleMesh) frontMeshView.getMesh();

        TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        mesh.getPoints().addAll(frontMesh.getPoints());
        mesh.getTexCoords().addAll(frontMesh.getTexCoords());
        int[] faces = frontMesh.getFaces().toArray(new int[]{});

        // Swaps pair i with its mirror pair from the end; for 12 ints the pairs at 0, 2 and 4 swap
        // with those at 10, 8 and 6.
        for (int i = 0; i < faces.length / 2; i = i + 2) {
            for (int j = 0; j < 2; j++) {
                int temp = faces[i + j];
                faces[i + j] = faces[faces.length - i - 2 + j];
                faces[faces.length - i - 2 + j] = temp;
            }
        }
        mesh.getFaces().addAll(faces);
        MeshView meshView = new MeshView(mesh);
        meshView.setMaterial(frontMeshView.getMaterial());
        meshView.setDrawMode(frontMeshView.getDrawMode());
        return meshView;
    }

    // Tables are drawable whatever their equations; other graphs need equation, plus equation2
    // when parametric and equation3 for 3D parametric graphs. Empty, None and Slider graphs are
    // never drawn.
    public boolean isDrawable() {
        if (isEmpty() || drawAttributes.isNone() || drawAttributes.isSlider()) {
            return false;
        }

        boolean isInvalid = !drawAttributes.isTable() && (equation == null || (drawAttributes.isParametric() && (equation2 == null
                || (drawAttributes.is3D() && equation3 == null))));

        return !isInvalid;
    }

    // Takes the 3D group out of the scene on the FX thread and forgets it. Computed rows and
    // labels are discarded while tables keep theirs, and graph types get the same zero row and
    // blank row as a new graph.
    public void clear() {
        if (root != null) {
            Group oldRoot = root;
            root = null;
            Platform.runLater(() -> Axis3D.instance.rootGraph.getChildren().remove(oldRoot));
        }

        if (!drawAttributes.isTable()) {
            drawAttributes.coords.clear();
            drawAttributes.labels = null;
            if (drawAttributes.isGraph()) {
                drawAttributes.coords.add(newRowZeros());
                drawAttributes.coords.add(newRow());
            }
        }
    }

    // Draws level lines of the surface at chosen z values: those listed in a custom contour
    // string, each parsed by the math library and skipped with a log entry when that fails, or
    // every axis z unit from the graph's lower to upper z bound. With bounds -2 and 2 and unit 1
    // the levels are -2, -1, 0, 1 and 2. Each level is mapped to axis coordinates to match the
    // points.
    private Group drawContours(ObservableFloatArray points, ObservableIntegerArray faces) {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        Group contourGroup = new Group();
        if (drawAttributes.contoursCustom && drawAttributes.contours != null) {
            String[] contours = ContourDialog.getContoursAsList(drawAttributes.contours);
            for (String z : contours) {
                if (z.isEmpty()) {
                    continue;
                }
                try {
                    computeContourTriangles(contourGroup, points, faces, convertInfinity(sheet.getAxisAttributes().toAxisCoordinate(2, math.createNumber(z)).floatValue()));
                } catch (Exception e) {
                    Log.exception(e);
                }
            }
        } else {
            Number step = getCache(sheet.getAxisAttributes().unit[2]);
            for (Number z = getFrom(2); math.compare(z, getTo(2)) <= 0; z = math.add(z, step)) {
                computeContourTriangles(contourGroup, points, faces, convertInfinity(sheet.getAxisAttributes().toAxisCoordinate(2, z).floatValue()));
            }
        }
        Axis3D.instance.addAmbientScope(contourGroup);
        return contourGroup;
    }

    // Draws where this surface meets the surfaces of other drawable graphs, skipping point, line
    // and vector graphs. Every triangle of this mesh is tested against every triangle of the
    // other, with an axis-aligned box test before the exact triangle test, so the work grows with
    // the product of both triangle counts. Each segment found becomes a thin cylinder and its
    // first end is recorded in intersectionPoints.
    public void drawIntersectionLines() {
        if (surfaceMeshView == null) {
            return;
        }

        Group intersectionLinesShape = new Group();
        intersectionPoints = new ArrayList<>();
        for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
            Graph otherGraph = GraphManager.getInstance().get(eqPanel);
            DrawAttributes otherAttributes = otherGraph.drawAttributes;
            if (otherGraph == this ||
                    otherGraph.surfaceMeshView == null ||
                    !otherGraph.isDrawable() ||
                    otherAttributes.isDrawPoints() ||
                    otherAttributes.isDrawLines() ||
                    otherAttributes.isDrawVectors()) {
                continue;
            }

            Log.info("Plotting intersection with: " + otherGraph);
            TriangleMesh mesh = (TriangleMesh) surfaceMeshView.getMesh();
            // Faces hold six ints per triangle, a point and a texture index for each corner, so
            // the step is getFaceElementSize and the progress total is the triangle count.
            int n = mesh.getFaces().size();
            int step = mesh.getFaceElementSize();
            MainPanel.getInstance().initProgressBar(true, "Plotting intersection...", n / step);
            for (int i = 0; i < n; i = i + step) {
                MainPanel.getInstance().progress();

                Point3D[] triangle1 = getTrianglePoints(mesh, i);
                Bounds bounds = createTriangleBounds(triangle1);

                TriangleMesh otherMesh = (TriangleMesh) otherGraph.surfaceMeshView.getMesh();
                for (int j = 0; j < otherMesh.getFaces().size(); j = j + otherMesh.getFaceElementSize()) {
                    BigMath.checkThread();
                    Point3D[] triangle2 = getTrianglePoints(otherMesh, j);
                    Bounds otherBounds = createTriangleBounds(triangle2);
                    if (bounds.intersects(otherBounds)) {
                        Point3D[] intersectionLine = TriangleTriangleIntersect.findTriTriIntersectionLine(triangle1, triangle2);
                        // Only results that carry a second point are drawn and recorded.
                        if (intersectionLine[1] != null) {
                            Point3D p1 = intersectionLine[0];
                            Point3D p2 = intersectionLine[1];
                            intersectionLinesShape.getChildren().add(drawLine(p1, p2, this.drawAttributes.getContourAppearance(), this.drawAttributes.thickness / 100.0));
                            intersectionPoints.add(new Number[]{p1.getX(), p1.getY(), p1.getZ()});
                        }
                    }
                }
            }
        }
        Axis3D.instance.addAmbientScope(intersectionLinesShape);
        // Added to the current group on the FX thread, so the lines disappear when the next plot
        // replaces that group.
        Platform.runLater(() -> root.getChildren().add(intersectionLinesShape));
    }

    // Face ints alternate point and texture indices, so the corners' point indices sit at offsets
    // 0, 2 and 4; each is multiplied by the point element size, 3, to reach its x.
    private static Point3D[] getTrianglePoints(TriangleMesh mesh, int faceIndex) {
        ObservableFloatArray points = mesh.getPoints();
        Point3D[] triangle1 = new Point3D[3];
        int index = mesh.getFaces().get(faceIndex) * mesh.getPointElementSize();
        triangle1[0] = new Point3D(points.get(index++), points.get(index++), points.get(index));
        index = mesh.getFaces().get(faceIndex + 2) * mesh.getPointElementSize();
        triangle1[1] = new Point3D(points.get(index++), points.get(index++), points.get(index));
        index = mesh.getFaces().get(faceIndex + 4) * mesh.getPointElementSize();
        triangle1[2] = new Point3D(points.get(index++), points.get(index++), points.get(index));
        return triangle1;
    }

    // Axis-aligned box around three points; else-if is enough because a value cannot be below the
    // minimum and above the maximum at once.
    private BoundingBox createTriangleBounds(Point3D[] triangle) {
        double maxX = triangle[0].getX();
        double minX = maxX;
        double maxY = triangle[0].getY();
        double minY = maxY;
        double maxZ = triangle[0].getZ();
        double minZ = maxZ;

        for (int index = 1; index < 3; index++) {
            if (triangle[index].getX() < minX) {
                minX = triangle[index].getX();
            } else if (triangle[index].getX() > maxX) {
                maxX = triangle[index].getX();
            }
            if (triangle[index].getY() < minY) {
                minY = triangle[index].getY();
            } else if (triangle[index].getY() > maxY) {
                maxY = triangle[index].getY();
            }
            if (triangle[index].getZ() < minZ) {
                minZ = triangle[index].getZ();
            } else if (triangle[index].getZ() > maxZ) {
                maxZ = triangle[index].getZ();
            }
        }

        return new BoundingBox(minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ);
    }

    // Draws the segment between rows f1 and f2 of the flat points array as a cylinder colored from
    // f1. Pairs are remembered in order, so A to B and B to A are both drawn. With clipping, a
    // segment with neither end strictly inside one axis' range is hidden; otherwise both ends are
    // pulled onto that axis' bounds, and each later axis works on the already shortened segment.
    private void drawLine(Set<List<Point3D>> visitedLines, ObservableFloatArray points, ObservableFloatArray colors, Group root, int f1, int f2) {
        // Draw 3D line between two face points
        int i1 = f1 * 3;
        int i2 = f2 * 3;
        List<Point3D> line = new ArrayList<>();
        line.add(new Point3D(points.get(i1), points.get(i1 + 1), points.get(i1 + 2)));
        line.add(new Point3D(points.get(i2), points.get(i2 + 1), points.get(i2 + 2)));
        if (visitedLines.contains(line)) {
            return; // Prevent drawing duplicate lines in parametric mode
        } else {
            visitedLines.add(line);
        }

        if (line.get(0).equals(line.get(1))) {
            return;// Math.acos(v.normalize().dotProduct(yAxis)) is NaN
        }

        boolean visible = true;
        if (drawAttributes.clip) {
            // Clip with axis values
            for (AxisType axis : AxisType.values()) {
                float from = getAxisValue(axis, false);
                float to = getAxisValue(axis, true);
                double v1 = getValue(axis, line.get(0));
                double v2 = getValue(axis, line.get(1));
                if ((v1 > from && v1 < to) || (v2 > from && v2 < to)) {
                    clipLine(axis, line, false, from);
                    clipLine(axis, line, true, to);
                } else {
                    visible = false;
                }
            }
        }

        if (visible) {
            // colors also holds three floats per row, so the float index of f1's point is the
            // index of its color too.
            Material material = createAppearanceForPoint(colors, i1);
            root.getChildren().add(drawLine(line.get(0), line.get(1), material, drawAttributes.thickness / 100.0));
        }
    }

    // Runs clip on the two-point polygon; when the segment crosses v the result starts with the
    // kept end followed by the crossing, and both replace the segment's ends. Ends (0, 0, 0) and
    // (4, 0, 0) cut at an upper x bound of 3 become (0, 0, 0) and (3, 0, 0). With no crossing the
    // segment is left as it is.
    private void clipLine(AxisType axis, List<Point3D> line, boolean toClip, float v) {
        ClipResult result = clip(axis, line, null, toClip, v);
        if (result != null) {
            line.set(0, result.newPoints.get(0));
            line.set(1, result.newPoints.get(1));
        }
    }

    // A JavaFX cylinder stands along the y axis centered on its origin, so it is sized to the
    // segment's length, turned from y onto the segment around their cross product and moved to the
    // midpoint; the translate is listed first, so the rotation applies before it. From (0, 0, 0)
    // to (1, 0, 0): height 1, midpoint (0.5, 0, 0), axis (0, 0, 1), angle 90 degrees, rotation
    // -90.
    public static Cylinder drawLine(Point3D origin, Point3D target, Material material, double thickness) {
        Point3D yAxis = new Point3D(0, 1, 0);
        Point3D diff = target.subtract(origin);
        double height = diff.magnitude();

        Point3D mid = target.midpoint(origin);
        Translate moveToMidpoint = new Translate(mid.getX(), mid.getY(), mid.getZ());

        Point3D axisOfRotation = diff.crossProduct(yAxis);
        double angle = Math.acos(diff.normalize().dotProduct(yAxis));
        Rotate rotateAroundCenter = new Rotate(-Math.toDegrees(angle), axisOfRotation);

        Cylinder cylinder = new Cylinder(thickness, height);
        cylinder.getTransforms().addAll(moveToMidpoint, rotateAroundCenter);
        cylinder.setMaterial(material);
        return cylinder;
    }

    private Material createAppearanceForPoint(ObservableFloatArray colors, int i) {
        return Util3D.createMaterial(drawAttributes.getShininess(), getColor(colors, i));
    }

    // Color of the point whose float index is i: the start color in single-color mode, otherwise
    // its three color floats clamped into [0, 1] with the graph's transparency.
    private Color getColor(ObservableFloatArray colors, int i) {
        return drawAttributes.isColorSingle() ? drawAttributes.getColorFrom() : new Color(clamp(colors.get(i)), clamp(colors.get(i + 1)), clamp(colors.get(i + 2)), drawAttributes.getTransparency());
    }

    // Color values can leave [0, 1] when a row's value lies outside a clipped color range, and
    // JavaFX Color rejects components outside that range.
    private double clamp(float c) {
        return Math.max(0, Math.min(1, c));
    }

    // Builds the inequality volume, where grid row k owns inequalityPerPoint consecutive vertices
    // from its own value out to the limit. A wall is drawn toward the next point in j when i is on
    // the grid border or exactly one of the two points beside each end across i is missing, and
    // toward the next point in i likewise across j. The last vertices of four neighboring rows
    // form the cap at the limit.
    private MeshView drawInequality(ObservableFloatArray points, boolean moreThan, int inequalityPerPoint) {
        // == binds before ^, so reverse is (spherical == moreThan) xor (solved index is 1). A
        // Cartesian MoreThan graph solved for z gives (false == true) xor false, which is false.
        boolean reverse = (drawAttributes.coordinateType == DrawAttributes.CoordinateType.Spherical) == moreThan ^ drawAttributes.equalVariableIndex == 1;
        ObservableIntegerArray faces = FXCollections.observableIntegerArray();
        for (int i = 0; i < xMax; i++) {
            for (int j = 0; j < yMax; j++) {
                int current = (i * yMax + j) * inequalityPerPoint;
                int p1 = (i * yMax + j - 1) * inequalityPerPoint;       // 4 -- 5 -- 6
                int p2 = ((i + 1) * yMax + j - 1) * inequalityPerPoint; // |         |
                int p3 = ((i + 1) * yMax + j) * inequalityPerPoint;     // 3    .    7
                int p4 = ((i + 1) * yMax + j + 1) * inequalityPerPoint; // |         |
                int p5 = (i * yMax + j + 1) * inequalityPerPoint;       // 2 -- 1 -- 8
                int p6 = ((i - 1) * yMax + j + 1) * inequalityPerPoint;
                int p7 = ((i - 1) * yMax + j) * inequalityPerPoint;
                float NA = Float.MAX_VALUE;
                // Index k * 3 is the x of vertex k, and Float.MAX_VALUE there marks a row with a
                // missing value.
                if (points.get(current * 3) == NA) {
                    continue;
                }

                // Border rows and columns get walls outright. The || stops before any neighbor
                // outside the grid is read, such as p7 and p6 with negative indices when i is 0.
                boolean xBlank = j == 0 || j == yMax - 1;
                boolean yBlank = i == 0 || i == xMax - 1;

                if (j < yMax - 1 && points.get(p5 * 3) != NA && (yBlank || ((points.get(p7 * 3) == NA) ^ (points.get(p3 * 3) == NA)) && ((points.get(p6 * 3) == NA) ^ (points.get(p4 * 3) == NA)))) {
                    drawAreaAt(faces, inequalityPerPoint, current, p5, (i == 0 || points.get(p7 * 3) == NA) ^ !reverse);
                }
                if (i < xMax - 1 && points.get(p3 * 3) != NA && (xBlank || ((points.get(p1 * 3) == NA) ^ (points.get(p5 * 3) == NA)) && ((points.get(p2 * 3) == NA) ^ (points.get(p4 * 3) == NA)))) {
                    drawAreaAt(faces, inequalityPerPoint, current, p3, (j == 0 || points.get(p1 * 3) != NA) ^ !reverse);
                }
                // The cap joins the last vertex of this row and of its +i, +i+j and +j neighbors
                // when all four exist.
                if (i < xMax - 1 && j < yMax - 1 && points.get(p3 * 3) != NA && points.get(p4 * 3) != NA && points.get(p5 * 3) != NA) {
                    int i1 = current + inequalityPerPoint - 1;
                    int i2 = p3 + inequalityPerPoint - 1;
                    int i3 = p4 + inequalityPerPoint - 1;
                    int i4 = p5 + inequalityPerPoint - 1;
                    addQuad(faces, reverse, i1, i2, i3, i4);
                }
            }
        }
        TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        mesh.getPoints().addAll(points);
        // One texture coordinate serves every face, and every triangle gets smoothing group 0.
        mesh.getTexCoords().addAll(0, 0);

        for (int i = 0; i < faces.size(); i++) {
            mesh.getFaces().addAll(faces.get(i), 0);
        }
        for (int i = 0; i < faces.size() / 3; i++) {
            mesh.getFaceSmoothingGroups().addAll(0);
        }

        MeshView meshView = new MeshView(mesh);
        meshView.setMaterial(drawAttributes.createMaterialInequality());
        return meshView;
    }

    //Get limit value of a equation
    private Number getFrom(int i) {
        // Lower bound for variable or axis i: the graph's own value, or the axis value when the
        // graph sets none, as a cached number of the current library.
        BigDecimal v = drawAttributes.getFrom(i);
        if (v == null) {
            return getCache(sheet.getAxisAttributes().from[i]);
        }
        return getCache(v);
    }

    //Get limit value of a equation
    private Number getTo(int i) {
        // Upper bound, chosen the same way as in getFrom.
        BigDecimal v = drawAttributes.getTo(i);
        if (v == null) {
            return getCache(sheet.getAxisAttributes().to[i]);
        }
        return getCache(v);
    }

    // Stores a copy because computeCoordinates reuses one array for every sample.
    private void addPoint(Number[] p) {
        Number[] point = newRow();
        System.arraycopy(p, 0, point, 0, point.length);
        drawAttributes.coords.add(point);
    }

    // Fills cells 5 to 7 from cell 2, theta, and cells 3 and 4 using double math whatever the
    // number library. 2D polar: x = r cos theta and y = r sin theta with r in cell 3, so theta
    // pi/2 and r 2 give (0, 2, 0). Cylindrical: cell 4 is the radius and cell 3 becomes z.
    // Spherical: cell 3 is the angle from the z axis and cell 4 the radius, so theta 0, phi pi/2
    // and r 1 give about (1, 0, 0). Missing inputs leave the row unchanged.
    public void convertToCartesian(Number[] p) {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        int polarIndex = 2;
        if (p[polarIndex] == null || p[polarIndex + 1] == null) {
            return;
        }
        double x1 = p[polarIndex].doubleValue(); //theta
        double y1 = p[polarIndex + 1].doubleValue(); //r or phi
        if (drawAttributes.type == DrawAttributes.GraphType.Graph2D) {
            Number x = math.createNumber(y1 * Math.cos(x1));
            Number y = math.createNumber(y1 * Math.sin(x1));
            p[INDEX_X] = x;
            p[INDEX_Y] = y;
            p[INDEX_Z] = math.zero();
        } else {
            if (p[polarIndex + 2] == null) {
                return;
            }
            double z1 = p[polarIndex + 2].doubleValue();
            if (drawAttributes.isCylindrical()) {
                Number x = math.createNumber(z1 * Math.cos(x1));
                Number y = math.createNumber(z1 * Math.sin(x1));
                p[INDEX_X] = x;
                p[INDEX_Y] = y;
                p[INDEX_Z] = p[polarIndex + 1];
            } else {
                Number x = math.createNumber(z1 * Math.sin(y1) * Math.cos(x1));
                Number y = math.createNumber(z1 * Math.sin(y1) * Math.sin(x1));
                Number z = math.createNumber(z1 * Math.cos(y1));
                p[INDEX_X] = x;
                p[INDEX_Y] = y;
                p[INDEX_Z] = z;
            }
        }
    }

    // Links each pair of consecutive rows whose solved values are present, except a pair spanning
    // the whole visible range. With a y range of -10 to 10, rows at 1000 and -1000 compare
    // differently with both -10 and 10, so that segment, like the jump of tan at an asymptote, is
    // skipped.
    private ObservableIntegerArray computeFaces2D() {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        ObservableIntegerArray faces = FXCollections.observableIntegerArray();
        int eqEqual = drawAttributes.equalVariableIndex;
        int calculatedIndex = INDEX_X + eqEqual;
        if (drawAttributes.isPolar()) {
            calculatedIndex = 2 + eqEqual;
        }
        boolean parametric = drawAttributes.isParametric();
        Number fromY;
        Number toY;
        Number fromX;
        Number toX;
        if (parametric) {
            // Parametric ranges take, at each end, the smaller of the graph's and the axis' value,
            // or the axis value alone when the graph sets none, and the same spanning test is also
            // applied to the cell just before the solved one.
            fromY = math.createNumber(drawAttributes.getFrom(eqEqual) == null ? sheet.getAxisAttributes().from[eqEqual] : drawAttributes.getFrom(eqEqual).min(sheet.getAxisAttributes().from[eqEqual]));
            toY = math.createNumber(drawAttributes.getTo(eqEqual) == null ? sheet.getAxisAttributes().to[eqEqual] : drawAttributes.getTo(eqEqual).min(sheet.getAxisAttributes().to[eqEqual]));
            fromX = math.createNumber(drawAttributes.getFrom(0) == null ? sheet.getAxisAttributes().from[0] : drawAttributes.getFrom(0).min(sheet.getAxisAttributes().from[0]));
            toX = math.createNumber(drawAttributes.getTo(0) == null ? sheet.getAxisAttributes().to[0] : drawAttributes.getTo(0).min(sheet.getAxisAttributes().to[0]));
        } else {
            fromY = getFrom(eqEqual);
            toY = getTo(eqEqual);
            fromX = null;
            toX = null;
        }
        for (int i = 0; i < drawAttributes.coords.size() - 1; i++) {
            Number p1 = drawAttributes.coords.get(i)[calculatedIndex];
            Number p2 = drawAttributes.coords.get(i + 1)[calculatedIndex];
            if (p1 == null || p2 == null) {
                continue;
            }
            if (math.compare(p1, fromY) != math.compare(p2, fromY) && math.compare(p1, toY) != math.compare(p2, toY)) {
                continue; // Only exists within range
            }
            if (parametric) {
                Number p1x = drawAttributes.coords.get(i)[calculatedIndex - 1];
                Number p2x = drawAttributes.coords.get(i + 1)[calculatedIndex - 1];
                if (math.compare(p1x, fromX) != math.compare(p2x, fromX) && math.compare(p1x, toX) != math.compare(p2x, toX)) {
                    continue;
                }
            }
            faces.addAll(i, i + 1);
        }
        return faces;
    }

    // Wall strip between the vertex columns of two rows, one quad per consecutive pair of
    // inequality vertices, so 11 vertices give 10 quads.
    private void drawAreaAt(ObservableIntegerArray faces, int inequalityPerPoint, int current, int p, boolean reverse) {
        for (int w = 0; w < inequalityPerPoint - 1; w++) {
            int i1 = current + w;
            int i2 = current + 1 + w;
            int i3 = p + 1 + w;
            int i4 = p + w;
            addQuad(faces, reverse, i1, i2, i3, i4);
        }
    }

    // Splits quad 1-2-3-4 into (1, 2, 3) and (1, 3, 4), or with reverse set into (4, 3, 2) and (4,
    // 2, 1), the same triangles wound the other way.
    private void addQuad(ObservableIntegerArray faces, boolean reverse, int i1, int i2, int i3, int i4) {
        if (reverse) {
            faces.addAll(i4);
            faces.addAll(i3);
            faces.addAll(i2);

            faces.addAll(i4);
            faces.addAll(i2);
            faces.addAll(i1);
        } else {
            faces.addAll(i1);
            faces.addAll(i2);
            faces.addAll(i3);

            faces.addAll(i1);
            faces.addAll(i3);
            faces.addAll(i4);
        }
    }

    // Builds a surface through scattered table points with Poly2Tri's Delaunay triangulation,
    // which works in x and y. The points go in as Steiner points inside a rectangle one unit wider
    // on each side than their x, y box, and triangles touching the rectangle's corners are
    // dropped. The arrays are replaced by three vertices per kept triangle, each vertex's texture
    // found through the point object it was created from; in single-color mode textures end up
    // empty.
    private void drawSurfaceFromPoints(ObservableFloatArray points, ObservableFloatArray textures) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        Map<TriangulationPoint, float[]> pointToTextureMap = new HashMap<>();
        List<TriangulationPoint> steinerPoints = new ArrayList<>();

        for (int i = 0; i < points.size() / 3; i++) {
            float x = points.get(i * 3);
            float y = points.get(i * 3 + 1);
            float z = points.get(i * 3 + 2);
            PolygonPoint polygonPoint = new PolygonPoint(x, y, z);
            steinerPoints.add(polygonPoint);
            if (!drawAttributes.isColorSingle()) {
                pointToTextureMap.put(polygonPoint, new float[]{textures.get(i * 2), textures.get(i * 2 + 1)});
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        // The margin keeps every data point strictly inside the outer rectangle.
        float margin = 1;
        List<PolygonPoint> polygonPoints = new ArrayList<>();
        polygonPoints.add(new PolygonPoint(minX - margin, minY - margin, minZ));
        polygonPoints.add(new PolygonPoint(maxX + margin, minY - margin, minZ));
        polygonPoints.add(new PolygonPoint(maxX + margin, maxY + margin, minZ));
        polygonPoints.add(new PolygonPoint(minX - margin, maxY + margin, minZ));
        Polygon polygon = new Polygon(polygonPoints);
        polygon.addSteinerPoints(steinerPoints);
        Poly2Tri.triangulate(polygon);

        ObservableFloatArray newPoints = FXCollections.observableFloatArray();
        ObservableFloatArray newTextures = FXCollections.observableFloatArray();
        for (DelaunayTriangle triangle : polygon.getTriangles()) {
            if (isInside(triangle, minX, minY, maxX, maxY)) {
                for (int triangleIndex = 0; triangleIndex < 3; triangleIndex++) {
                    TriangulationPoint tp = triangle.points[triangleIndex];
                    newPoints.addAll(tp.getXf(), tp.getYf(), tp.getZf());
                    if (!drawAttributes.isColorSingle()) {
                        float[] texture = pointToTextureMap.get(tp);
                        newTextures.addAll(texture[0], texture[1]);
                    }
                }
            }
        }
        points.setAll(newPoints);
        textures.setAll(newTextures);
    }

    // True only when all three corners lie within the data's x, y box, which the outer rectangle's
    // corners never do.
    private boolean isInside(DelaunayTriangle triangle, float minX, float minY, float maxX, float maxY) {
        for (TriangulationPoint tp : triangle.points) {
            if (tp.getX() < minX || tp.getX() > maxX || tp.getY() < minY || tp.getY() > maxY) {
                return false;
            }
        }
        return true;
    }

    // When the sampled row holds a cell of another class, rebuilds every row with the current
    // library's numbers, parsing each cell's toString. A new list replaces coords, and the visible
    // table is refreshed only when this graph is the current one.
    public void convertTableNumbersTypes() {
        if (drawAttributes.coords.isEmpty()) {
            return;
        }
        MathLib<Number> math = Evaluator.getInstance().getMath();

        Class<? extends Number> targetClass = math.zero().getClass();

        boolean convert = false;
        // Only the middle row is sampled to decide whether the number type differs from the
        // current library; the last row, in a table the blank one being edited, is left out.
        Number[] rowMid = drawAttributes.coords.get((drawAttributes.coords.size() - 1) / 2);
        for (Number cell : rowMid) {
            if (cell != null && cell.getClass() != targetClass) {
                convert = true;
                break;
            }
        }
        if (convert) {
            ArrayList<Number[]> newCoordinates = new ArrayList<>(drawAttributes.coords.size());
            for (Number[] row : drawAttributes.coords) {
                Number[] newRow = new Number[row.length];
                newCoordinates.add(newRow);
                for (int i = 0; i < row.length; i++) {
                    if (row[i] != null) {
                        newRow[i] = math.createNumber(row[i].toString());
                    }
                }
            }
            drawAttributes.coords = newCoordinates;
            if (GraphManager.getInstance().getCurrentGraph() == this) {
                MainPanel.getInstance().updateTable();
            }
        }
    }

    // Min and max of the coloring cell over all rows: cell 8 for a table color column, otherwise
    // the x, y or z cell picked by colorDirection, skipping null and NaN. With clipping the range
    // is narrowed to the axis range, or the graph's range for Cartesian graphs; values 0 to 20
    // clipped to -5 to 10 give 0 to 10, and with no values the bounds themselves are used.
    private void findColorRange() {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        colorMinPoint = null;
        colorMaxPoint = null;
        int colorAxis = drawAttributes.colorDirection.ordinal();
        for (Number[] p : drawAttributes.coords) {
            int i = INDEX_X + (drawAttributes.isTableColorIndex() ? 3 : colorAxis);
            Number value = p[i];
            if (value == null || Double.isNaN(value.doubleValue())) {
                continue;
            }
            if (colorMaxPoint == null || math.compare(value, colorMaxPoint) > 0) {
                colorMaxPoint = value;
            }
            if (colorMinPoint == null || math.compare(value, colorMinPoint) < 0) {
                colorMinPoint = value;
            }
        }
        if (drawAttributes.clip && !drawAttributes.isTableColorIndex()) {
            Number from;
            Number to;
            if (drawAttributes.isPolar() || drawAttributes.isParametric()) {
                from = getCache(sheet.getAxisAttributes().from[colorAxis]);
                to = getCache(sheet.getAxisAttributes().to[colorAxis]);
            } else {
                from = getFrom(colorAxis);
                to = getTo(colorAxis);
            }
            colorMinPoint = colorMinPoint == null ? from : math.max(colorMinPoint, from);
            colorMaxPoint = colorMaxPoint == null ? to : math.min(colorMaxPoint, to);
        }
    }

    // Shares the surface's mesh object, so no vertex data is copied.
    private MeshView drawWireframe(MeshView surfaceMeshView) {
        MeshView meshView = new MeshView(surfaceMeshView.getMesh());
        meshView.setDrawMode(DrawMode.LINE);
        meshView.setMaterial(drawAttributes.getWireframeAppearance());
        return meshView;
    }

    // Samples the equation on a grid over the two variables other than the solved one: solving for
    // 0 uses 1 and 2, for 1 uses 0 and 2, for 2 uses 0 and 1. The step is the axis unit divided by
    // the resolution and the count 1 + ceil(range / step), so -5 to 5 with unit 1 and resolution 4
    // gives step 0.25 and 41 samples. In 2D only the outer loop advances, so coords holds xMax
    // rows.
    private void computeCoordinates() {
        drawAttributes.coords.clear();
        boolean is3D = drawAttributes.is3D();
        String[] variables = drawAttributes.getParamVariables();
        int eqEqual = drawAttributes.equalVariableIndex;
        int ii = eqEqual == 0 ? 1 : 0;
        int jj = eqEqual == 2 ? 1 : 2;
        @SuppressWarnings("unchecked") Evaluator<Number> evaluator = (Evaluator<Number>) Evaluator.getInstance();
        MathLib<Number> math = evaluator.getMath();
        Number res = math.createNumber(drawAttributes.resolution);
        Number stepX = math.divide(math.createNumber(sheet.getAxisAttributes().unit[ii]), res);
        Number stepY = math.divide(math.createNumber(sheet.getAxisAttributes().unit[jj]), res);
        Number fromX = getFrom(ii);
        Number toX = getTo(ii);
        Number fromY = getFrom(jj);
        Number toY = getTo(jj);

        xMax = 1 + (int) Math.ceil(math.divide(math.subtract(toX, fromX), stepX).doubleValue());
        yMax = 1 + (int) Math.ceil(math.divide(math.subtract(toY, fromY), stepY).doubleValue());
        Number[] p = new Number[MAX_TABLE_COLS];

        int iAxis = ii;
        int jAxis = jj;

        boolean isPolar = drawAttributes.isPolar();
        // From here ii and jj are the cells the inputs go into, while iAxis and jAxis still index
        // the variable names: cells 0 and 1 for parametric graphs, from 2 for polar and from 5 for
        // Cartesian.
        int calculateIndex = isPolar ? 2 : INDEX_X;
        if (drawAttributes.isParametric()) {
            ii = 0;
            jj = 1;
        } else if (isPolar) {
            ii += 2;
            jj += 2;
        } else {
            ii += INDEX_X;
            jj += INDEX_X;
        }
        // The total counts each sample twice, once here and once in drawNow's row loop.
        MainPanel.getInstance().initProgressBar(true, "Plotting...", 2 * xMax * yMax);

        // Only when getMathLibrary returns 1 are results cast to double and non-finite ones
        // removed.
        boolean isDoubleMathLibrary = Config.getInstance().getMathLibrary() == 1;

        p[ii] = fromX;
        for (int i = 0; i < xMax; i++) {
            p[jj] = fromY;
            for (int j = 0; j < yMax; j++) {
                MainPanel.getInstance().progress();
                evaluator.getVarTable().put(variables[iAxis], p[ii]);
                if (is3D) {
                    evaluator.getVarTable().put(variables[jAxis], p[jj]);
                }
                try {
                    if (drawAttributes.isParametric()) {
                        p[calculateIndex] = evaluator.evaluate(equation, false);
                        p[calculateIndex + 1] = evaluator.evaluate(equation2, false);
                        if (is3D) {
                            p[calculateIndex + 2] = evaluator.evaluate(equation3, false);
                        }
                    } else {
                        p[calculateIndex + eqEqual] = evaluator.evaluate(equation, false);
                    }
                    if (isDoubleMathLibrary && !Double.isFinite((double) p[calculateIndex + eqEqual])) {
                        p[calculateIndex + eqEqual] = null; //Remove NaN and Infinite value
                    }
                } catch (NAResultException | ArithmeticException | NumberFormatException e) {
                    p[calculateIndex + eqEqual] = null;
                }
                addPoint(p);
                if (!is3D) {
                    break;
                }
                // Each value is computed as the start plus (j + 1) steps and clamped to the upper
                // bound, so the last sample lands exactly on it: -5 to 5.1 with step 0.25 gives 42
                // samples, the last at min(5.25, 5.1) = 5.1.
                p[jj] = math.min(math.add(fromY, math.multiply(math.createNumber(j + 1), stepY)), toY);
            }
            p[ii] = math.min(math.add(fromX, math.multiply(math.createNumber(i + 1), stepX)), toX);
        }
    }

    // 2D points are stored as raw values; 3D points are mapped to axis coordinates one axis at a
    // time, with infinities made finite.
    private void updatePoint(ObservableFloatArray points, Number[] row) {
        Number x = row[INDEX_X];
        Number y = row[INDEX_Y];
        if (drawAttributes.is2D()) {
            points.addAll(x.floatValue(), y.floatValue());
        } else {
            points.addAll(convertInfinity(sheet.getAxisAttributes().toAxisCoordinate(0, x).floatValue()));
            points.addAll(convertInfinity(sheet.getAxisAttributes().toAxisCoordinate(1, y).floatValue()));
            points.addAll(convertInfinity(sheet.getAxisAttributes().toAxisCoordinate(2, row[INDEX_Z]).floatValue()));
        }
    }

    // Replaces an infinity with the largest finite float of the same sign; NaN passes through
    // unchanged.
    public float convertInfinity(float value) {
        if (value == Float.POSITIVE_INFINITY) {
            return Float.MAX_VALUE;
        } else if (value == Float.NEGATIVE_INFINITY) {
            return -Float.MAX_VALUE;
        }
        return value;
    }

    // Appends three color floats and one texture pair for row index, keeping both arrays parallel
    // to the points. Double coloring mixes start and end colors linearly and maps the scale into u
    // from 0.4 to 0.6: range 0 to 10 and value 5 give scale 0.5 and u 0.5. A range of zero width
    // gives scale 0.
    private void updateColor(ObservableFloatArray colors, ObservableFloatArray textures, int index) {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        Color colorFrom = drawAttributes.getColorFrom();
        Color colorTo = drawAttributes.getColorTo();
        float colorFromX = (float) colorFrom.getRed();
        float colorFromY = (float) colorFrom.getGreen();
        float colorFromZ = (float) colorFrom.getBlue();
        float colorDiffX = (float) colorTo.getRed() - colorFromX;
        float colorDiffY = (float) colorTo.getGreen() - colorFromY;
        float colorDiffZ = (float) colorTo.getBlue() - colorFromZ;

        if (colorMinPoint == null || colorMaxPoint == null) {
            colors.addAll(colorFromX, colorFromY, colorFromZ);
            textures.addAll(0.25f, 0.0f);
            //Color is ignored in multi color mode. Any value works for texture coordinate.
        } else {
            int colorAxis = drawAttributes.colorDirection.ordinal();
            Number div = math.subtract(colorMaxPoint, colorMinPoint);
            Number value;
            if (drawAttributes.isTableColorIndex()) {
                if (drawAttributes.coords.get(index)[INDEX_COLOR] != null) {
                    value = drawAttributes.coords.get(index)[INDEX_COLOR];
                } else {
                    value = math.zero();
                }
            } else {
                value = drawAttributes.coords.get(index)[INDEX_X + colorAxis];
            }
            // A row with no value is colored black with texture (0, 0).
            if (value == null) {
                colors.addAll(0f, 0f, 0f);
                textures.addAll(0f, 0f);
                return;
            }
            if (drawAttributes.isColorDouble()) {
                float scale;
                if (math.compare(div, math.zero()) != 0) {
                    scale = math.divide(math.subtract(value, colorMinPoint), div).floatValue();
                } else {
                    scale = 0;
                }
                colors.addAll(colorFromX + colorDiffX * scale);
                colors.addAll(colorFromY + colorDiffY * scale);
                colors.addAll(colorFromZ + colorDiffZ * scale);

                textures.addAll(Math.max(0.4f, Math.min(0.6f, 0.4f + scale * 0.2f))); //0.4 to 0.6
                textures.addAll(0.0f);
            } else if (drawAttributes.colorType == DrawAttributes.ColorType.Multi && !drawAttributes.colorGradients.isEmpty()) {
                List<ColorGradient> gradientColors = drawAttributes.colorGradients;
                Color lastColor = gradientColors.getLast().color.toColor(1);
                double colorX = lastColor.getRed();
                double colorY = lastColor.getGreen();
                double colorZ = lastColor.getBlue();
                for (int i = 0; i < gradientColors.size(); i++) {
                    ColorGradient current = gradientColors.get(i);
                    Number currentValue = getCache(current.value); //Z value in the color table
                    if (math.compare(value, currentValue) > 0) {
                        if (i == gradientColors.size() - 1) {
                            textures.addAll(1 - 1.0f / (gradientColors.size() + 1));
                            textures.addAll(0.0f);
                        }
                        continue;
                    }

                    Color currentColor = current.color.toColor(1);
                    if (i == 0) {
                        colorX = currentColor.getRed();
                        colorY = currentColor.getGreen();
                        colorZ = currentColor.getBlue();

                        textures.addAll(1.0f / (gradientColors.size() + 1));
                        textures.addAll(0.0f);
                    } else {
                        ColorGradient previous = gradientColors.get(i - 1);
                        Number previousValue = getCache(previous.value);
                        Number diff = math.subtract(currentValue, previousValue);
                        Number scale = math.divide(math.subtract(value, previousValue), diff);
                        Color previousColor = previous.color.toColor(1);
                        colorX = (currentColor.getRed() - previousColor.getRed()) * scale.floatValue() + previousColor.getRed();
                        colorY = (currentColor.getGreen() - previousColor.getGreen()) * scale.floatValue() + previousColor.getGreen();
                        colorZ = (currentColor.getBlue() - previousColor.getBlue()) * scale.floatValue() + previousColor.getBlue();

                        textures.addAll(1.0f / (gradientColors.size() + 1) * Math.min(i + scale.floatValue(), gradientColors.size()));
                        textures.addAll(0.0f);
                    }
                    break;
                }
                colors.addAll((float) colorX);
                colors.addAll((float) colorY);
                colors.addAll((float) colorZ);
            }
        }
    }

    // When the axis changes, removes the current group from Axis3D's scene on the FX thread; the
    // root field itself is not cleared here.
    public void setSheet(Axis sheet) {
        if (this.sheet == sheet) {
            return;
        }

        if (root != null) {
            Platform.runLater(() -> Axis3D.instance.rootGraph.getChildren().remove(root));
        }
        this.sheet = sheet;
    }

    public void clearLabels() {
        if (drawAttributes.labels != null) {
            drawAttributes.labels.clear();
        }
    }

    // Gives a table graph a bracketed name in its first equation field and adds a blank equation
    // to the panel. An existing '[Table N]' name is kept, with any ': suffix' dropped, or gets the
    // live file's name; otherwise the smallest N not used by another table is taken, rescanning
    // after each clash, so with tables 1 and 3 N becomes 2. Live tables get '[Live: file]'.
    // Unbracketed text is saved first, and a graph that is no longer a table drops the saved text.
    public void updateTableName() {
        String tableName;
        if (drawAttributes.isTable()) {
            String eqText = eqPanel.getEqText(1);
            if (eqText.startsWith("[Table") && (!drawAttributes.isLiveTable() || eqText.indexOf(':') != -1)) {
                if (drawAttributes.liveTableFile == null) {
                    if (eqText.indexOf(':') == -1) {
                        tableName = eqText;
                    } else {
                        tableName = eqText.substring(0, eqText.indexOf(':')) + "]";
                    }
                } else {
                    tableName = eqText.substring(0, eqText.indexOf(':')) + ": " + drawAttributes.liveTableFile.getName() + "]";
                }
            } else {
                int smallestAvailableID = 1;
                OUTER:
                while (true) {
                    String name = "[Table " + smallestAvailableID;
                    for (Function f : GraphManager.getInstance().getAll()) {
                        Graph graph = (Graph) f;
                        if (graph != this && graph.drawAttributes.isTable() && (graph.getEqPanel().getEqText(1).startsWith(name + "]") || graph.getEqPanel().getEqText(1).startsWith(name + ":"))) {
                            smallestAvailableID++;
                            continue OUTER;
                        }
                    }
                    break;
                }
                if (drawAttributes.isLiveTable()) {
                    tableName = "[Live: " + drawAttributes.liveTableFile.getName() + "]";
                } else {
                    tableName = "[Table " + smallestAvailableID + "]";
                }
            }
            if (!eqText.startsWith("[")) {
                equationStrBackup = eqText;
            }
            eqPanel.setEqText(1, tableName);
            MainPanel.getInstance().insertBlankEquation();
        } else if (equationStrBackup != null) {
            equationStrBackup = null;
        }
    }

    public static Number[] newRow() {
        return new Number[MAX_TABLE_COLS];
    }

    // A row of nine zeros of the current number library.
    public static Number[] newRowZeros() {
        MathLib<Number> math = Evaluator.getInstance().getMath();
        Number[] row = new Number[MAX_TABLE_COLS];
        for (int i = 0; i < row.length; i++) {
            row[i] = math.zero();
        }
        return row;
    }

    /**
     * Get equation description.
     */
    public String toString() {
        // Builds the description used in logs: 'Table' for tables, the named components for
        // parametric graphs, otherwise tags for dimension, coordinate system, implicit form and
        // the first matching draw style, followed by the first equation field. A 3D surface gives
        // '[3D][Surface] ' plus its equation. θ and φ are replaced by '@' and '&'.
        String[] equalVariables;
        if (drawAttributes.isTable()) {
            return "Table";
        } else if (drawAttributes.is2D()) {
            if (drawAttributes.isPolar()) {
                equalVariables = DrawAttributes.POLAR;
            } else {
                equalVariables = DrawAttributes.XY;
            }
        } else {
            if (drawAttributes.isPolar()) {
                if (drawAttributes.isCylindrical()) {
                    equalVariables = DrawAttributes.CYLINDRICAL;
                } else {
                    equalVariables = DrawAttributes.SPHERICAL;
                }
            } else {
                equalVariables = DrawAttributes.XYZ;
            }
        }

        String s = "";
        if (drawAttributes.isParametric()) {
            s += "[" + equalVariables[0] + " = " + eqPanel.getEqText(1);
            s += ", " + equalVariables[1] + " = " + eqPanel.getEqText(2);
            if (drawAttributes.is3D()) {
                s += ", " + equalVariables[2] + " = " + eqPanel.getEqText(3);
            }
            s += "]";
        } else {
            if (drawAttributes.is2D()) {
                s += "[2D]";
            }
            if (drawAttributes.is3D()) {
                s += "[3D]";
            }
            if (drawAttributes.isNone()) {
                s += "[None]";
            }
            if (drawAttributes.isSlider()) {
                s += "[Slider]";
            }
            if (drawAttributes.isSpherical()) {
                s += "[Spherical]";
            } else if (drawAttributes.isCylindrical()) {
                s += "[Cylindrical]";
            } else if (drawAttributes.isPolar()) {
                s += "[Polar]";
            }
            if (drawAttributes.isImplicit) {
                s += "[Implicit]";
            }
            if (drawAttributes.isDrawPoints()) {
                s += "[Points]";
            } else if (drawAttributes.isDrawLines()) {
                s += "[Lines]";
            } else if (drawAttributes.isDrawSurface()) {
                s += "[Surface]";
            } else if (drawAttributes.isDrawWireframe()) {
                s += "[Wireframe]";
            } else if (drawAttributes.isDrawContour()) {
                s += "[Contour]";
            } else if (drawAttributes.isDrawPlanes()) {
                s += "[Planes]";
            } else if (drawAttributes.isDrawIntersection()) {
                s += "[Intersection]";
            } else if (drawAttributes.isDrawVectors()) {
                s += "[Vectors]";
            }

            if (!s.isEmpty()) {
                s += " ";
            }
            s += eqPanel.getEqText(1);
        }
        StringBuilder newS = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'θ') {
                newS.append('@');
            } else if (c == 'φ') {
                newS.append('&');
            } else {
                newS.append(c);
            }
        }
        return newS.toString();
    }

    public boolean isLiveTableThreadRunning() {
        return liveTableThread != null;
    }

    // Disabled graphs count as empty and tables never do; otherwise the first field must hold
    // text, parametric graphs need the second as well, and 3D parametric graphs the third too.
    public boolean isEmpty() {
        if (!drawAttributes.enabled) {
            return true;
        }
        if (drawAttributes.isTable()) {
            return false;
        }

        if (eqPanel.getEqText(1).trim().isEmpty()) {
            return true;
        }
        if (drawAttributes.isParametric()) {
            if (eqPanel.getEqText(2).trim().isEmpty()) {
                return true;
            }
            if (drawAttributes.is3D()) {
                return eqPanel.getEqText(3).trim().isEmpty();
            }
        }
        return false;
    }

    // Stores an expression by field number 1 to 3 and ignores other numbers. A plain 2D Cartesian
    // equation that introduces the name y is rejected with an exception, after it has already been
    // stored.
    public void setEquation(int index, MathExpression newEquation) {
        if (index == 1) {
            equation = newEquation;
        } else if (index == 2) {
            equation2 = newEquation;
        } else if (index == 3) {
            equation3 = newEquation;
        }
        if (index == 1 && newEquation != null && drawAttributes.is2D() && !drawAttributes.isParametric() && !drawAttributes.isPolar()) {
            for (String s : equation.getNewExpressionNames()) {
                if (s.equalsIgnoreCase("y")) {
                    throw new RuntimeException("Variable 'y' may only be used in 3D mode. Switch to 3D mode or use 'x' variable only.");
                }
            }
        }
    }

    public MathExpression getEquation(int index) {
        if (index == 1) {
            return equation;
        } else if (index == 2) {
            return equation2;
        } else if (index == 3) {
            return equation3;
        }
        return null;
    }

    // Without faces the points are read as consecutive triangles of nine floats; with faces every
    // three entries form a triangle. Each triangle is cut by the plane at z, and when two distinct
    // crossing points are found the segment between them is drawn as a cylinder in the wireframe
    // appearance.
    private void computeContourTriangles(Group contourGroup, ObservableFloatArray points, ObservableIntegerArray faces, float z) {
        List<Point3D> newPoints = new ArrayList<>();
        int n = faces == null ? points.size() : faces.size();
        int step = faces == null ? 3 : 1;
        for (int i = 0; i < n; i = i + step * 3) {
            Point3D p1 = getPoint3D(i, points, faces);
            Point3D p2 = getPoint3D(i + step, points, faces);
            Point3D p3 = getPoint3D(i + step * 2, points, faces);
            Point3D[] lineP = new Point3D[2];
            findIntersectLinePlaneZ(lineP, p1, p2, z);
            findIntersectLinePlaneZ(lineP, p2, p3, z);
            if (lineP[0] != null && lineP[1] == null) {
                findIntersectLinePlaneZ(lineP, p3, p1, z);//Prevent finding both intersection points only on the same side of the triangle
            }
            if (lineP[0] != null && lineP[1] != null) {
                newPoints.add(lineP[0]);
                newPoints.add(lineP[1]);
            }
        }
        for (int i = 0; i < newPoints.size(); i = i + 2) {
            contourGroup.getChildren().add(drawLine(newPoints.get(i), newPoints.get(i + 1), drawAttributes.getWireframeAppearance(), drawAttributes.thickness / 100.0));
        }
    }

    // Without faces i is a float offset into points; with faces it is a face entry whose point
    // index is multiplied by three.
    private static Point3D getPoint3D(int i, ObservableFloatArray points, ObservableIntegerArray faces) {
        if (faces == null) {
            return new Point3D(points.get(i), points.get(i + 1), points.get(i + 2));
        } else {
            int index = faces.get(i) * 3;
            return new Point3D(points.get(index), points.get(index + 1), points.get(index + 2));
        }
    }

    // Fills the first empty slot with the point where edge p1-p2 meets the plane at z, when their
    // z values lie on different sides or one lies on it. A second point within 0.01 of the first
    // is ignored, so a crossing at a shared vertex is not counted twice. With z values 0 and 4 and
    // the plane at 1, t is 0.25.
    private static void findIntersectLinePlaneZ(Point3D[] lineP, Point3D p1, Point3D p2, float z) {
        if (Math.signum(p1.getZ() - z) != Math.signum(p2.getZ() - z)) {
            Point3D dir = p2.subtract(p1);
            double t = (z - p1.getZ()) / (p2.getZ() - p1.getZ());
            Point3D target = dir.multiply(t).add(p1);
            if (lineP[0] == null) {
                lineP[0] = target;
            } else if (lineP[0].distance(target) > 0.01) {
                lineP[1] = target;
            }
        }
    }

    // A graph entry is evaluated as an expression only when it is set to None or Slider, on top of
    // Function's own test.
    @Override
    public boolean isEvaluate() {
        return super.isEvaluate() && (drawAttributes.isNone() || drawAttributes.isSlider());
    }

    // Asks for a file only when a surface exists; a cancelled chooser does nothing.
    public void exportObjFx() {
        if (surfaceMeshView == null) {
            Util.reportWarning("The select graph does not have a 3D surface.\nPlease select another equation that has a 3D surface plotted.");
            return;
        }
        File file = MainPanel.getInstance().showFileChooserFx(true, "obj", "Wavefront");
        if (file != null) {
            exportObj(file);
        }
    }

    /**
     * Writes the surface mesh to the .obj file, its material to a .mtl file beside it and the
     * texture to image.png.
     */
    public void exportObj(File file) {
        // Requires a surface whose material is a PhongMaterial with a diffuse map. The base name
        // drops a trailing '.obj', and image.png in the same folder is overwritten; a failed image
        // write ends the export with a RuntimeException before the mesh is written.
        Log.info("Exporting obj file..." + file);
        TriangleMesh mesh = (TriangleMesh) surfaceMeshView.getMesh();
        OBJWriter writer = new OBJWriter(mesh, file.toString().replaceFirst("\\.obj$", ""));
        try {
            Image image = ((PhongMaterial) surfaceMeshView.getMaterial()).getDiffuseMap();
            File filePath = Path.of(file.getParent(), "image.png").toFile();
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", filePath);
            writer.setTextureImage(filePath.toURI().toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        writer.exportMesh();
    }

    // Stops the live poller, which exits on its next pass when it reads the null file, and takes
    // the group out of the 3D scene on the FX thread when the sheet is 3D.
    public void remove() {
        drawAttributes.liveTableFile = null;
        Group rootFinal = root;
        if (rootFinal != null && sheet instanceof Axis3D sheet3D) {
            Platform.runLater(() -> sheet3D.rootGraph.getChildren().remove(rootFinal));
        }
    }
}
