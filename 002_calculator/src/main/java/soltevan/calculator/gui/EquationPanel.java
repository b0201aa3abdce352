package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;

/**
 * One equation row: an enable check box, up to three equation fields (the 2nd and 3rd for
 * parametric graphs), a colour swatch, a slider line and the result.
 * <p>Setters without the Fx suffix may be called from any thread; getters read copies that are
 * kept up to date, so worker threads can call them.</p>
 */
public class EquationPanel extends VBox {

    /**
     * Static: one field shared by all rows.
     */
    private static TextField longTextField;

    private final CheckBox checkBox = new CheckBox();
    private final Region colorBox = new Region();
    private final Label[] eqLabels = new Label[3];
    private final TextField[] eqFields = new TextField[3];
    private final Label resultLabel = new Label();
    private final HBox sliderBox;
    private final Slider slider = new Slider(-10, 10, 0);
    private final TextField minField = new TextField();
    private final TextField maxField = new TextField();
    private final ToggleButton animButton = new ToggleButton("\u25B6");

    // Copies of the control values for the worker threads
    private final String[] eqTexts = {"", "", ""};
    private final String[] tooltips = {"", "", ""};
    private volatile String resultText = "";
    private volatile String minText, maxText;
    private volatile boolean eqCheck, animSelected, resultVisible = true;
    /**
     * 1 to 3; the arrays are indexed with currentField - 1.
     */
    private volatile int currentField = 1;
    // Caret of the current field when it lost the focus
    private int caret;
    private volatile double sliderValue;
    /**
     * +1 or -1. Only autoReverse flips it.
     */
    private double sliderDirection = 1;
    private String[] variablesKeys;

    // Set while the controls are changed from code, so no edit event is fired
    private boolean lock = false;

    public EquationPanel(String text) {
        this(true, text, null, null, "-10", "10");
    }

    public EquationPanel(boolean enabled, String eq1, String eq2, String eq3, String sliderMin, String sliderMax) {
        getStyleClass().add("equationPanel");

        // Held for the whole constructor, so the listeners report nothing to MainPanel while the
        // controls are set up.
        lock = true;
        checkBox.setSelected(enabled);
        eqCheck = enabled;
        checkBox.setFocusTraversable(false);
        checkBox.selectedProperty().addListener((observable, oldValue, selected) -> {
            eqCheck = selected;
            if (!lock)
                MainPanel.getInstance().eqContainerChanged(this, DialogEvent.CHECK_MARK);
        });

        colorBox.getStyleClass().add("equationColor");
        colorBox.setMinSize(16, 16);
        colorBox.setPrefSize(16, 16);
        colorBox.setMaxSize(16, 16);
        Util.setVisible(false, colorBox);

        HBox line = new HBox(4, checkBox, colorBox);
        line.setAlignment(Pos.CENTER_LEFT);
        String[] texts = {eq1, eq2, eq3};
        for (int i = 0; i < 3; i++) {
            // A 1-based copy of i, since the lambdas cannot capture the loop variable.
            int index = i + 1;
            eqLabels[i] = new Label();
            eqLabels[i].getStyleClass().add("equationLabel");
            eqLabels[i].setMinWidth(Region.USE_PREF_SIZE);
            eqFields[i] = new TextField(texts[i] == null ? "" : texts[i]);
            eqTexts[i] = eqFields[i].getText();
            TextField field = eqFields[i];
            field.getStyleClass().add("equationField");
            HBox.setHgrow(field, Priority.ALWAYS);
            field.textProperty().addListener((observable, oldValue, newValue) -> {
                eqTexts[index - 1] = newValue;
                if (!lock)
                    MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
            });
            field.focusedProperty().addListener((observable, oldValue, focused) -> {
                if (focused) {
                    currentField = index;
                    clearHighlightedTextFields();
                    Util.addRemoveStyleClass(true, field, "highlight");
                    if (variablesKeys != null && Keyboard.getInstance() != null)
                        Keyboard.getInstance().setVariablesKeysFx(variablesKeys);
                    // Not gated by lock, so a focus change always reaches MainPanel.
                    MainPanel.getInstance().eqContainerChanged(this, DialogEvent.GAINED_FOCUS);
                } else {
                    // Kept for requestFocusEqTextCurrent.
                    caret = field.getCaretPosition();
                }
            });
            field.setOnAction(event -> MainPanel.getInstance().eqContainerChanged(this, DialogEvent.ENTER_PRESSED));
            line.getChildren().addAll(eqLabels[i], field);
            // Fields 2 and 3 stay hidden until setParametric.
            if (i > 0)
                Util.setVisible(false, eqLabels[i], field);
        }
        // The "x =" labels show only for parametric graphs, so label 1 starts hidden too.
        Util.setVisible(false, eqLabels[0]);

        // The same defaults that parse falls back to.
        minText = sliderMin == null ? "-10" : sliderMin;
        maxText = sliderMax == null ? "10" : sliderMax;
        minField.setText(minText);
        maxField.setText(maxText);
        minField.setPrefColumnCount(3);
        maxField.setPrefColumnCount(3);
        minField.textProperty().addListener((observable, oldValue, newValue) -> {
            minText = newValue;
            // The range is updated before MainPanel hears of the edit.
            updateSliderRange();
            if (!lock)
                MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
        });
        maxField.textProperty().addListener((observable, oldValue, newValue) -> {
            maxText = newValue;
            updateSliderRange();
            if (!lock)
                MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
        });
        updateSliderRange();
        HBox.setHgrow(slider, Priority.ALWAYS);
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            sliderValue = newValue.doubleValue();
            // Only user moves rewrite field 1; code moves go through setSliderValue and leave the
            // text to the caller.
            if (!lock) {
                setSliderText();
                MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
            }
        });
        animButton.getStyleClass().add("animButton");
        animButton.setFocusTraversable(false);
        animButton.selectedProperty().addListener((observable, oldValue, selected) -> {
            animSelected = selected;
            if (!lock)
                MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
        });
        sliderBox = new HBox(4, minField, slider, maxField, animButton);
        sliderBox.setAlignment(Pos.CENTER_LEFT);
        sliderBox.getStyleClass().add("sliderBox");
        Util.setVisible(false, sliderBox);

        resultLabel.getStyleClass().add("equationResult");
        resultLabel.setWrapText(true);
        Util.setVisible(false, resultLabel);

        getChildren().addAll(line, sliderBox, resultLabel);
        lock = false;
    }

    /**
     * Runs now on the FX thread, otherwise later on it.
     */
    private static void runFx(Runnable runnable) {
        // On the FX thread the change is done before this returns. Other threads queue it, and
        // runLater keeps the order.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }

    /**
     * Changes a control from code, on the FX thread, without firing an edit event.
     */
    private void runFxQuietly(Runnable change) {
        runFx(() -> {
            lock = true;
            change.run();
            lock = false;
        });
    }

    /**
     * Sets the shared field that MainPanel.fxml puts over the rows.
     */
    public static void setLongTextField(TextField field) {
        longTextField = field;
    }

    /**
     * Removes the marking of the current field from every row.
     */
    public static void clearHighlightedTextFields() {
        for (EquationPanel panel : new ArrayList<>(FunctionManager.getInstance().eqPanels)) {
            for (TextField field : panel.eqFields) {
                Util.addRemoveStyleClass(false, field, "highlight");
            }
        }
    }

    /**
     * Moves the shared long-text field over this row's current field.
     */
    public void updateLongTextFieldLayoutFx() {
        // Not in a scene yet: there is nothing to line up with.
        if (longTextField == null || longTextField.getParent() == null) {
            return;
        }
        TextField field = eqFields[currentField - 1];
        // From the field's coordinates through the scene into those of the long field's parent, so
        // it covers the field wherever the row sits.
        Bounds bounds = longTextField.getParent().sceneToLocal(field.localToScene(field.getBoundsInLocal()));
        longTextField.resizeRelocate(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * @param i 1 to 3
     * @return the text of equation field i, never null
     */
    public String getEqText(int i) {
        return eqTexts[i - 1];
    }

    /**
     * Sets the text of equation field i without firing an edit event.
     */
    public void setEqText(int i, String s) {
        // Null is stored as "", so getEqText never returns null.
        String text = s == null ? "" : s;
        // The copy changes at once, before the queued FX change, so a worker reading right after
        // sees the new text.
        eqTexts[i - 1] = text;
        runFxQuietly(() -> eqFields[i - 1].setText(text));
    }

    public String getEqTextCurrent() {
        return getEqText(currentField);
    }

    /**
     * Inserts text at the caret of the current field, in place of its selection, as if typed.
     */
    public void insertTextFx(String text) {
        TextField field = eqFields[currentField - 1];
        // Read before requestFocus, which can change the selection; selectRange puts it back.
        int anchor = field.getAnchor();
        int caret = field.getCaretPosition();
        field.requestFocus();
        field.selectRange(anchor, caret);
        // Keeps the text listener quiet, so exactly one KEY_PRESSED is sent, below.
        lock = true;
        field.replaceSelection(text);
        lock = false;
        MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
    }

    /**
     * Focuses the current field later, as the row may not be in the window yet. The caret stays
     * where it was, so a key of the keypad goes in there instead of replacing the whole text.
     */
    public void requestFocusEqTextCurrent() {
        Platform.runLater(() -> {
            TextField field = eqFields[currentField - 1];
            // The text may have become shorter since the caret was saved.
            int position = Math.min(caret, field.getLength());
            field.requestFocus();
            // After the field's own handling of the focus, which selects or moves the caret
            Platform.runLater(() -> field.positionCaret(position));
        });
    }

    public void requestFocusEqText(int i) {
        // Set before focusing; the focus listener sets the same value.
        currentField = i;
        eqFields[i - 1].requestFocus();
    }

    public boolean isEqTextFieldCurrent(int i) {
        return currentField == i;
    }

    /**
     * @return the error shown on the current field, or ""
     */
    public String getEqTextTooltipCurrent() {
        return tooltips[currentField - 1];
    }

    /**
     * Sets (or with null, clears) the tooltip of field i.
     *
     * @param isError also mark the field and the result as wrong
     */
    public void setEqTooltip(int i, String text, boolean isError) {
        String tooltip = text == null ? "" : text;
        tooltips[i - 1] = tooltip;
        runFx(() -> {
            TextField field = eqFields[i - 1];
            field.setTooltip(tooltip.isEmpty() ? null : new Tooltip(tooltip));
            // Marked as an error only with isError and a non-empty text.
            Util.addRemoveStyleClass(isError && !tooltip.isEmpty(), field, "error");
            Util.addRemoveStyleClass(isError && !tooltip.isEmpty(), resultLabel, "error");
        });
    }

    public boolean isEqCheck() {
        return eqCheck;
    }

    /**
     * Sets the check box; a change fires CHECK_MARK.
     */
    public void setEqCheckBoxFx(boolean selected) {
        // Not quiet: a change goes through the check box listener.
        checkBox.setSelected(selected);
    }

    public void setEqResult(String result) {
        resultText = result == null ? "" : result;
        // A local copy, so a later call cannot change the text this queued update shows.
        String text = resultText;
        runFx(() -> {
            resultLabel.setText(text);
            Util.setVisible(resultVisible && !text.isEmpty(), resultLabel);
        });
    }

    public String getEqResultText() {
        return resultText;
    }

    public void setResultVisible(boolean visible) {
        resultVisible = visible;
        runFx(() -> Util.setVisible(resultVisible && !resultLabel.getText().isEmpty(), resultLabel));
    }

    public void setColorVisible(boolean visible) {
        runFx(() -> Util.setVisible(visible, colorBox));
    }

    /**
     * One colour fills the swatch; more make a gradient.
     *
     * @param vertical the gradient runs bottom to top, otherwise left to right
     */
    public void setColors(List<Color> colors, boolean vertical) {
        Paint paint;
        if (colors.isEmpty()) {
            paint = Color.TRANSPARENT;
        } else if (colors.size() == 1) {
            paint = colors.getFirst();
        } else {
            List<Stop> stops = new ArrayList<>();
            for (int i = 0; i < colors.size(); i++) {
                // Evenly spaced: three colours get stops 0, 0.5 and 1.
                stops.add(new Stop(i / (colors.size() - 1.0), colors.get(i)));
            }
            // Proportional coordinates: (0,1) to (0,0) runs bottom to top, (0,0) to (1,0) left to
            // right.
            paint = new LinearGradient(0, vertical ? 1 : 0, vertical ? 0 : 1, 0, true, CycleMethod.NO_CYCLE, stops);
        }
        runFx(() -> colorBox.setBackground(new Background(new BackgroundFill(paint, null, null))));
    }

    /**
     * Labels the parametric fields with the graph's variables, e.g. "x =", "y =".
     */
    public void setGraphVariables(String[] variables) {
        runFx(() -> {
            for (int i = 0; i < 3; i++) {
                // Missing variables leave the label blank; more than three are ignored.
                eqLabels[i].setText(i < variables.length ? variables[i] + " =" : "");
            }
        });
    }

    /**
     * Shows field 2 (and field 3 in 3D) for parametric graphs, otherwise only field 1.
     */
    public void setParametric(boolean parametric, boolean is3D) {
        runFx(() -> {
            Util.setVisible(parametric, eqLabels[0], eqLabels[1], eqFields[1]);
            Util.setVisible(parametric && is3D, eqLabels[2], eqFields[2]);
            // A hidden field cannot stay current, so field 1 takes over.
            if (!eqFields[currentField - 1].isVisible()) {
                currentField = 1;
            }
        });
    }

    /**
     * The parameter variables of this row, given to the keypad when the row gets focus.
     */
    public void setVariablesKeys(String[] variables) {
        // The array is kept, not copied.
        variablesKeys = variables;
    }

    public void setSliderMode(boolean sliderMode) {
        runFx(() -> Util.setVisible(sliderMode, sliderBox));
    }

    public String getMinText() {
        return minText;
    }

    public String getMaxText() {
        return maxText;
    }

    public void setMinText(String s) {
        minText = s;
        runFxQuietly(() -> minField.setText(s));
    }

    public void setMaxText(String s) {
        maxText = s;
        runFxQuietly(() -> maxField.setText(s));
    }

    /**
     * Moves the slider knob without firing an edit event.
     */
    public void setSliderValue(double value) {
        sliderValue = value;
        runFxQuietly(() -> slider.setValue(value));
    }

    public boolean isAnimButton() {
        return animSelected;
    }

    public void setAnimButton(boolean selected) {
        animSelected = selected;
        runFxQuietly(() -> animButton.setSelected(selected));
    }

    /**
     * Moves the slider one step of (max - min) / steps. At an end it turns back when autoReverse,
     * otherwise it starts again from the other end.
     *
     * @param steps steps from min to max; 0 (Auto) counts as 50
     * @return the new equation text, e.g. "t=1.5"
     */
    public String animateSlider(int steps, boolean autoReverse) {
        double min = parse(minText, -10), max = parse(maxText, 10);
        // E.g. min -10, max 10, Auto: 20 / 50 = 0.4 per call.
        double step = (max - min) / (steps > 0 ? steps : 50);
        double value = sliderValue + sliderDirection * step;
        // A small tolerance, so rounding does not skip the end
        if (value > max + step / 1000 || value < min - step / 1000) {
            if (autoReverse) {
                sliderDirection = -sliderDirection;
                // E.g. at 10 going up by 0.4: 10.4 is past max, so the direction turns and the
                // value becomes 9.6.
                value = sliderValue + sliderDirection * step;
            } else {
                // Wraps around: going up restarts at min, going down at max.
                value = (sliderDirection > 0) ? min : max;
            }
        }
        // Keeps the value in range when a step reaches past both ends.
        value = Math.max(min, Math.min(max, value));
        setSliderValue(value);
        String text = getSliderText(value);
        // Quiet, so no event; the caller gets the text.
        setEqText(1, text);
        return text;
    }

    private void setSliderText() {
        lock = true;
        eqFields[0].setText(getSliderText(sliderValue));
        lock = false;
    }

    /**
     * @return "name=value" with the name before '=' of the first field
     */
    private String getSliderText(double value) {
        String text = getEqText(1);
        int i = text.indexOf('=');
        // "t=1.5" gives "t"; text without '=' is used whole.
        String name = (i == -1) ? text.trim() : text.substring(0, i).trim();
        // Six significant digits: 0.4, stored in binary as 0.40000000000000002..., prints as
        // "0.4", and 1234567 as "1234570".
        return name + "=" + new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }

    private void updateSliderRange() {
        double min = parse(minText, -10), max = parse(maxText, 10);
        // A reversed or equal range is ignored; the slider keeps its last valid one.
        if (min < max) {
            // Restored rather than cleared, since the constructor calls this with lock already
            // set.
            boolean oldLock = lock;
            lock = true;
            slider.setMin(min);
            slider.setMax(max);
            lock = oldLock;
        }
    }

    private static double parse(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
