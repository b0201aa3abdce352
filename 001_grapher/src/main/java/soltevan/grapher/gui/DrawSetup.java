/*
 * Binds the grapher's draw-settings controls to the DrawAttributes of the graph that GraphManager
 * reports as current. updateFx copies the attributes into every control and decides which
 * sections, rows and choices are visible or enabled. Each handler copies one edit back into
 * drawAtt and then calls fireValueChangeEventsFx, which syncs the equation panel and keyboard and
 * asks MainPanel to redraw. A shared lock flag keeps the two directions apart: while it is set,
 * listeners fired by writes from code return without touching drawAtt. Angular ranges are stored
 * in radians and converted to and from the unit shown.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MainPanel.GraphEvent;
import soltevan.grapher.math.Color3f;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.DrawAttributes.ColorType;
import soltevan.grapher.math.DrawAttributes.CoordinateType;
import soltevan.grapher.math.DrawAttributes.DataType;
import soltevan.grapher.math.DrawAttributes.DrawType;
import soltevan.grapher.math.DrawAttributes.GraphType;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.Util3D;

public class DrawSetup extends VBox {

    /**
     * Set by the constructor, so it holds the most recently built panel and getInstance returns
     * null until one exists.
     */
    private static DrawSetup instance;

    public DrawSetup() {
        instance = this;
    }

    public static DrawSetup getInstance() {
        return instance;
    }

    /**
     * Set while controls are written from code or change events are being sent out; most handlers
     * return at once while it is true, so programmatic writes are never copied back into drawAtt.
     */
    private boolean lock = false;
    /**
     * Attributes of the current graph, or null when there is no current graph or its attributes
     * are disabled; updateFx disables the graph and range sections in that case.
     */
    private DrawAttributes drawAtt;

    /**
     * Data-type list; its item order must follow DataType's declaration order, because updateFx
     * selects by ordinal and handleGraphComboBox3 indexes DataType.values() with the selected
     * index.
     */
    @FXML
    ChoiceBox<String> graphComboBox3;

    @FXML
    private Spinner<Double> rangeX1UpDownText, rangeX2UpDownText;
    @FXML
    private Spinner<Double> rangeY1UpDownText, rangeY2UpDownText;
    @FXML
    private Spinner<Double> rangeZ1UpDownText, rangeZ2UpDownText;
    @FXML
    private ChoiceBox<DrawType> drawComboBox;
    @FXML
    private ChoiceBox<String> colorComboBox;
    @FXML
    private ChoiceBox<String> graphComboBox1;
    @FXML
    private ChoiceBox<String> graphComboBox2;

    /**
     * Slider animation steps; the selected index, not the text, is what goes into sliderSteps.
     */
    @FXML
    private ChoiceBox<String> steps;
    /**
     * Slider delay choices; the selected index is written to the static
     * DrawAttributes.sliderDelay, so it is shared rather than kept per graph.
     */
    @FXML
    private ChoiceBox<String> delay;

    @FXML
    private RadioButton xAxisRadioButton;
    @FXML
    private RadioButton yAxisRadioButton;
    @FXML
    private RadioButton zAxisRadioButton;
    @FXML
    private RadioButton degreeRadioButton;
    @FXML
    private RadioButton radianRadioButton;

    @FXML
    private CheckBox clipCheckBox;
    @FXML
    private CheckBox overrideRangeCheckBox;
    @FXML
    private CheckBox shadeCheckBox;
    @FXML
    private CheckBox transparentCheckBox;
    @FXML
    private CheckBox autoReverse;

    @FXML
    private ColorPicker fromColorPanel, toColorPanel, lineColorPanel;

    @FXML
    private TitledPane graph, range, appearance, animation;

    @FXML
    private Pane qualitySliderText;

    @FXML
    private Label xLabel, yLabel, zLabel;

    @FXML
    private Slider resolutionSlider, transparencySlider, shininessSlider, thicknessSlider;

    @FXML
    private TextField resolutionTextField;

    @FXML
    private Button colorSwitchButton, multiButton, contourButton;
    @FXML
    private Region multiRegion;

    /**
     * Runs after FXML injection: it fills the fixed choice lists, installs every listener, and
     * only then syncs the controls from the current graph.
     */
    @FXML
    private void initialize() {

        graphComboBox1.setItems(FXCollections.observableArrayList("2D", "3D", "Variable", "Function"));
        graphComboBox3.setItems(FXCollections.observableArrayList("Equation", "Parametric", "Table", "Table+Label", "Table+Color"));

        colorComboBox.setItems(FXCollections.observableArrayList("Single", "Double", "Multi", "Red-Blue", "Green-Red", "Magenta-Pink", "Blue-Green", "Orange-Magenta", "White-Black"));

        steps.setItems(FXCollections.observableArrayList("Auto", "2", "5", "10", "20", "50", "100", "200", "500", "1000"));
        delay.setItems(FXCollections.observableArrayList("0s", "0.1s", "0.2s", "0.5s", "1s", "2s", "3s", "4s", "5s"));

        // Starts with every draw type; updateFx replaces the list with the subset that fits the
        // current graph.
        drawComboBox.setItems(FXCollections.observableList(Arrays.asList(DrawType.values())));

        // The type and coordinate lists pass the selected text, which their handlers switch on;
        // the data-type list reports only a change of index.
        graphComboBox1.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            handleGraphComboBox1(newValue);
        });
        graphComboBox2.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            handleGraphComboBox2(newValue);
        });
        graphComboBox3.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            handleGraphComboBox3();
        });

        // The spinners are effectively unbounded; keeping the lower end below the upper end is
        // left to setRangeFx.
        rangeX1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeX2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeY1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeY2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeZ1UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));
        rangeZ2UpDownText.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0));

        Util.applyConverterAndSelectAll(rangeX1UpDownText);
        Util.applyConverterAndSelectAll(rangeX2UpDownText);
        Util.applyConverterAndSelectAll(rangeY1UpDownText);
        Util.applyConverterAndSelectAll(rangeY2UpDownText);
        Util.applyConverterAndSelectAll(rangeZ1UpDownText);
        Util.applyConverterAndSelectAll(rangeZ2UpDownText);

        // Each spinner passes its axis index and whether it is the lower end; BigDecimal.valueOf
        // goes through the double's decimal string, so 0.1 arrives as exactly 0.1.
        rangeX1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(0, true, BigDecimal.valueOf(newValue)));
        rangeX2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(0, false, BigDecimal.valueOf(newValue)));
        rangeY1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(1, true, BigDecimal.valueOf(newValue)));
        rangeY2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(1, false, BigDecimal.valueOf(newValue)));
        rangeZ1UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(2, true, BigDecimal.valueOf(newValue)));
        rangeZ2UpDownText.valueProperty().addListener((observable, oldValue, newValue) -> setRangeFx(2, false, BigDecimal.valueOf(newValue)));

        // Typed resolution is committed when the field loses focus, not on each keystroke.
        resolutionTextField.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) handleResolution();
        });
        // Listens to the dragging flag rather than the value, so the handler runs when a drag
        // starts and when it ends, and acts only at the end.
        resolutionSlider.valueChangingProperty().addListener(s -> handleResolutionFx());

        colorComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            handleColorComboBox();
        });

        colorSwitchButton.setText("↔");

        Util3D.addColoPickerToSyncListFx(fromColorPanel);
        Util3D.addColoPickerToSyncListFx(toColorPanel);

        drawComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            handleDrawComboBox();
        });

        // Keeps the contour button as tall as the draw-type list.
        contourButton.prefHeightProperty().bind(drawComboBox.heightProperty());

        thicknessSlider.valueChangingProperty().addListener(s -> handleThicknessSlider());

        shadeCheckBox.setTooltip(new Tooltip("Enable lighting and shadow effects for better visualization"));
        shininessSlider.valueChangingProperty().addListener(s -> handleShininessSlider());
        transparencySlider.valueChangingProperty().addListener(s -> handleTransparencySlider());

        clipCheckBox.setTooltip(new Tooltip("Clip portions of graph that extend beyond the axis range."));

        // Step and delay changes reuse the coordinate and data-type handlers, whose slider
        // branches read these two lists' indices.
        steps.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            handleGraphComboBox2(newValue);
        });
        delay.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            handleGraphComboBox3();
        });

        // Passing false leaves any selected preset selected during this first sync.
        updateFx(false);

    }

    @FXML
    private void handleFromColorPanel() {
        // Only the start color changes; colorType is left as it is.
        drawAtt.colorFrom = new Color3f(fromColorPanel.getValue());
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleToColorPanel() {
        drawAtt.colorTo = new Color3f(toColorPanel.getValue());
        fireValueChangeEventsFx();
    }

    /**
     * Indices 0 and 1 set Single or Double, index 2 opens the multi-color dialog, and indices 3 to
     * 8 are presets that load a fixed pair of end colors and then continue as Double. For example
     * index 3 sets red to blue with colorType Double, after which updateFx shows the list as
     * Double, since it only ever selects index 0, 1 or 2.
     */
    private void handleColorComboBox() {
        if (lock)
            return;

        int selectedIndex = colorComboBox.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 3) {

            Color from, to;
            if (selectedIndex == 3) {
                from = Color.RED;
                to = Color.BLUE;
            } else if (selectedIndex == 4) {
                from = Color.GREEN;
                to = Color.RED;
            } else if (selectedIndex == 5) {
                from = Color.MAGENTA;
                to = Color.PINK;
            } else if (selectedIndex == 6) {
                from = Color.BLUE;
                to = Color.GREEN;
            } else if (selectedIndex == 7) {
                from = Color.ORANGE;
                to = Color.MAGENTA;
            } else if (selectedIndex == 8) {
                from = Color.WHITE;
                to = Color.BLACK;
            } else {
                return;
            }

            drawAtt.colorFrom = new Color3f(from);
            drawAtt.colorTo = new Color3f(to);

        }

        // Multi is not applied here; the dialog is handed drawAtt and the list.
        if (selectedIndex == 2) {
            showMultiColorDialogFx();
        } else {
            // Any index reaching this point other than 0 is 1 or a preset, so all of them become
            // Double.
            drawAtt.colorType = selectedIndex == 0 ? ColorType.Single : ColorType.Double;
            updateFx();
            fireValueChangeEventsFx();
        }
    }

    /**
     * Checks the lock itself because the multi button calls it directly as well as the color list.
     */
    private void showMultiColorDialogFx() {
        if (lock)
            return;
        MultiColorDialog.getInstance().showFx(drawAtt, colorComboBox);
    }

    /**
     * Choosing a different draw type redraws the whole sheet and suppresses the ordinary redraw;
     * choosing the same type again goes through the ordinary redraw only. updateFx sets this value
     * under the lock, so its writes stop at the first check.
     */
    @FXML
    private void handleDrawComboBox() {
        if (lock)
            return;
        DrawType newDrawStyle = drawComboBox.getValue();
        boolean force = drawAtt.drawType != newDrawStyle;
        drawAtt.drawType = newDrawStyle;
        updateFx();
        fireValueChangeEventsFx(!force);
        if (force)
            MainPanel.getInstance().draw(GraphEvent.Sheet);
    }

    /**
     * Parses the field as an integer, mirrors it onto the slider and stores it only when it
     * differs, so leaving the field unedited fires nothing. Text such as 12.5 or abc raises
     * NumberFormatException, shows a warning and leaves drawAtt unchanged; the finally block
     * clears the lock on every path.
     */
    @FXML
    private void handleResolution() {
        if (lock)
            return;
        BigDecimal val;
        try {
            val = BigDecimal.valueOf(Integer.parseInt(resolutionTextField.getText()));
            // The lock is held around the slider write so any handler it triggers returns early.
            lock = true;
            resolutionSlider.setValue(val.intValue());
            lock = false;
            if (!drawAtt.resolution.equals(val)) {
                drawAtt.resolution = val;
                fireValueChangeEventsFx();
            }
        } catch (NumberFormatException e) {
            Util.showMessageDialogFx(AlertType.WARNING, "Invalid integer: " + resolutionTextField.getText());
            return;
        } catch (Exception e) {
            Util.showMessageDialogFx(e);
            return;
        } finally {
            lock = false;
        }
    }

    /**
     * Acts only once dragging has stopped. The value is rounded to a whole number, so 37.6 becomes
     * 38, written into the text field and snapped back onto the slider, and stored only if it
     * differs from the current resolution.
     */
    private void handleResolutionFx() {
        if (lock || resolutionSlider.isValueChanging())
            return;
        BigDecimal val;
        val = BigDecimal.valueOf(Math.round(resolutionSlider.getValue()));
        resolutionTextField.setText(val.toString());
        resolutionSlider.setValue(val.intValue());
        if (!drawAtt.resolution.equals(val)) {
            drawAtt.resolution = val;
            fireValueChangeEventsFx();
        }
    }

    @FXML
    private void handleXAxisRadioButton() {
        // These axis buttons stay disabled unless a non-single color is used on a graph; see
        // updateColorGradualFx.
        drawAtt.colorDirection = DrawAttributes.ColorDirection.X;
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleYAxisRadioButton() {
        drawAtt.colorDirection = DrawAttributes.ColorDirection.Y;
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleZAxisRadioButton() {
        drawAtt.colorDirection = DrawAttributes.ColorDirection.Z;
        fireValueChangeEventsFx();
    }

    private void fireValueChangeEventsFx() {
        fireValueChangeEventsFx(true);
    }

    /**
     * Sends an attribute change out: clears the preset selection, refreshes and syncs the current
     * equation panel, sets the keyboard's variable keys to the graph's parameter variables, then
     * redraws when draw is true and the equation is checked. The lock keeps the panel updates it
     * causes from re-entering the handlers.
     */
    private void fireValueChangeEventsFx(boolean draw) {
        if (lock)
            return;
        lock = true;
        PresetDraw.getInstance().deselectFx();

        EquationPanel eqPanel = GraphManager.getInstance().getCurrentEqPanel();
        MainPanel mainPanel = MainPanel.getInstance();
        mainPanel.updateEqPanel(eqPanel);
        mainPanel.syncSheet(eqPanel);

        Graph graph = GraphManager.getInstance().getCurrentGraph();
        String[] paramVariables = graph.drawAttributes.getParamVariables();
        Keyboard.getInstance().setVariablesKeysFx(paramVariables);

        // Captured before any default text is inserted, so the blank-equation sync at the end runs
        // only when the user already had an equation.
        String eqText = eqPanel.getEqText(1).trim();
        // A blank first equation gets a starter: t=0 for a slider, f(x)=x+1 for the none type.
        if (eqText.trim().isEmpty()) {
            if (graph.drawAttributes.isSlider())
                eqPanel.setEqText(1, "t=0");
            else if (graph.drawAttributes.isNone())
                eqPanel.setEqText(1, "f(x)=x+1");
        }

        // draw is false only when handleDrawComboBox calls this after a type change, and that
        // handler then redraws the whole sheet itself.
        if (draw && eqPanel.isEqCheck()) {
            mainPanel.draw(GraphEvent.KeyPress);
        }
        if (!eqText.isEmpty())
            mainPanel.syncBlankEquationWithCurrentSheet();
        lock = false;
    }

    public void updateFx() {
        updateFx(true);
    }

    /**
     * Reloads every control from the current graph's attributes under the lock, so none of the
     * listeners fired by these writes change drawAtt. resetPreset decides whether the preset list
     * is deselected at the end; initialize passes false. Errors while filling the controls are
     * reported, and the lock is cleared in finally.
     */
    public void updateFx(boolean resetPreset) {
        lock = true;

        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        MainPanel.getInstance().remove.setDisable(currentGraph == null);
        drawAtt = currentGraph == null || !currentGraph.drawAttributes.enabled ? null : currentGraph.drawAttributes;
        graph.setDisable(drawAtt == null);

        graphComboBox2.setDisable(drawAtt == null || drawAtt.isNone());
        graphComboBox3.setDisable(drawAtt == null || drawAtt.isNone());

        // Range and quality controls apply only to graphs that are not tables.
        boolean isNonTableGraph = drawAtt != null && drawAtt.isGraph() && !drawAtt.isTable();
        range.setDisable(!isNonTableGraph);

        // Sliders hide the range section and show the animation section; appearance is shown for
        // graphs, or when nothing is selected.
        Util.setVisible(drawAtt == null || !drawAtt.isSlider(), range);
        Util.setVisible(drawAtt == null || drawAtt.isGraph(), appearance);
        Util.setVisible(drawAtt != null && drawAtt.isSlider(), animation);

        appearance.setDisable(drawAtt == null || !drawAtt.isGraph());
        Util.enableFx(qualitySliderText, isNonTableGraph);

        PresetDraw.getInstance().setDisableFx(drawAtt == null);

        // With no attributes nothing below can be filled; only the multi-color button still needs
        // hiding.
        if (drawAtt == null) {
            Util.setVisible(false, multiButton);
            return;
        }

        try {
            switch (drawAtt.type) {
            case Graph2D:
                graphComboBox1.getSelectionModel().select("2D");
                break;
            case Graph3D:
                graphComboBox1.getSelectionModel().select("3D");
                break;
            case Variable:
                graphComboBox1.getSelectionModel().select("Variable");
                break;
            case Function:
                graphComboBox1.getSelectionModel().select("Function");
                break;
            }

            // The coordinate list is rebuilt for each type: 2D offers two systems, 3D offers
            // three, and other types leave it empty.
            graphComboBox2.getItems().clear();
            if (drawAtt.is2D()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", "Polar"));
                graphComboBox2.getSelectionModel().select(drawAtt.isPolar() ? 1 : 0);
            } else if (drawAtt.is3D()) {
                graphComboBox2.setItems(FXCollections.observableArrayList("Cartesian", "Cylindrical", "Spherical"));
                // In 3D isPolar covers both cylindrical and spherical, so non-polar means
                // Cartesian and polar but not cylindrical means spherical.
                if (!drawAtt.isPolar()) {
                    graphComboBox2.getSelectionModel().select(0);
                } else if (drawAtt.isCylindrical()) {
                    graphComboBox2.getSelectionModel().select(1);
                } else {
                    graphComboBox2.getSelectionModel().select(2);
                }
            } else if (drawAtt.isSlider()) {
                // Sliders use the steps and delay drop lists.
                steps.getSelectionModel().select(drawAtt.sliderSteps);
            }

            // Graphs select their data type by ordinal; sliders select the shared delay index.
            if (drawAtt.isGraph())
                graphComboBox3.getSelectionModel().select(drawAtt.getDataType().ordinal());
            else if (drawAtt.isSlider())
                delay.getSelectionModel().select(DrawAttributes.sliderDelay);

            Util.setEnable(drawAtt != null && !drawAtt.isNone() && !drawAtt.isSlider(), graphComboBox2, graphComboBox3);

            overrideRangeCheckBox.setSelected(!drawAtt.useAxis);

            // Range spinners are editable only when the graph overrides the axis range and is not
            // a table; the degree/radian choice appears only for non-parametric polar-type graphs
            // in that state.
            boolean isRangeEnabled = !drawAtt.useAxis && !drawAtt.isTable();
            boolean showAngleChoice = isRangeEnabled && drawAtt.isPolar() && !drawAtt.isParametric();
            degreeRadioButton.setVisible(showAngleChoice);
            radianRadioButton.setVisible(showAngleChoice);

            if (showAngleChoice) {
                degreeRadioButton.setSelected(drawAtt.degree);
                radianRadioButton.setSelected(!drawAtt.degree);
            }

            // Labels for the range rows: parametric graphs use U in 2D and UV in 3D, other graphs
            // their graph variables, and non-graphs none, so unused rows end up hidden.
            String[] params;
            if (!drawAtt.isGraph())
                params = new String[0];
            else {
                if (drawAtt.isParametric()) {
                    if (drawAtt.type == GraphType.Graph2D) {
                        params = DrawAttributes.U;
                    } else {
                        params = DrawAttributes.UV;
                    }
                } else {
                    params = drawAtt.getGraphVariables();
                }
            }

            updateRangeFx(isRangeEnabled, params, 0, rangeX1UpDownText, rangeX2UpDownText, xLabel);
            updateRangeFx(isRangeEnabled, params, 1, rangeY1UpDownText, rangeY2UpDownText, yLabel);
            updateRangeFx(isRangeEnabled, params, 2, rangeZ1UpDownText, rangeZ2UpDownText, zLabel);

            resolutionTextField.setText(drawAtt.resolution.toString());
            resolutionSlider.setValue(drawAtt.resolution.intValue());

            fromColorPanel.setValue(drawAtt.getColorFrom());
            toColorPanel.setValue(drawAtt.getColorTo());

            // Preset entries 3 to 8 are never selected here, so a graph set from a preset shows as
            // Double.
            if (drawAtt.isColorSingle()) {
                colorComboBox.getSelectionModel().select(0);
            } else if (drawAtt.isColorDouble()) {
                colorComboBox.getSelectionModel().select(1);
            } else
                colorComboBox.getSelectionModel().select(2);

            // A single color clears all three axis buttons; otherwise only the stored direction is
            // selected.
            switch (drawAtt.colorType) {
            case Single:
                xAxisRadioButton.setSelected(false);
                yAxisRadioButton.setSelected(false);
                zAxisRadioButton.setSelected(false);
                break;
            default:
                switch (drawAtt.colorDirection) {
                case X:
                    xAxisRadioButton.setSelected(true);
                    break;
                case Y:
                    yAxisRadioButton.setSelected(true);
                    break;
                case Z:
                    zAxisRadioButton.setSelected(true);
                    break;
                }
                break;
            }

            // Line color is shown only for wireframe, intersection and contour drawing; the
            // contour settings button only for contour.
            Util.setVisible(drawAtt.isDrawWireframe() || drawAtt.isDrawIntersection() || drawAtt.isDrawContour(), lineColorPanel);
            Util.setVisible(drawAtt.isDrawContour(), contourButton);

            lineColorPanel.setValue(drawAtt.colorLine.toColor());

            updateColorGradualFx();

            thicknessSlider.setValue(drawAtt.thickness);

            clipCheckBox.setSelected(drawAtt.clip);

            // Every graph gets Point and Line, tables add Vector, and 3D adds Surface, Wireframe,
            // Contour and Intersection, plus Plane for tables. A 3D table therefore lists eight
            // types and a 2D equation only two.
            ObservableList<DrawType> drawList = FXCollections.observableArrayList();
            drawList.add(DrawType.Point);
            drawList.add(DrawType.Line);
            if (drawAtt.isTable())
                drawList.add(DrawType.Vector);
            if (drawAtt.is3D()) {
                if (drawAtt.isTable())
                    drawList.add(DrawType.Plane);
                drawList.add(DrawType.Surface);
                drawList.add(DrawType.Wireframe);
                drawList.add(DrawType.Contour);
                drawList.add(DrawType.Intersection);
            }
            drawComboBox.setItems(drawList);
            // Set under the lock, so handleDrawComboBox does not treat it as a user change.
            drawComboBox.setValue(drawAtt.drawType);

            shadeCheckBox.setDisable(!drawAtt.is3D());
            shadeCheckBox.setSelected(drawAtt.isShade);

            transparentCheckBox.setSelected(drawAtt.isTransparent);

            // Shininess and transparency are stored as fractions and shown on a 0 to 100 scale, so
            // 0.45 appears as 45.
            shininessSlider.setValue(Math.round(drawAtt.getShininess() * 100));
            shininessSlider.setDisable(!drawAtt.is3D() || !drawAtt.isShade);

            transparencySlider.setValue(Math.round(drawAtt.getTransparency() * 100));
            transparencySlider.setDisable(!drawAtt.isTransparent);

            // The attribute stores the negation of the checkbox.
            autoReverse.setSelected(!drawAtt.notAutoReverse);

            if (resetPreset)
                PresetDraw.getInstance().deselectFx();
        } catch (Exception e) {
            Util.reportError(e);
        } finally {
            lock = false;
        }
    }

    /**
     * Fills one range row: its label is the parameter at paramIndex, and its spinners show the
     * stored range, or 0 when the row is disabled or has no parameter. Rows beyond the end of
     * params are hidden, so with two parameters the Z row disappears.
     */
    private void updateRangeFx(boolean isRangeEnabled, String[] params, int paramIndex, Spinner<Double> spinnerFrom, Spinner<Double> spinnerTo, Label label) {
        boolean hasVar = params.length > paramIndex;
        label.setText(hasVar ? params[paramIndex] : "");
        spinnerFrom.getValueFactory().setValue(hasVar && isRangeEnabled ? getRange(paramIndex, 0).doubleValue() : 0.0);
        spinnerTo.getValueFactory().setValue(hasVar && isRangeEnabled ? getRange(paramIndex, 1).doubleValue() : 0.0);

        Util.setEnable(isRangeEnabled, spinnerFrom, spinnerTo, label);
        Util.setVisible(params.length > paramIndex, spinnerFrom, spinnerTo, label);
    }

    /**
     * Returns the lower end when j is 0 and the upper end otherwise, converted to display units
     * for angular parameters: the first parameter of a non-parametric polar-type graph, and the
     * second of a non-parametric spherical 3D graph.
     */
    private BigDecimal getRange(int i, int j) {
        BigDecimal value;
        if (j == 0)
            value = drawAtt.getFrom(i);
        else
            value = drawAtt.getTo(i);
        // Angular ranges are stored in radians and shown in the selected angle unit.
        if (((i == 0 && !drawAtt.isParametric() && drawAtt.isPolar()) || (i == 1 && !drawAtt.isParametric() && drawAtt.type == GraphType.Graph3D && drawAtt.isSpherical()))) {
            return toDisplayAngle(value);
        } else
            return value;
    }

    /**
     * Stores one end of a range, converting angular input back to radians, then keeps the lower
     * end below the upper end by pushing the other end one unit away. With a range of 0 to 5,
     * entering 7 as the lower end sets the upper end to 8; entering -3 as the upper end sets the
     * lower end to -4.
     */
    private void setRangeFx(int i, boolean from, BigDecimal value) {
        if (lock)
            return;

        // Uses the same angular test as getRange, so a value shown in degrees is stored in
        // radians.
        if (((i == 0 && !drawAtt.isParametric() && drawAtt.isPolar()) || (i == 1 && !drawAtt.isParametric() && drawAtt.type == GraphType.Graph3D && drawAtt.isSpherical()))) {
            value = toRadian(value);
        }

        // The comparison is done in stored units after conversion, so for an angle the extra unit
        // is one radian.
        if (from) {
            if (value.compareTo(drawAtt.getTo(i)) >= 0)
                drawAtt.to[i] = value.add(BigDecimal.ONE);
            drawAtt.from[i] = value;
        } else {
            if (value.compareTo(drawAtt.getFrom(i)) <= 0)
                drawAtt.from[i] = value.subtract(BigDecimal.ONE);
            drawAtt.to[i] = value;
        }
        // updateFx rewrites both spinners so a pushed partner value becomes visible; those writes
        // happen under the lock and do not come back here.
        updateFx();
        fireValueChangeEventsFx();
    }

    /**
     * Converts radians to degrees when the degree option is on, multiplying by 180 and dividing by
     * PI at the configured precision, so PI shows as 180.
     */
    private BigDecimal toDisplayAngle(BigDecimal value) {
        if (drawAtt.degree) {
            return value.multiply(new BigDecimal("180"), Config.getInstance().getMathContext()).divide(BigMath.PI, Config.getInstance().getMathContext());
        }
        return value;
    }

    /**
     * Inverse of toDisplayAngle: with degree on, 90 becomes PI/2; otherwise the value is returned
     * unchanged.
     */
    private BigDecimal toRadian(BigDecimal value) {
        if (drawAtt.degree) {
            return value.multiply(BigMath.PI, Config.getInstance().getMathContext()).divide(new BigDecimal("180"), Config.getInstance().getMathContext());
        }
        return value;
    }

    @FXML
    private void handleClipCheckBox() {
        drawAtt.clip = clipCheckBox.isSelected();
        fireValueChangeEventsFx();
    }

    /**
     * Only the display unit changes while the ranges stay in radians, so no redraw is sent;
     * updateFx reconverts the shown range values.
     */
    @FXML
    private void handleDegreeRadioButton() {
        if (lock)
            return;
        drawAtt.degree = degreeRadioButton.isSelected();
        updateFx();
    }

    /**
     * The checkbox means override, so useAxis is its negation; updateFx then enables or disables
     * the range spinners to match.
     */
    @FXML
    private void handleUseAxisCheckBox() {
        if (lock)
            return;
        drawAtt.useAxis = !overrideRangeCheckBox.isSelected();
        updateFx();
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleShadeCheckBox() {
        // The shininess slider is toggled straight away rather than waiting for the next updateFx.
        boolean selected = shadeCheckBox.isSelected();
        shininessSlider.setDisable(!selected);
        drawAtt.isShade = selected;
        fireValueChangeEventsFx();
    }

    /**
     * Acts once dragging ends; the 0 to 100 slider maps to a fraction, so 45 becomes 0.45.
     */
    @FXML
    private void handleShininessSlider() {
        if (lock || shininessSlider.isValueChanging())
            return;
        drawAtt.shininess = (float) shininessSlider.getValue() / 100;
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleTransparentCheckBox() {
        boolean selected = transparentCheckBox.isSelected();
        transparencySlider.setDisable(!selected);
        drawAtt.isTransparent = selected;
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleTransparencySlider() {
        if (lock || transparencySlider.isValueChanging())
            return;
        drawAtt.transparency = (float) transparencySlider.getValue() / 100;
        fireValueChangeEventsFx();
    }

    /**
     * Thickness is stored before the lock check, so writes from updateFx also set it; the redraw
     * waits until dragging has stopped.
     */
    @FXML
    private void handleThicknessSlider() {
        drawAtt.thickness = (int) thicknessSlider.getValue();
        if (lock)
            return;
        if (!thicknessSlider.isValueChanging())
            fireValueChangeEventsFx();
    }

    @FXML
    private void handleLineColorPanel() {
        drawAtt.colorLine = new Color3f(lineColorPanel.getValue());
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleColorSwitchButton() {
        // The start color is read before colorFrom is replaced, so the two ends swap cleanly.
        Color c1 = drawAtt.getColorFrom();
        drawAtt.colorFrom = new Color3f(drawAtt.getColorTo());
        drawAtt.colorTo = new Color3f(c1);
        fireValueChangeEventsFx();
    }

    @FXML
    private void handleColorMultiButton() {
        showMultiColorDialogFx();
    }

    @FXML
    private void handleContourButton() {
        // Reads the current graph from GraphManager instead of using drawAtt.
        DrawAttributes drawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
        ContourDialog.getInstance().showFx(drawAttributes, drawComboBox);
    }

    @FXML
    private void handleAutoReverse() {
        // Stored without sending a redraw.
        drawAtt.notAutoReverse = !autoReverse.isSelected();
    }

    /**
     * 2D and 3D also apply the graph defaults, while Variable and Function only change the type;
     * isAuto is cleared for every choice. The table view is refreshed before the redraw when the
     * result is a table.
     */
    @FXML
    private void handleGraphComboBox1(String selectedItem) {
        if (lock)
            return;
        drawAtt.isAuto = false;
        switch (selectedItem) {
        case "2D":
            drawAtt.setType(GraphType.Graph2D);
            drawAtt.applyGraphDefaults();
            break;
        case "3D":
            drawAtt.setType(GraphType.Graph3D);
            drawAtt.applyGraphDefaults();
            break;
        case "Variable":
            drawAtt.setType(GraphType.Variable);
            break;
        case "Function":
            drawAtt.setType(GraphType.Function);
            break;
        }
        updateFx();
        if (drawAtt.isTable())
            MainPanel.getInstance().updateTable();
        fireValueChangeEventsFx();
    }

    /**
     * Called from both the coordinate list and the steps list: for graphs it applies the named
     * coordinate system, for sliders it stores the steps index and sends nothing.
     */
    @FXML
    private void handleGraphComboBox2(String selectedItem) {
        if (lock)
            return;
        if (drawAtt.isGraph()) {
            switch (selectedItem) {
            case "Cartesian":
                drawAtt.setCoordinates(CoordinateType.Cartesian);
                break;
            case "Polar":
                drawAtt.setCoordinates(CoordinateType.Polar);
                break;
            case "Cylindrical":
                drawAtt.setCoordinates(CoordinateType.Cylindrical);
                break;
            case "Spherical":
                drawAtt.setCoordinates(CoordinateType.Spherical);
                break;
            }
            updateFx();
            if (drawAtt.isTable())
                MainPanel.getInstance().updateTable();
            fireValueChangeEventsFx();
        } else if (drawAtt.isSlider()) {
            drawAtt.sliderSteps = steps.getSelectionModel().getSelectedIndex();
        }
    }

    @FXML
    private void handleGraphComboBox3() {
        if (lock)
            return;
        if (drawAtt.isGraph()) {
            // Indices 2 to 4 are the three table variants. Table mode is switched before the data
            // type is set, so choosing Table at index 2 first turns table mode on and then sets
            // DataType.values()[2].
            boolean isTable = graphComboBox3.getSelectionModel().getSelectedIndex() >= 2;
            drawAtt.switchTableAttributes(isTable, true);
            drawAtt.setDataType(DataType.values()[graphComboBox3.getSelectionModel().getSelectedIndex()]);
            updateFx();
            if (drawAtt.isTable())
                MainPanel.getInstance().updateTable();
            fireValueChangeEventsFx();
        } else if (drawAtt.isSlider()) {
            // The delay is stored in a static field and is shared between sliders.
            DrawAttributes.sliderDelay = delay.getSelectionModel().getSelectedIndex();
        }
    }

    void updateColorGradualFx() {
        // The axis choice matters only for a non-single color on a graph that does not take its
        // colors from a table index.
        boolean axisGradientEnabled = !drawAtt.isColorSingle() && drawAtt.isGraph() && !drawAtt.isTableColorIndex();
        xAxisRadioButton.setDisable(!axisGradientEnabled);
        yAxisRadioButton.setDisable(!axisGradientEnabled);
        zAxisRadioButton.setDisable(!axisGradientEnabled);
        // Button labels come from XY in 2D and XYZ otherwise; the third button is hidden when
        // there is no third name.
        String[] variables = drawAtt.is2D() ? DrawAttributes.XY : DrawAttributes.XYZ;
        xAxisRadioButton.setText(variables[0]);
        yAxisRadioButton.setText(variables[1]);
        if (variables.length > 2) {
            zAxisRadioButton.setText(variables[2]);
            zAxisRadioButton.setVisible(true);
        } else
            zAxisRadioButton.setVisible(false);

        // The start picker shows for Single and Double, the end picker and swap button only for
        // Double, and the multi button only for Multi.
        Util.setVisible(drawAtt.colorType != ColorType.Multi, fromColorPanel);
        Util.setVisible(drawAtt.colorType == ColorType.Double, toColorPanel, colorSwitchButton);
        Util.setVisible(drawAtt.colorType == ColorType.Multi, multiButton);

        // Builds a preview of the multi-color gradient by mapping each stop value onto 0 to 1;
        // values -2, 0 and 6 give positions 0, 0.25 and 1.
        if (drawAtt.colorType == ColorType.Multi) {
            List<Stop> stops = new ArrayList<>();
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (ColorGradient color : drawAtt.colorGradients) {
                double v = color.value.doubleValue();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            for (ColorGradient color : drawAtt.colorGradients) {
                stops.add(new Stop((color.value.doubleValue() - min) / (max - min), color.color.toColor(1)));
            }
            // Proportional coordinates running from the left edge to the right edge, so the
            // preview stretches across the whole region.
            LinearGradient fill = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops);
            multiRegion.setBackground(new Background(new BackgroundFill(fill, CornerRadii.EMPTY, Insets.EMPTY)));
            multiButton.setPadding(new Insets(2));
        } else {
            // Attributes that are not graphs clear the pickers with null.
            fromColorPanel.setValue(drawAtt.isGraph() ? drawAtt.getColorFrom() : null);
            if (drawAtt.isColorDouble()) {
                toColorPanel.setValue(drawAtt.isGraph() ? drawAtt.getColorTo() : null);
            }
        }
    }

    /**
     * Freezes both lists at their current computed preferred widths and gives the three color
     * pickers the color list's preferred height.
     */
    public void fixSizeFx() {
        drawComboBox.setPrefWidth(drawComboBox.prefWidth(-1));
        colorComboBox.setPrefWidth(colorComboBox.prefWidth(-1));
        fromColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
        toColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
        lineColorPanel.setPrefHeight(colorComboBox.prefHeight(-1));
    }

}
