package soltevan.calculator.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FuncInfo;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Keypad tab: keys, variable keys, the list of defined variables and functions, and the keypad
 * settings (angle unit, fraction, basic or advanced keypad).
 */
public class Keyboard {

    /**
     * Set by the constructor, so it holds the last Keyboard the FXML loader built, and is null
     * before that.
     */
    private static Keyboard instance;

    /**
     * Angle unit, fraction and advanced settings; hidden in the grapher, which computes in radians
     * without fractions.
     */
    @FXML
    private HBox settings;

    @FXML
    private RadioButton radian;
    @FXML
    private RadioButton degree;
    @FXML
    private RadioButton gradian;

    @FXML
    private CheckBox fraction;

    @FXML
    private CheckBox advanced;

    /**
     * Function keys, shown only with the advanced keypad.
     */
    @FXML
    private Pane advancedKeys;

    /**
     * Variable keys.
     */
    @FXML
    private Button var1;
    @FXML
    private Button var2;
    @FXML
    private Button var3;

    /**
     * Defined variables and functions; a click inserts the name.
     */
    @FXML
    private ListView<String> varList;

    /**
     * Construct the class.
     */
    public Keyboard() {
        instance = this;
    }

    /**
     * @return the instance
     */
    public static Keyboard getInstance() {
        return instance;
    }

    /**
     * This method is automatically called after the fxml file has been loaded.
     */
    @FXML
    private void initialize() {
        // Under License.isGC3 the whole settings row stays hidden, whatever updateFx later shows
        // inside it.
        Util.setVisible(!License.isGC3(), settings);
        varList.setOnMouseClicked(event -> {
            String item = varList.getSelectionModel().getSelectedItem();
            if (item != null) {
                // "a = 5" inserts "a", "f(x,y)" inserts "f("
                insert(item.contains(" = ") ? item.substring(0, item.indexOf(" = ")) : item.substring(0, item.indexOf('(') + 1));
            }
        });
        // The first sync from Config; later changes call updateFx again.
        updateFx();
    }

    /**
     * Refresh the controls from the current configuration.
     */
    public void updateFx() {
        Config config = Config.getInstance();
        boolean isAdvanced = config.isAdvancedKeypad();
        advanced.setSelected(isAdvanced);
        // Without the advanced keypad Config reads degrees and no fractions, so those controls go too.
        Util.setVisible(isAdvanced, advancedKeys, radian, degree, gradian, fraction);
        int angleUnit = config.getAngleUnit();
        // At most one button matches; an angle unit other than the three leaves none selected.
        radian.setSelected(angleUnit == Evaluator.ANGLE_RADIAN);
        degree.setSelected(angleUnit == Evaluator.ANGLE_DEGREE);
        gradian.setSelected(angleUnit == Evaluator.ANGLE_GRADIAN);
        fraction.setSelected(config.isFraction());
    }

    /**
     * Refreshes the list of defined variables and functions. Called after a computation, also from
     * worker threads: the tables are read here and the list is set on the FX thread.
     */
    public void updateVarList() {
        Evaluator<? extends Number> evaluator = Evaluator.getInstance();
        List<String> items = new ArrayList<>();
        // Copying into a TreeMap sorts the names and walks a copy rather than the live table.
        for (Map.Entry<String, ? extends Number> var : new TreeMap<>(evaluator.getVarTable()).entrySet()) {
            // "~" is the previous result, not a variable
            if (!var.getKey().equals("~")) {
                items.add(var.getKey() + " = " + Util.roundCalResult(var.getValue()));
            }
        }
        for (Map.Entry<String, FuncInfo> func : new TreeMap<>(evaluator.getFuncTable()).entrySet()) {
            List<MathExpression> functions = func.getValue().getFunctions();
            // A function with no definitions is listed as "f()".
            List<String> params = functions.isEmpty() ? List.of() : functions.getFirst().getParamList();
            items.add(func.getKey() + "(" + String.join(",", params) + ")");
        }
        // The items are built before runLater, so the FX thread only swaps the list and never
        // reads the tables.
        Platform.runLater(() -> varList.getItems().setAll(items));
    }

    /**
     * Relabels the variable keys, e.g. {"x", "y"} or {"u"}; the keys left over are hidden.
     */
    public void setVariablesKeysFx(String[] variables) {
        // There are only three keys: names past the third get no key.
        Button[] keys = {var1, var2, var3};
        for (int i = 0; i < keys.length; i++) {
            keys[i].setVisible(i < variables.length);
            if (i < variables.length) {
                keys[i].setText(variables[i]);
            }
        }
    }

    /**
     * Inserts the key's text, or its user data when the key shows something else (e.g. "sin(").
     */
    @FXML
    private void handleKey(ActionEvent event) {
        Button key = (Button) event.getSource();
        // User data takes precedence; a key without it inserts its label.
        insert(key.getUserData() != null ? key.getUserData().toString() : key.getText());
    }

    /**
     * The decimal separator of the chosen number format.
     */
    @FXML
    private void handleDecimal() {
        insert(String.valueOf(MathExpression.DECIMAL_CHAR));
    }

    /**
     * The parameter separator, ';' when the decimal separator is a comma.
     */
    @FXML
    private void handleComma() {
        insert(String.valueOf(MathExpression.PARAMETER_COMMA_CHAR));
    }

    @FXML
    private void handleRadian() {
        setAngleUnit(Evaluator.ANGLE_RADIAN);
    }

    @FXML
    private void handleDegree() {
        setAngleUnit(Evaluator.ANGLE_DEGREE);
    }

    @FXML
    private void handleGradian() {
        setAngleUnit(Evaluator.ANGLE_GRADIAN);
    }

    @FXML
    private void handleFraction() {
        Config.getInstance().setFraction(fraction.isSelected());
        // Results in the equations follow the new fraction setting only after this recompute.
        recompute();
    }

    @FXML
    private void handleAdvanced() {
        // The order matters: Config is set first, updateMathLibrary reads it, updateFx shows what
        // it now reports, and recompute uses the new evaluator.
        Config.getInstance().setAdvancedKeypad(advanced.isSelected());
        // The angle unit and fraction mode in force depend on the keypad, so the evaluator is
        // rebuilt.
        Config.getInstance().updateMathLibrary();
        updateFx();
        recompute();
    }

    private void setAngleUnit(int angleUnit) {
        Config.getInstance().setAngleUnit(angleUnit);
        recompute();
    }

    private void recompute() {
        // Every equation is computed again so results follow the changed setting.
        FunctionManager.getInstance().calculateAll(true, false, false);
    }

    private static void insert(String text) {
        EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        // With no current equation a key press does nothing.
        if (eqPanel != null) {
            eqPanel.insertTextFx(text);
        }
    }
}
