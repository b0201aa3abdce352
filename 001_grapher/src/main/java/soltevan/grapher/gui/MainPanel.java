/*
 * Runs the grapher's main window on top of the calculator's main panel. It adds 2D and 3D graph
 * tabs, a coordinate table and toolbar handlers, and it pairs every equation panel with a Graph
 * kept in the GraphManager. New equations go through insertEquation, which builds the panel,
 * registers a Graph on the 2D or 3D axis and then refreshes the panel through updateEqPanel. Later
 * edits arrive through eqContainerChanged, which copies panel state into the graph's
 * DrawAttributes and asks GraphRenderer to redraw. Files hold two serialized objects in a fixed
 * order, a DrawAttributes list and then a two-entry AxisAttributes list, and openFile reads them
 * back in that order. A static lock flag and the file-loading flag make change events ignored
 * while panels are rebuilt, and most widget updates are deferred with Platform.runLater.
 */
package soltevan.grapher.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplication;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.MyAreaChart;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.Presets;

public class MainPanel extends soltevan.calculator.gui.MainPanel {
    /**
     * Shared by every instance. It is set while updateEqPanel pushes values into a panel, so that
     * the change events this causes are ignored by eqContainerChanged and by the tab handlers.
     * insertEquation and setLock clear it.
     */
    private static boolean lock;
    @FXML
    public MyAreaChart<Number, Number> graph2D;
    @FXML
    public SubScene graph3D;
    @FXML
    TableView<Object[]> table;
    @FXML
    private ToggleButton graphPlayButton;
    @FXML
    private ToggleButton graphFrontButton;
    @FXML
    private ToggleButton graphBackButton;
    @FXML
    private ToggleButton graphLeftButton;
    @FXML
    private ToggleButton graphRightButton;
    @FXML
    private ToggleButton graphTopButton;
    @FXML
    private ToggleButton graphBottomButton;
    @FXML
    private ToggleGroup examples;
    @FXML
    private ToggleGroup view;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private SplitPane splitPane;
    @FXML
    public TabPane graphTabPane;
    @FXML
    private Button graphRotateButton;
    @FXML
    private Button tableAdd;
    @FXML
    private Button tableRemove;
    @FXML
    private Pane tablePane;
    /**
     * Held true around selection changes made in code, so that eqContainerChanged neither changes
     * the current equation nor moves keyboard focus in response.
     */
    private boolean lockFocus;

    /**
     * Stores this object in the inherited static instance so getInstance can return it; a later
     * construction replaces it.
     */
    public MainPanel() {
        lockFocus = false;
        instance = this;
    }

    public static void setLock(boolean b) {
        lock = b;
    }

    /**
     * Each tab's FXML is loaded on the spot; the paths start with a slash, so they resolve from
     * the classpath root and the class only decides which loader is used.
     */
    protected void initTabsFx() throws IOException {
        setup.getTabs().add(new Tab("Keypad", new FXMLLoader(soltevan.calculator.gui.MainPanel.class.getResource("/Keypad.fxml")).load()));
        setup.getTabs().add(new Tab("Library", new FXMLLoader(soltevan.calculator.gui.MainPanel.class.getResource("/Library.fxml")).load()));
        setup.getTabs().add(new Tab("Settings", new FXMLLoader(MainPanel.class.getResource("/Decimal.fxml")).load()));
    }

    @FXML
    @Override
    protected void initialize() {
        // The inherited setup must run first, since the listeners below attach to controls it may
        // configure.
        super.initialize();
        // Any vertical scroll re-checks whether the floating long-text field should still follow
        // the current equation.
        scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> {
            handleEquationScroll();
        });
        // A newly selected table row, or null when the selection clears, is handed to TablePanel.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TablePanel.getInstance().rowSelectedFx(newValue);
        });
        // Index 1 is the 3D tab, the same index is3D tests, so the window starts on the 3D sheet.
        graphTabPane.getSelectionModel().select(1);
    }

    @Override
    public void resetAllSettings() {
        super.resetAllSettings();
        // Besides the inherited reset, the preset colour choices are cleared as well.
        Presets.getInstance().clearColors();
    }

    public static MainPanel getInstance() {
        return (MainPanel) instance;
    }

    /**
     * The new equation's graph type follows the tab shown now: 3D when index 1 is selected, 2D
     * otherwise. Defaults for that type are applied before the panel is built.
     */
    public void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus) {
        DrawAttributes drawAtt = new DrawAttributes();
        drawAtt.equation1 = txt;
        drawAtt.setType(getInstance().is3D() ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
        drawAtt.applyGraphDefaults();
        insertEquation(drawAtt, afterEqPanel, setFocus);
    }

    private void insertEquation(DrawAttributes drawAtt, EquationPanel targetEqPanel, boolean setFocus) {
        // The panel is created from the saved state, so loaded files get back their enabled flag,
        // all three equation texts and the slider bounds.
        EquationPanel eqPanel = new EquationPanel(drawAtt.enabled, drawAtt.equation1,
                                                  drawAtt.equation2, drawAtt.equation3, drawAtt.sliderMinValue, drawAtt.sliderMaxValue);
        // The panel must be in the container and mapped in GraphManager before updateEqPanel runs,
        // because updateEqPanel looks the graph up from the panel.
        insertEquation(eqPanel, true, targetEqPanel);
        Axis sheet = drawAtt.is2D() ? Axis2D.instance : Axis3D.instance;
        Graph graph = new Graph(sheet, eqPanel, drawAtt);
        GraphManager.getInstance().add(eqPanel, graph);
        // Cleared so that updateEqPanel below is never skipped, even if setLock(true) was called
        // earlier.
        MainPanel.lock = false;
        updateEqPanel(eqPanel);
        if (setFocus) {
            eqPanel.requestFocusEqTextCurrent();
        }
    }

    public void recompute() {
        this.draw(GraphEvent.Recompute);
    }

    /**
     * Order matters here. Rendering is cancelled, the current file and document are reset, and
     * isFileLoading is raised so that eqContainerChanged ignores events from panels created during
     * the load. The finally block clears the flag again.
     */
    public void openFile(Object file, boolean setCurrentFile) throws IOException {
        Log.info("Opening file: " + file);
        cancel();
        this.file = null;
        MainPanel.isFileLoading = true;
        newFile(false);
        getInstance().updateTitle();
        InputStream inputStream = null;
        try {
            // Any source other than File is cast to URL; any other type fails that cast, and the
            // failure is wrapped by the Throwable handler below.
            if (file instanceof File)
                inputStream = new FileInputStream((File) file);
            else
                inputStream = ((URL) file).openStream();
            ObjectInputStream in = Util.createObjectInputStream(inputStream);
            // The cancel dialog is handed the stream; if the user cancels it, the stream gets
            // closed and the resulting IOException is treated as a cancel below.
            Util.showCancelDialog("Loading file", in);

            Object drawAttData = in.readObject();
            // the axis list is only read when the equation list is valid
            Object axisAttData = (drawAttData instanceof List<?>) ? in.readObject() : null;
            // Both objects must be lists; otherwise execution falls through to the "Invalid data
            // type" error.
            if ((drawAttData instanceof List<?>) && (axisAttData instanceof List<?>)) {
                List<?> drawAttList = (List<?>) drawAttData;
                List<?> axisAttList = (List<?>) axisAttData;
                Util.closeCancelDialog();
                ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().eqPanels;
                Boolean is3D = null;
                for (Object obj : drawAttList) {
                    if (obj instanceof DrawAttributes) {
                        DrawAttributes drawAtt = (DrawAttributes) obj;
                        // Each saved equation is appended after the current last panel, so file
                        // order is kept; focus is not moved for each one.
                        insertEquation(drawAtt, eqPanels.isEmpty() ? null : eqPanels.getLast(), false);
                        // The tab to show comes from the first entry that is 2D or 3D; other kinds
                        // leave it undecided. For example, [slider, 2D graph, 3D graph] gives
                        // false.
                        if (is3D == null) {
                            if (drawAtt.is3D()) {
                                is3D = true;
                            } else if (drawAtt.is2D())
                                is3D = false;
                        }
                    } else {
                        throw new RuntimeException("Invalid DrawAttribute type");
                    }
                }
                // When no entry is a 2D or 3D graph, the 3D tab is used.
                if (is3D == null)
                    is3D = true;

                // Entry 0 is the 2D axis and entry 1 the 3D axis, matching saveFile. A list with
                // fewer than two entries throws, and that exception is wrapped below.
                if (axisAttList.get(0) instanceof AxisAttributes) {
                    AxisAttributes axisAtt = (AxisAttributes) axisAttList.get(0);
                    Axis2D.instance.setAxisAttributes(axisAtt);
                } else
                    throw new RuntimeException("Invalid 2d AxisAttribute type");
                if (axisAttList.get(1) instanceof AxisAttributes) {
                    AxisAttributes axisAtt = (AxisAttributes) axisAttList.get(1);
                    Axis3D.instance.setAxisAttributes(axisAtt);
                } else
                    throw new RuntimeException("Invalid 3d AxisAttribute type");
                // Copied into a variable that is never reassigned so the lambda can capture it.
                Boolean finalIs3D = is3D;
                Platform.runLater(() -> graphTabPane.getSelectionModel().select(finalIs3D ? 1 : 0));
                AxisSetup.getInstance().update();
                inputStream.close();
                // Only a local File becomes the current file and a recent-file entry; URL sources
                // such as the bundled examples leave the document untitled.
                if (setCurrentFile && file instanceof File) {
                    this.file = (File) file;
                    Config.getInstance().addFile(this.file.getAbsolutePath());
                    Platform.runLater(() -> getInstance().updateRecentFilesMenusFx());
                    getInstance().updateTitle();
                    clearExamples();
                }
                // A file with no usable equations still leaves one blank equation to type into.
                if (GraphManager.getInstance().eqPanels.isEmpty())
                    insertEquation("", GraphManager.getInstance().getCurrentEqPanel(), false);
                focusFirstEnabledEqPanel();
                // Deferred so that the table is filled after the queued tab switch has run.
                Platform.runLater(this::updateTable);
                return;
            }

            throw new RuntimeException("Invalid data type");
        } catch (StreamCorruptedException e) {
            Log.exception(e);
            if (file.toString().endsWith(".csv")) {
                this.file = null;
                Util.reportWarning("You're trying to open a csv file instead of importing it.\nPlease try importing via File > Import Coordinates... menu.");
                newFile(true);
            } else
                throw new RuntimeException("Invalid format.\nThis program can only open gc3 and csv files.");
        } catch (IOException e) {
            // When the cancel dialog closed the stream, the IOException is a user cancel and is
            // only logged; any other IOException propagates unchanged.
            if (Util.isCancelDialogStreamClosed()) {
                Log.exception(e);
            } else
                throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            Util.closeCancelDialog();
            MainPanel.isFileLoading = false;
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Writes the DrawAttributes list first and then the axis list, the exact order openFile reads
     * back.
     */
    public void saveFile(File file) throws IOException {
        if (Util.DEBUG)
            Log.info("Saving file: " + file);
        OutputStream fileOutput = new FileOutputStream(file);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOutput);
            ArrayList<EquationPanel> eqPanels = GraphManager.getInstance().eqPanels;
            ArrayList<DrawAttributes> array = new ArrayList<>(eqPanels.size());
            for (EquationPanel eqPanel : eqPanels) {
                Graph graph;
                graph = GraphManager.getInstance().get(eqPanel);
                // A clone is filled with the panel's current texts, so saving does not change the
                // live graph's attributes.
                DrawAttributes drawAtt = graph.drawAttributes.clone();
                String eq1 = eqPanel.getEqText(1);
                drawAtt.equation1 = eq1;
                String eq2 = eqPanel.getEqText(2);
                drawAtt.equation2 = eq2;
                String eq3 = eqPanel.getEqText(3);
                drawAtt.equation3 = eq3;
                // Coordinate data is kept only for table graphs, and labels only for labelled
                // tables, so other graph types do not carry stale table contents.
                if (!drawAtt.isTable())
                    drawAtt.coords = null;
                if (!drawAtt.isTableLabel())
                    drawAtt.labels = null;
                // Only the last panel can be dropped, and only when all three of its texts are
                // null or blank. For example, panels ["y=x", ""] save one entry; the blank one is
                // recreated on load.
                if (eqPanel != eqPanels.getLast() || ((eq1 != null && !eq1.trim().isEmpty()) ||
                        (eq2 != null && !eq2.trim().isEmpty())
                        || (eq3 != null && !eq3.trim().isEmpty()))) {
                    array.add(drawAtt);
                }
            }
            out.writeObject(array);
            ArrayList<AxisAttributes> axisArray = new ArrayList<>();
            axisArray.add(Axis2D.instance.getAxisAttributes());
            axisArray.add(Axis3D.instance.getAxisAttributes());
            out.writeObject(axisArray);
        } finally {
            fileOutput.close();
        }
    }

    /**
     * Pushes a graph's DrawAttributes into its panel. Returns at once for a null panel, or while
     * another update holds lock, so that setter-triggered events cannot re-enter it.
     */
    public void updateEqPanel(EquationPanel eqPanel) {
        if (lock || eqPanel == null)
            return;
        lock = true;
        try {
            Graph graph = GraphManager.getInstance().get(eqPanel);
            DrawAttributes drawAtt = graph.drawAttributes;
            // Slider and no-graph entries show no colour swatch; a slider shows its bounds instead
            // of a result.
            if (drawAtt.isNone() || drawAtt.isSlider()) {
                eqPanel.setColorVisible(false);
                if (drawAtt.isSlider()) {
                    eqPanel.setResultVisible(false);
                    eqPanel.setMinText(drawAtt.sliderMinValue);
                    eqPanel.setMaxText(drawAtt.sliderMaxValue);
                } else {
                    MathExpression equation = graph.getEquation(1);
                    if (equation != null) {
                        // A result is shown only for a plain expression: an equation that is
                        // neither a function definition nor a comment line.
                        eqPanel.setResultVisible(!equation.isFunction() && !MathExpression.isComment(eqPanel.getEqText(1)));
                    }
                }
            } else {
                eqPanel.setGraphVariables(drawAtt.getGraphVariables());
                eqPanel.setResultVisible(false);
                eqPanel.setColorVisible(true);
                List<Color> colors = new ArrayList<>();
                // Single and double colour types give one or two swatches; Multi gives one swatch
                // per gradient stop, each made fully opaque.
                if (drawAtt.isColorSingle()) {
                    colors.add(drawAtt.getColorFrom());
                } else if (drawAtt.isColorDouble()) {
                    colors.add(drawAtt.getColorFrom());
                    colors.add(drawAtt.getColorTo());
                } else if (drawAtt.colorType == DrawAttributes.ColorType.Multi) {
                    for (ColorGradient gradient : drawAtt.colorGradients)
                        colors.add(gradient.color.toColor(1));
                }
                // The second flag is true when colour varies along Z, or along Y on a 2D graph,
                // the vertical axis in each case.
                eqPanel.setColors(colors, drawAtt.colorDirection == DrawAttributes.ColorDirection.Z || (drawAtt.is2D() && drawAtt.colorDirection == DrawAttributes.ColorDirection.Y));
            }
            // Slider mode is tied to the Variable type, and parametric layout applies only to
            // graph types.
            eqPanel.setSliderMode(drawAtt.type == DrawAttributes.GraphType.Variable);
            eqPanel.setParametric(drawAtt.isGraph() && drawAtt.isParametric(), drawAtt.is3D());

            eqPanel.setVariablesKeys(graph.drawAttributes.getParamVariables());
        } finally {
            lock = false;
        }
    }

    public void draw(GraphEvent event) {
        GraphRenderer.redraw(event);
    }

    /**
     * Handles every panel event: it copies the panel's check box and slider bounds into the graph,
     * updates selection and focus, then chooses a redraw. It does nothing while a file loads or
     * while updateEqPanel holds lock.
     */
    public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
        if (MainPanel.isFileLoading || lock)
            return;
        Graph graph = GraphManager.getInstance().get(eqPanel);
        DrawAttributes drawAtt = graph.drawAttributes;
        drawAtt.enabled = eqPanel.isEqCheck();
        drawAtt.sliderMinValue = eqPanel.getMinText();
        drawAtt.sliderMaxValue = eqPanel.getMaxText();
        insertBlankEquation();
        if (!lockFocus) {
            // Toggling the check box drops the current selection and highlights, then refreshes
            // the table and the draw settings.
            if (event == DialogEvent.CHECK_MARK) {
                GraphManager.getInstance().setCurrentEqPanel(null);
                EquationPanel.clearHighlightedTextFields();
                MainPanel.getInstance().updateTable();
                Platform.runLater(DrawSetup.getInstance()::updateFx);
            } else if (GraphManager.getInstance().getCurrentEqPanel() != eqPanel) {
                if (event == DialogEvent.GAINED_FOCUS)
                    GraphManager.getInstance().setCurrentEqPanel(eqPanel);
                updateCurrentEquationGUI();
            }
        }
        updateMainResult();
        // Typing, Enter or a check toggle stops any running render before the new one starts;
        // slider events let the render continue.
        if (!drawAtt.isSlider() && (event == DialogEvent.CHECK_MARK || event == DialogEvent.KEY_PRESSED || event == DialogEvent.ENTER_PRESSED))
            cancel();
        if (event == DialogEvent.CHECK_MARK) {
            if (!lockFocus) {
                if (eqPanel.isEqCheck()) {
                    GraphManager.getInstance().setCurrentEqPanel(eqPanel);
                    eqPanel.requestFocusEqText(1);
                }
                // A checked 3D graph is redrawn with KeyPress and an unchecked one is cleared. 2D
                // graphs, sliders and no-graph entries trigger a full Recompute instead.
                if (!drawAtt.isNone() && !drawAtt.isSlider() && !drawAtt.is2D())
                    if (eqPanel.isEqCheck())
                        draw(GraphEvent.KeyPress);
                    else {
                        GraphManager.getInstance().get(eqPanel).clear();
                    }
                else {
                    draw(GraphEvent.Recompute);
                }
            }
            updateCurrentEquationGUI();
        } else if (!drawAtt.isTable()) {
            if (event == DialogEvent.ENTER_PRESSED) {
                if (!drawAtt.isNone() && !drawAtt.isSlider())
                    draw(GraphEvent.Enter);
                else
                    draw(GraphEvent.SheetEnter);
            } else if (event == DialogEvent.KEY_PRESSED) {
                if (!drawAtt.isNone() && !drawAtt.isSlider())
                    draw(GraphEvent.KeyPress);
                else
                    draw(GraphEvent.SheetNoAxis);
            }
        }
    }

    /**
     * Returns early with no current graph. Otherwise it refreshes the draw settings and switches
     * to the tab matching the graph's type on the FX thread, and refreshes the table right away.
     */
    protected void updateCurrentEquationGUI() {
        Graph graph = GraphManager.getInstance().getCurrentGraph();
        if (graph == null)
            return;
        Platform.runLater(() -> {
            DrawSetup.getInstance().updateFx();
            if (graph.drawAttributes.is2D())
                graphTabPane.getSelectionModel().select(0);
            else if (graph.drawAttributes.is3D())
                graphTabPane.getSelectionModel().select(1);
        });
        MainPanel.getInstance().updateTable();
    }

    @Override
    public void newFile(boolean addOneEquation) {
        cancel();
        // Every graph loses its live table file before the inherited reset runs.
        for (Function f : GraphManager.getInstance().getAll()) {
            Graph graph = (Graph) f;
            graph.drawAttributes.liveTableFile = null;
        }
        if (addOneEquation) {
            // Only a new document that gets a blank equation selects the 3D tab; openFile passes
            // false and picks the tab itself.
            Platform.runLater(() -> graphTabPane.getSelectionModel().select(1));
        }
        super.newFile(addOneEquation);
        Platform.runLater(graph2D.getData()::clear);
        // Both axes get fresh attributes: false for the 2D axis, true for the 3D one.
        Axis2D.instance.setAxisAttributes(new AxisAttributes(false));
        Axis3D.instance.setAxisAttributes(new AxisAttributes(true));
        Platform.runLater(() -> {
            AxisSetup.getInstance().updateFx(RedrawAxis.None);
        });
        if (addOneEquation) {
            clearExamples();
        }
        Axis3D.instance.resetView();
    }

    /**
     * Keeps the trailing blank equation on the same sheet as the selected tab. Only a graph-type
     * last panel is retyped, and the emptiness check runs inside the deferred task, so it sees the
     * text as it is when that task runs.
     */
    public void syncBlankEquationWithCurrentSheet() {
        ArrayList<EquationPanel> eqPanels;
        eqPanels = GraphManager.getInstance().eqPanels;
        if (eqPanels.isEmpty())
            return;
        EquationPanel eqPanel = eqPanels.getLast();
        Graph graph = GraphManager.getInstance().get(eqPanel);
        DrawAttributes drawAttributes = graph.drawAttributes;
        if (eqPanel != null && !drawAttributes.isNone() && !drawAttributes.isSlider())
            Platform.runLater(() -> {
            if (eqPanel.getEqText(1).trim().isEmpty()) {
                boolean is3D = getInstance().is3D();
                drawAttributes.setType(is3D ? DrawAttributes.GraphType.Graph3D : DrawAttributes.GraphType.Graph2D);
                drawAttributes.applyGraphDefaults();
                updateEqPanel(eqPanel);
                syncSheet(eqPanel);
                if (graph == GraphManager.getInstance().getCurrentGraph())
                    getInstance().updateTable();
            }
        });
    }

    public void syncSheet(EquationPanel eqPanel) {
        Graph graph = GraphManager.getInstance().get(eqPanel);
        DrawAttributes drawAttributes = graph.drawAttributes;
        // 0 or 1 is the tab index for the graph's sheet, the same indices is3D uses.
        int type = drawAttributes.is2D() ? 0 : 1;
        graph.setSheet(drawAttributes.is2D() ? Axis2D.instance : Axis3D.instance);
        // Only the current equation moves the visible tab and refreshes the draw settings.
        if (eqPanel == GraphManager.getInstance().getCurrentEqPanel()) {
            Platform.runLater(() -> graphTabPane.getSelectionModel().select(type));
            DrawSetup.getInstance().updateFx(false);
        }
    }

    @Override
    public void selectEquationsFx(boolean selected) {
        // Held during the inherited selection, so that the check-mark events it fires leave the
        // current panel and focus alone; the current panel is focused once at the end instead.
        lockFocus = true;
        super.selectEquationsFx(selected);
        lockFocus = false;
        EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
        if (eqPanel != null && eqPanel.isEqCheck())
            eqPanel.requestFocusEqTextCurrent();
    }

    public void cancel() {
        GraphRenderer.cancel();
    }

    /**
     * Does nothing when the current graph is already a table. Otherwise it selects "Table" in the
     * draw settings combo box, with lockFocus held so that events caused by the selection leave
     * focus alone.
     */
    public void convertGraphToTableFx() {
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
        if (!drawAttributes.isTable()) {
            lockFocus = true;
            DrawSetup.getInstance().graphComboBox3.getSelectionModel().select("Table");
            lockFocus = false;
        }
    }

    /**
     * Tells GraphRenderer.redraw what triggered a redraw; eqContainerChanged picks the value from
     * the panel event and the graph type.
     */
    public enum GraphEvent {
        KeyPress, Enter, Recompute, Sheet, SheetEnter, SheetNoAxis
    }

    @FXML
    private void handleEquationScroll() {
        EquationPanel currentEqPanel = GraphManager.getInstance().getCurrentEqPanel();
        if (currentEqPanel == null)
            return;
        // Both bounds are turned into scene coordinates so they can be compared. The long text
        // field is laid out again only while the current panel overlaps the scroll area, and
        // hidden otherwise.
        Bounds paneBounds = scrollPane.localToScene(scrollPane.getBoundsInParent());
        Bounds nodeBounds = currentEqPanel.localToScene(currentEqPanel.getBoundsInLocal());
        if (paneBounds.intersects(nodeBounds)) {
            currentEqPanel.updateLongTextFieldLayoutFx();
        } else {
            longTextField.setVisible(false);
        }
    }

    @FXML
    public void handleHideTable(ActionEvent e) {
        if (((ToggleButton) e.getSource()).isSelected()) {
            // The table pane goes back at index 1, right after the first split item, when the
            // toggle is selected.
            splitPane.getItems().add(1, tablePane);
        } else {
            splitPane.getItems().remove(tablePane);
        }
    }

    @FXML
    private void handleTableOpen() {
        TablePanel.getInstance().importCoordinatesFx();
    }

    @FXML
    private void handleTableOpenLive() {
        TablePanel.getInstance().importCoordinatesLiveFx();
    }

    @FXML
    private void handleTableSave() {
        TablePanel.getInstance().exportCoordinatesFx();
    }

    @FXML
    private void handleTableAdd() {
        TablePanel.getInstance().addRowFx();
    }

    @FXML
    private void handleTableRemove() {
        TablePanel.getInstance().removeRowFx();
    }

    @FXML
    private void handleGraphCopy() {
        captureScreenshot(License.Feature.COPY_GRAPH);
    }

    @FXML
    private void handleGraphSave() {
        captureScreenshot(License.Feature.SAVE_GRAPH);
    }

    /**
     * Exporting a model needs a current equation; without one the user is told to click an
     * equation first.
     */
    @FXML
    private void handleGraphSaveModel() {
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph == null)
            Util.reportWarning("No equation is selected.\nPlease click on an equation text field, then try again.");
        else {
            currentGraph.exportObjFx();
        }
    }

    @FXML
    private void handleGraphStop() {
        // Unselects the play toggle and puts the 3D view back to its reset state.
        graphPlayButton.setSelected(false);
        Axis3D.instance.resetView();
    }

    @FXML
    private void handleGraphPlay() {
        Axis3D.instance.setRotating(graphPlayButton.isSelected());
    }

    @FXML
    private void handleGraphZoomAll() {
        GraphManager.getInstance().zoomAll();
        AxisSetup.getInstance().updateFx(RedrawAxis.All);
    }

    @FXML
    private void handleGraphZoomIn() {
        // Zooms in by a factor of two, then redraws every axis so the labels follow the new range.
        GraphManager.getInstance().zoom(BigMath.TWO, true);
        AxisSetup.getInstance().updateFx(RedrawAxis.All);
    }

    @FXML
    private void handleGraphZoomOut() {
        GraphManager.getInstance().zoom(BigMath.TWO, false);
        AxisSetup.getInstance().updateFx(RedrawAxis.All);
    }

    @FXML
    private void handleGraphFront() {
        // Choosing a fixed view makes rotation available, the opposite of the DEFAULT view case in
        // switchSheet.
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.FRONT);
    }

    @FXML
    private void handleGraphBack() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.BACK);
    }

    @FXML
    private void handleGraphLeft() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.LEFT);
    }

    @FXML
    private void handleGraphRight() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.RIGHT);
    }

    @FXML
    private void handleGraphBottom() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.BOTTOM);
    }

    @FXML
    private void handleGraphTop() {
        graphRotateButton.setDisable(false);
        Axis3D.instance.setViewMode(Axis3D.ViewMode.TOP);
    }

    @FXML
    private void handleGraphRotate() {
        Axis3D.instance.rotateView();
    }

    @FXML
    private void handleGraphTab2D(Event e) {
        // Tab selection events fire on both the tab gaining and the tab losing selection; only the
        // newly selected tab acts, and nothing happens while lock is held.
        if (lock || !((Tab) e.getSource()).isSelected())
            return;
        switchSheet(true);
    }

    @FXML
    private void handleGraphTab3D(Event e) {
        if (lock || !((Tab) e.getSource()).isSelected())
            return;
        switchSheet(false);
    }

    /**
     * Duplicates the current equation with the texts its panel shows now, not the stored ones,
     * then recomputes every graph. Does nothing when no equation is current.
     */
    @FXML
    public void handleEquationDuplicate() {
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        if (currentGraph != null) {
            DrawAttributes clone = currentGraph.drawAttributes.clone();
            clone.equation1 = GraphManager.getInstance().getCurrentEqPanel().getEqText(1);
            clone.equation2 = GraphManager.getInstance().getCurrentEqPanel().getEqText(2);
            clone.equation3 = GraphManager.getInstance().getCurrentEqPanel().getEqText(3);
            insertEquation(clone, null, true);
            recompute();
        }
    }

    @FXML
    private void handleExample1() {
        openExampleFx("Plot implicit equations", "/examples/implicit.gc3");
    }

    @FXML
    private void handleExample2() {
        openExampleFx("Plot inequality functions", "/examples/inequality.gc3");
    }

    @FXML
    private void handleExample3() {
        openExampleFx("Define functions with conditions", "/examples/condition.gc3");
    }

    @FXML
    private void handleExample4() {
        openExampleFx("Define recursive functions", "/examples/recursive.gc3");
    }

    @FXML
    private void handleExample5() {
        openExampleFx("Define series functions", "/examples/series.gc3");
    }

    @FXML
    private void handleExample6() {
        openExampleFx("Plot parametric equations", "/examples/parametric.gc3");
    }

    @FXML
    private void handleExample7() {
        openExampleFx("Plot spherical and cylindrical equations", "/examples/polar.gc3");
    }

    @FXML
    private void handleExample8() {
        openExampleFx("Plot solid of revolution", "/examples/revolution.gc3");
    }

    @FXML
    private void handleExample9() {
        openExampleFx("Plot inequality functions (2D)", "/examples/inequality2d.gc3");
    }

    private void openExampleFx(String exampleName, String url) {
        // The tab is set before loading; only a name containing "2D", which here is example 9,
        // selects the 2D sheet.
        graphTabPane.getSelectionModel().select(exampleName.contains("2D") ? 0 : 1);
        openFile(MainApplication.class.getResource(url));
    }

    /**
     * Buttons that only make sense in 3D are disabled on the 2D sheet. Rotate stays enabled only
     * in 3D with a fixed view chosen. The trace sphere is hidden, the axes are refreshed, and the
     * blank equation is retyped to match.
     */
    private void switchSheet(boolean is2D) {
        Platform.runLater(() -> {
            graphPlayButton.setDisable(is2D);
            graphFrontButton.setDisable(is2D);
            graphBackButton.setDisable(is2D);
            graphLeftButton.setDisable(is2D);
            graphRightButton.setDisable(is2D);
            graphTopButton.setDisable(is2D);
            graphBottomButton.setDisable(is2D);
            graphRotateButton.setDisable(is2D || Axis3D.instance.viewMode == Axis3D.ViewMode.DEFAULT);
        });
        Axis3D.instance.setTraceSphereVisible(false);
        AxisSetup.getInstance().updateFx(RedrawAxis.Refresh);
        MainPanel.getInstance().syncBlankEquationWithCurrentSheet();
    }

    /**
     * The table can be edited only when the current equation is a graph. The refresh runs on the
     * calling thread; enabling the buttons and clearing the rows are deferred to the FX thread.
     */
    public void updateTable() {
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentDrawAttributes();
        boolean enable = drawAttributes != null && drawAttributes.isGraph();
        if (enable)
            TablePanel.getInstance().refresh();
        Platform.runLater(() -> {
            Util.setEnable(enable, new Node[]{tableAdd, tableRemove});
            if (!enable)
                table.getItems().clear();
        });
    }

    /**
     * With no fixed view left selected, the rotate button is disabled whenever the 3D tab is
     * shown.
     */
    public void clearViewButtonSelection() {
        Platform.runLater(() -> {
            view.selectToggle(null);
            graphRotateButton.setDisable(getInstance().is3D());
        });
    }

    private void clearExamples() {
        Platform.runLater(() -> examples.selectToggle(null));
    }

    /**
     * True when tab index 1, the 3D sheet, is selected.
     */
    public boolean is3D() {
        return graphTabPane.getSelectionModel().isSelected(1);
    }

    public void captureScreenshot(License.Feature action) {
        try {
            // -1 asks for a custom width, 0 keeps the on-screen size
            int[] resolution;
            // The two platforms list the same choices in opposite order: macOS puts Custom first
            // and the on-screen size last.
            if (License.isMacOS())
                resolution = new int[]{-1, 3000, 1500, 0};
            else
                resolution = new int[]{0, 1500, 3000, -1};
            int resolutionCount = resolution.length;
            Node graphNode;
            if (is3D())
                graphNode = graph3D;
            else
                graphNode = graph2D;
            ButtonType[] resolutionOptionsForDialog = new ButtonType[resolutionCount];

            Bounds bounds = graphNode.getBoundsInLocal();
            for (int i = 0; i < resolutionCount; i++) {

                // Fixed widths keep the on-screen aspect ratio. For example, a 1500 entry on an
                // 800x600 graph is labelled "1500x1125".
                if (resolution[i] == -1) {
                    resolutionOptionsForDialog[i] = new ButtonType("Custom...", ButtonBar.ButtonData.OTHER);
                } else if (resolution[i] == 0)
                    resolutionOptionsForDialog[i] = new ButtonType(
                            Math.round(bounds.getWidth()) + "x" + Math.round(bounds.getHeight()),
                            ButtonBar.ButtonData.OTHER);
                else
                    resolutionOptionsForDialog[i] = new ButtonType(
                            Math.round(resolution[i]) + "x" + Math.round(resolution[i] * bounds.getHeight() / bounds.getWidth()),
                            ButtonBar.ButtonData.OTHER);
            }
            ButtonType answer = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Which resolution?", resolutionOptionsForDialog);
            // Stays -1 when the dialog is closed without one of the resolution buttons, and the
            // method then returns.
            int answerIndex = -1;
            for (int i = 0; i < resolutionCount; i++) {
                if (answer == resolutionOptionsForDialog[i])
                    answerIndex = i;
            }
            double width;
            if (answerIndex < 0) {
                return;
            } else if (resolution[answerIndex] == 0) {
                width = bounds.getWidth();
            } else if (resolution[answerIndex] > 0) {
                width = resolution[answerIndex];
            } else {
                // Prompts until an integer from 10 to 10000 is entered; a non-integer or an
                // out-of-range value prompts again, and cancelling the dialog stops the capture.
                int res = 1;
                boolean done = false;
                while (!done) {
                    TextInputDialog textInputDialog = new TextInputDialog("" + Config.getInstance().getCustomResolution());
                    textInputDialog.setTitle(License.productName());
                    textInputDialog.setHeaderText(null);
                    textInputDialog.setContentText("Width size (pixels):");
                    Util.applyJMetro(textInputDialog.getDialogPane().getScene());
                    textInputDialog.showAndWait();
                    String resStr = textInputDialog.getResult();
                    if (resStr == null)
                        return;
                    try {
                        res = Integer.parseInt(resStr);
                        if (res < 10) {
                            Util.showMessageDialogFx(Alert.AlertType.WARNING, "Width must be 10 pixels or greater!");
                            continue;
                        }
                        if (res > 10000) {
                            Util.showMessageDialogFx(Alert.AlertType.WARNING, "Width cannot be great than 10,000 pixels!");
                            continue;
                        }
                        done = true;
                    } catch (NumberFormatException e) {
                        Util.showMessageDialogFx(Alert.AlertType.WARNING, "Invalid integer: " + resStr + "\nTry again with a valid integer.\n(If you type 2000, the resolution will 2000x2000 pixels)");
                    }
                }
                // The accepted width becomes the default for the next custom prompt.
                Config.getInstance().setCustomResolution(res);
                width = res;
            }
            Log.info("Taking screenshot..." + getResolution(bounds, width));
            SnapshotParameters params = new SnapshotParameters();
            // One uniform scale maps the on-screen width to the chosen width. For example, 1500
            // over a 750-pixel graph gives 2, a snapshot twice the size both ways.
            double s = width / bounds.getWidth();
            params.setTransform(new Scale(s, s));
            Image image = graphNode.snapshot(params, null);
            if (action == License.Feature.COPY_GRAPH) {
                Log.info("Copying to clipboard...");
                ClipboardContent content = new ClipboardContent();
                content.putImage(image);
                Clipboard.getSystemClipboard().setContent(content);
            } else if (action == License.Feature.SAVE_GRAPH) {
                // Saving asks for a PNG file; a cancelled chooser saves nothing.
                File file = getInstance().showFileChooserFx(true, "png", "PNG");
                if (file != null) {
                    Log.info("Saving to " + file.getAbsolutePath());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // The JavaFX image is converted to an AWT image so ImageIO can write the
                        // PNG.
                        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
                    }
                }
            }
        } catch (Throwable e) {
            Util.reportError(e);
        }
    }

    /**
     * Uses the same height formula as the button labels: 1500 on an 800x600 graph gives
     * "1500x1125".
     */
    private static String getResolution(Bounds bounds, double resolution) {
        return Math.round(resolution) + "x" + Math.round(resolution * bounds.getHeight() / bounds.getWidth());
    }

    /**
     * Labels each value with the current axis's titles. The z line is added only when z is not
     * null, so 2D points show two lines, and the text is set on the FX thread.
     */
    public void displayCoordinatesResult(Number x, Number y, Number z) {
        AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        String coordinatesText = axisAttributes.getTitleX() + " = " + Util.roundCalResult(x) + "\n" +
                axisAttributes.getTitleY() + " = " + Util.roundCalResult(y);
        if (z != null)
            coordinatesText += "\n" + axisAttributes.getTitleZ() + " = " + Util.roundCalResult(z);
        String finalCoordinatesText = coordinatesText;
        Platform.runLater(() -> resultTextArea.setText(finalCoordinatesText));
    }
}
