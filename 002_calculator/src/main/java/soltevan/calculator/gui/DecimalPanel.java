/*
 * Controller for the decimal and number-base preferences, bound to its FXML layout. updateFx
 * copies Config into the controls, and the handlers write user changes back to Config. Most
 * handlers compare the new value with Config, store it and call commit, which rebuilds the decimal
 * formatter and recalculates all functions. The lock flag is raised while controls are set from
 * code, so the math library and precision handlers ignore those changes. Whenever the input or
 * output base is not 10, updateFx disables every decimal control. The latest instance is kept
 * statically, and MainApplication calls fixSizeFx on it after the window is shown.
 */
package soltevan.calculator.gui;

import java.text.DecimalFormatSymbols;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Preferences for decimal settings.
 */
public class DecimalPanel {

    /**
     * Set by the constructor to the most recently created panel; null before the layout is loaded.
     */
    private static DecimalPanel instance;

    /**
     * True while updateFx or applyMathLibraryChangeFx set controls from code; handleMathLibrary
     * and handlePrecision return early while it is set.
     */
    private boolean lock = false;

    /**
     * Math library choice box.
     */
    @FXML
    private ChoiceBox<String> mathLibrary;

    /**
     * Number format choice box.
     */
    @FXML
    private ChoiceBox<String> numberFormat;

    /**
     * Precision of Apfloat.
     */
    @FXML
    private Spinner<Integer> precision;

    /**
     * Limit spinner.
     */
    @FXML
    private Spinner<Integer> limitSpinner;

    /**
     * Scientific spinner.
     */
    @FXML
    private Spinner<Integer> scientificSpinner;

    /**
     * Input base.
     */
    @FXML
    private Spinner<Integer> inputBase;

    /**
     * Output base.
     */
    @FXML
    private Spinner<Integer> outputBase;

    /**
     * Never show scientific result.
     */
    @FXML
    private RadioButton never;

    /**
     * Always show scientific result.
     */
    @FXML
    private RadioButton always;

    /**
     * Show scientific notation based on exponent value.
     */
    @FXML
    private RadioButton when;

    /**
     * Comma as decimal separator.
     */
    @FXML
    private CheckBox separator;

    /**
     * Limit decimal places.
     */
    @FXML
    private CheckBox limit;

    /**
     * Fix decimal places.
     */
    @FXML
    private CheckBox fix;

    /**
     * Multiple instance.
     */
    @FXML
    private CheckBox multiInstance;

    /**
     * Input base radio buttons.
     */
    @FXML
    private RadioButton inputHex;
    /**
     * These four and inputHex are synced by handleInputBase. It selects the button matching the
     * base and clears the rest, so a base such as 3 leaves all four cleared.
     */
    @FXML
    private RadioButton inputDec;
    @FXML
    private RadioButton inputOct;
    @FXML
    private RadioButton inputBin;

    /**
     * Output base radio buttons.
     */
    @FXML
    private RadioButton outputHex;
    /**
     * Synced by handleOutputBase in the same way as the input buttons.
     */
    @FXML
    private RadioButton outputDec;
    @FXML
    private RadioButton outputOct;
    @FXML
    private RadioButton outputBin;

    /**
     * Construct the class.
     */
    public DecimalPanel() {
        instance = this;
    }

    /**
     * @return the instance
     */
    public static DecimalPanel getInstance() {
        return instance;
    }

    /**
     * This method is automatically called after the fxml file has been loaded.
     */
    @FXML
    private void initialize() {
        // Item order matters: index 0 is the double library and index 1 is Apfloat.
        // applyMathLibraryChangeFx stores the selected index plus one, and updateFx selects the
        // stored value minus one.
        mathLibrary.getItems().addAll(new String[]{"Double (Fast)", "Apfloat (High Precision)"});
        // Index order must match the number format value in Config. updateFx selects it directly,
        // and updateLanguageFx maps the formatter's separators back to one of these four indexes.
        numberFormat.getItems().addAll(new String[]{"5,000,000.01", "5 000 000.01", "5 000 000,01", "5.000.000,01"});
        // Precision starts at 1, while decimal places and the scientific exponent limit may be 0;
        // Integer.MAX_VALUE is the only upper bound.
        precision.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, Integer.MAX_VALUE));
        limitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
        scientificSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
        // The base spinners may be absent from the layout, in which case all base setup here is
        // skipped. Their range is 2 to 26, starting at 3.
        if (inputBase != null) {
            inputBase.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 26, 3));
            outputBase.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 26, 3));
        }
        // Controls are filled before any listener is attached, so this first refresh triggers no
        // handler.
        updateFx();
        mathLibrary.getSelectionModel().selectedIndexProperty().addListener(
                (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    handleMathLibrary();
                });
        numberFormat.getSelectionModel().selectedIndexProperty().addListener(
                (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    handleNumberFormat();
                });
        precision.valueProperty().addListener(
                (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    handlePrecision(newValue.intValue());
                });
        limitSpinner.valueProperty().addListener(
                (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    handleLimitSpinner(newValue.intValue());
                });
        scientificSpinner.valueProperty().addListener(
                (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    handleScientific(newValue.intValue());
                });
        if (inputBase != null) {
            inputBase.valueProperty().addListener(
                    (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                        handleInputBase(newValue.intValue());
                    });
            outputBase.valueProperty().addListener(
                    (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                        handleOutputBase(newValue.intValue());
                    });
            // Set after the listeners exist, so a configured base other than the starting 3 fires
            // handleInputBase and handleOutputBase. These store the base, sync the radio buttons
            // and commit; for example, base 10 selects inputDec.
            inputBase.getValueFactory().setValue(Config.getInstance().getInputBase());
            outputBase.getValueFactory().setValue(Config.getInstance().getOutputBase());
        }
    }

    /**
     * Refresh the controls from the current configuration.
     */
    public void updateFx() {
        // The lock covers the whole refresh, so the math library and precision listeners ignore
        // the values set here.
        lock = true;
        Config config = Config.getInstance();
        // For example, input 16 with output 10 gives true, which disables every decimal control
        // below.
        boolean disableDecimal = config.getInputBase() != 10 || config.getOutputBase() != 10;
        // Config stores the library as index plus one, so a stored 1 selects the first item.
        mathLibrary.getSelectionModel().select(Config.getInstance().getMathLibrary() - 1);
        mathLibrary.setDisable(disableDecimal);
        boolean isDoubleLib = Config.getInstance().getMathLibrary() == Config.MATH_LIBRARY_DOUBLE;
        // With the double library the spinner shows 14 and is disabled; the stored precision stays
        // unchanged.
        precision.getValueFactory().setValue(isDoubleLib ? 14 : config.getPrecision());
        precision.setDisable(isDoubleLib || disableDecimal);
        limitSpinner.getValueFactory().setValue(config.getDecimalPlaces());
        // The places spinner and the fix box are enabled only while limiting is on and both bases
        // are 10.
        limitSpinner.setDisable(!config.isLimitDecimalPlaces() || disableDecimal);
        scientificSpinner.getValueFactory().setValue(Config.getInstance().getScientificMaxE());
        scientificSpinner.setDisable(disableDecimal);
        separator.setSelected(config.isComma());
        separator.setDisable(disableDecimal);
        limit.setSelected(config.isLimitDecimalPlaces());
        limit.setDisable(disableDecimal);
        fix.setSelected(config.isFixDecimalPlaces());
        fix.setDisable(!config.isLimitDecimalPlaces() || disableDecimal);
        never.setSelected(config.getShowScientific() == Util.SCIENTIFIC_NEVER);
        never.setDisable(disableDecimal);
        always.setSelected(config.getShowScientific() == Util.SCIENTIFIC_ALWAYS);
        always.setDisable(disableDecimal);
        when.setSelected(config.getShowScientific() == Util.SCIENTIFIC_WHEN);
        when.setDisable(disableDecimal);
        numberFormat.getSelectionModel().select(Config.getInstance().getNumberFormat());
        numberFormat.setDisable(disableDecimal);
        // The multiple-instance box is synced from Config only when License.isGC3 returns true;
        // otherwise it keeps its current state.
        if (License.isGC3()) {
            multiInstance.setSelected(config.isMultipleInstance());
        }
        lock = false;
    }

    /**
     * Never show scientific notation.
     */
    @FXML
    private void handleScientificNever() {
        // Config is written and commit runs only when the mode actually changes, so clicking the
        // radio button that is already selected causes no recalculation.
        int showScientific = Util.SCIENTIFIC_NEVER;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    /**
     * Always show scientific notation.
     */
    @FXML
    private void handleScientificAlways() {
        int showScientific = Util.SCIENTIFIC_ALWAYS;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    /**
     * Show scientific notation based on exponent value.
     */
    @FXML
    private void handleScientificWhen() {
        // The exponent threshold spinner is enabled only while this radio button is selected.
        scientificSpinner.setDisable(!when.isSelected());
        int showScientific = Util.SCIENTIFIC_WHEN;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    /**
     * Use comma as separator.
     */
    @FXML
    private void handleSeparator() {
        boolean selected = separator.isSelected();
        if (Config.getInstance().isComma() != selected) {
            Config.getInstance().setComma(selected);
            commit();
        }
    }

    /**
     * Limit or not limit decimal places.
     */
    @FXML
    private void handleLimitCheckBox() {
        boolean selected = limit.isSelected();
        // The spinner and the fix box follow the checkbox at once, even when Config already
        // matches.
        limitSpinner.setDisable(!selected);
        fix.setDisable(!selected);
        if (Config.getInstance().isLimitDecimalPlaces() != selected) {
            Config.getInstance().setLimitDecimalPlaces(selected);
            commit();
        }
    }

    /**
     * Fix decimal places.
     */
    @FXML
    private void handleFix() {
        boolean selected = fix.isSelected();
        if (Config.getInstance().isFixDecimalPlaces() != selected) {
            Config.getInstance().setFixDecimalPlaces(selected);
            commit();
        }
    }

    /**
     * Changed math library.
     */
    @FXML
    private void handleMathLibrary() {
        // Returns early while lock is set, so a library selected by updateFx or another refresh is
        // not written back or recomputed.
        if (lock) {
            return;
        }
        applyMathLibraryChangeFx();
        commit();
    }

    /**
     * Precision changed.
     */
    @FXML
    private void handlePrecision(int newPrecision) {
        if (lock) {
            return;
        }
        // Only a real change is stored. applyMathLibraryChangeFx then reapplies the library so the
        // new precision takes effect, and commit recalculates.
        if (newPrecision != Config.getInstance().getPrecision()) {
            Config.getInstance().setPrecision(newPrecision);
            applyMathLibraryChangeFx();
            commit();
        }
    }

    /**
     * Limit decimal places number changed.
     */
    @FXML
    private void handleLimitSpinner(int value) {
        // Stored and recalculated on every change of the spinner value, with no lock or equality
        // check.
        Config.getInstance().setDecimalPlaces(value);
        commit();
    }

    /**
     * Scientific max E changed.
     */
    @FXML
    private void handleScientific(int value) {
        Config.getInstance().setScientificMaxE(value);
        commit();
    }

    /**
     * Reset everything.
     */
    @FXML
    private void handleResetAll() {
        // Settings are reset first, so the base values read back below are the reset ones.
        Util.resetAllSettingsFx();
        // updateFx leaves the bases out; set from Config, the listeners sync their radio buttons
        if (inputBase != null) {
            inputBase.getValueFactory().setValue(Config.getInstance().getInputBase());
            outputBase.getValueFactory().setValue(Config.getInstance().getOutputBase());
        }
    }

    /**
     * Changed number format including the number separator.
     */
    @FXML
    private void handleNumberFormat() {
        // The chosen index goes to Config first; updateLanguageFx then rebuilds the formatter from
        // it.
        Config.getInstance().setNumberFormat(numberFormat.getSelectionModel().getSelectedIndex());
        updateLanguageFx();
    }

    /**
     * Allow or disallow user make multiple instances.
     */
    @FXML
    private void handleMultiInstance() {
        // Only stored; no recalculation follows.
        Config.getInstance().setMultipleInstance(multiInstance.isSelected());
    }

    /**
     * Set input base.
     */
    @FXML
    private void handleInputHex() {
        // Only the spinner is set. Its value listener calls handleInputBase, which stores the
        // base, syncs the radio buttons and commits. Setting the value the spinner already holds
        // fires nothing.
        inputBase.getValueFactory().setValue(16);
    }

    /**
     * Set input base.
     */
    @FXML
    private void handleInputDec() {
        inputBase.getValueFactory().setValue(10);
    }

    /**
     * Set input base.
     */
    @FXML
    private void handleInputOct() {
        inputBase.getValueFactory().setValue(8);
    }

    /**
     * Set input base.
     */
    @FXML
    private void handleInputBin() {
        inputBase.getValueFactory().setValue(2);
    }

    /**
     * Set output base.
     */
    @FXML
    private void handleIOutputHex() {
        // Same path as the input buttons, through the output spinner's listener and
        // handleOutputBase.
        outputBase.getValueFactory().setValue(16);
    }

    /**
     * Set output base.
     */
    @FXML
    private void handleIOutputDec() {
        outputBase.getValueFactory().setValue(10);
    }

    /**
     * Set output base.
     */
    @FXML
    private void handleIOutputOct() {
        outputBase.getValueFactory().setValue(8);
    }

    /**
     * Set output base.
     */
    @FXML
    private void handleIOutputBin() {
        outputBase.getValueFactory().setValue(2);
    }

    /**
     * Stores the base, selects the matching radio button if there is one, and reruns updateFx to
     * enable or disable the decimal controls before recalculating. For example, base 2 selects
     * inputBin and disables mathLibrary and the other decimal controls.
     */
    private void handleInputBase(int base) {
        Config.getInstance().setInputBase(base);
        inputBin.setSelected(base == 2);
        inputOct.setSelected(base == 8);
        inputDec.setSelected(base == 10);
        inputHex.setSelected(base == 16);
        updateFx();
        commit();
    }

    /**
     * Works like handleInputBase for the output side. updateFx checks both bases, so the decimal
     * controls come back only once both are 10.
     */
    private void handleOutputBase(int base) {
        Config.getInstance().setOutputBase(base);
        outputBin.setSelected(base == 2);
        outputOct.setSelected(base == 8);
        outputDec.setSelected(base == 10);
        outputHex.setSelected(base == 16);
        updateFx();
        commit();
    }

    private void updateLanguageFx() {
        Util.updateDecimalFormatter();
        // Reads the separators back from the rebuilt formatter and picks the matching format. A
        // '.' decimal separator with a non-breaking space gives 1, ',' with a non-breaking space
        // gives 2, ',' with '.' gives 3, and anything else gives 0.
        DecimalFormatSymbols symbols = Util.getFormatter().getDecimalFormatSymbols();
        int formatIndex;
        if (symbols.getDecimalSeparator() == '.' && symbols.getGroupingSeparator() == '\u00A0') {
            formatIndex = 1;
        } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '\u00A0') {
            formatIndex = 2;
        } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '.') {
            formatIndex = 3;
        } else {
            formatIndex = 0;
        }
        // When the derived index equals the current selection, no change fires and
        // handleNumberFormat is not re-entered.
        numberFormat.getSelectionModel().select(formatIndex);
        MainPanel.getInstance().recompute();
    }

    private void applyMathLibraryChangeFx() {
        // Index 0 is the double library. Its precision is shown as 14 under lock, so
        // handlePrecision does not store 14 into Config.
        boolean isDoubleLibrary = mathLibrary.getSelectionModel().getSelectedIndex() == 0;
        precision.setDisable(isDoubleLibrary);
        lock = true;
        if (isDoubleLibrary) {
            precision.getValueFactory().setValue(14);
        } else {
            precision.getValueFactory().setValue(Config.getInstance().getPrecision());
        }
        lock = false;
        // For example, selecting Apfloat at index 1 stores 2, and updateMathLibrary then applies
        // the library with the precision from Config.
        Config.getInstance().setMathLibrary(mathLibrary.getSelectionModel().getSelectedIndex() + 1);
        Config.getInstance().updateMathLibrary();
    }

    private void commit() {
        // The formatter is rebuilt first, then every function is recalculated through
        // FunctionManager.
        Util.updateDecimalFormatter();
        FunctionManager.getInstance().calculateAll(true, false, false);
    }

    public void fixSizeFx() {
        // prefWidth(-1) computes the preferred width with no height constraint; setting it as the
        // preference keeps the choice box at that width afterwards.
        numberFormat.setPrefWidth(numberFormat.prefWidth(-1));
    }

}
