/*
 * Static helpers shared by the calculator's GUI for number formatting and parsing, dialogs,
 * serialization, settings paths and styling. Two DecimalFormat instances are set from Config by
 * updateDecimalFormatter, which has to run after settings change. roundCalResult formats results
 * with them and createNumberBig parses input with the same symbols, so input and output agree.
 * Dialog helpers ending in Fx must be called on the JavaFX application thread and block until
 * closed, while the counterparts without that suffix post their work through Platform.runLater.
 * The cancel dialog shares the isLoading and cancelDialogStreamClosed flags between a timer
 * thread, the FX thread and the loading code.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.FileSystems;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.StringConverter;

import jfxtras.styles.jmetro.JMetro;
import jfxtras.styles.jmetro.Style;

import org.apfloat.Apcomplex;
import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.ApfloatRuntimeException;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.ErrorLogDialog;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.Num;

public class Util {

    /**
     * Read once at class load from the "debug" system property; any value other than "true" (case
     * ignored) gives false.
     */
    public static final boolean DEBUG = Boolean.parseBoolean(System.getProperty("debug", "false"));
    /**
     * Compared with Config's getShowScientific in roundCalResult; in the BigDecimal path any value
     * other than ALWAYS or WHEN acts like NEVER.
     */
    public static final int SCIENTIFIC_NEVER = 1;
    public static final int SCIENTIFIC_ALWAYS = 2;
    public static final int SCIENTIFIC_WHEN = 3;

    /**
     * The static block sets it only on Windows and macOS, from install paths.
     */
    public static boolean APPSTORE = false;

    /**
     * Created on the first delayed display and reused afterwards; only its content text changes
     * between loads.
     */
    private static javafx.scene.control.Alert loadingAlert;
    /**
     * Cached by getAppDataDir after the first call; null means not yet computed.
     */
    private static String appDataDir = null;
    /**
     * True from showCancelDialog until closeCancelDialog; the delayed thread checks it twice, so a
     * load that ends within half a second never shows the alert.
     */
    private static boolean isLoading = false;
    /**
     * One-shot flag set when the cancel dialog closes the stream, read and cleared by
     * isCancelDialogStreamClosed.
     */
    private static boolean cancelDialogStreamClosed = false;

    /**
     * Scientific formatter; updateDecimalFormatter overwrites its symbols and fraction digits, so
     * the pattern mainly supplies the exponent form.
     */
    private static final DecimalFormat formatterE = new DecimalFormat("0.#E0");
    /**
     * Plain formatter used both for output and for parsing input; parse is tightened so that a
     * partial match fails.
     */
    private static final DecimalFormat formatter = new DecimalFormat() {
        private static final long serialVersionUID = 1L;
        @Override
        public Number parse(String text, ParsePosition pos) {
            // Upper-casing lets a lower-case exponent such as 1e5 match the E separator.
            text = text.toUpperCase();
            if (text.contains("E+")) {
                // Text like 1E+5 is turned into 1E5 before parsing.
                text = text.replaceAll("E\\+", "E");
            }
            Number value = super.parse(text, pos);
            // Check if whole line is not parsed, NumberFormatException won't be thrown
            if (pos.getIndex() != text.length()) {
                // Example: for "12abc" parsing stops at index 2 of 5, so null is returned instead
                // of 12, and callers treat null as invalid.
                return null;
            }
            return value;
        }
    };

    static {
        // Makes parse return BigDecimal, which createNumberBig relies on when it casts the result.
        formatter.setParseBigDecimal(true);
        // Spaces are removed because the product name is searched for inside install paths.
        final String productWithoutSpace = License.productName().replaceAll(" ", "");

        if (License.isWinOS()) {
            // On Windows the flag depends on the Java runtime path, on macOS on the user home
            // path.
            APPSTORE = System.getProperty("java.home").contains(productWithoutSpace);
        } else if (License.isMacOS()) {
            APPSTORE = System.getProperty("user.home").contains(productWithoutSpace);
        }
    }

    /**
     * Copies the configured separators into both formatters and into MathExpression; call it
     * whenever number-format settings change and before formatting or parsing.
     */
    public static void updateDecimalFormatter() {
        DecimalFormatSymbols symbols = getDecimalFormatSymbols();

        formatter.setDecimalFormatSymbols(symbols);
        formatterE.setDecimalFormatSymbols(symbols);

        updateDecimalFormatter(formatter);
        updateDecimalFormatter(formatterE);

        // A comma decimal separator would clash with comma-separated function arguments, so the
        // argument separator becomes ';' then; e.g. format 2 gives decimal ',' and argument
        // separator ';'.
        MathExpression.PARAMETER_COMMA_CHAR = ((symbols.getDecimalSeparator() == ',') ? ';' : ',');
        MathExpression.DECIMAL_CHAR = symbols.getDecimalSeparator();
    }

    private static DecimalFormatSymbols getDecimalFormatSymbols() {
        // Starts from the default locale's symbols, so the minus sign, exponent and other symbols
        // not set below keep their locale values.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        switch (Config.getInstance().getNumberFormat()) {
            // Format 0 gives text like 1,234.5.
            case 0 -> {
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');
            }
            case 1 -> {
                symbols.setDecimalSeparator('.');
                // Grouping by non-breaking space, e.g. 1 234.5.
                symbols.setGroupingSeparator('\u00A0');
            }
            case 2 -> {
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('\u00A0');
            }
            // Format 3 gives text like 1.234,5.
            case 3 -> {
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
            }
            default -> { /* keep the locale's symbols */ }
        }
        return symbols;
    }

    /**
     * With limiting off, maximum fraction digits is Integer.MAX_VALUE, so every digit of a
     * BigDecimal is kept; with isFixDecimalPlaces on, short values are padded, e.g. 2 places turn
     * 1.5 into 1.50.
     */
    private static void updateDecimalFormatter(DecimalFormat format) {
        format.setGroupingUsed(Config.getInstance().isComma());

        int decimalPlaces = Config.getInstance().getDecimalPlaces();

        format.setMinimumFractionDigits(Config.getInstance().isFixDecimalPlaces() ? decimalPlaces : 0);
        format.setMaximumFractionDigits(Config.getInstance().isLimitDecimalPlaces() ? decimalPlaces : Integer.MAX_VALUE);
    }

    /**
     * Returns display text for a result; null gives an empty string, and Num and Float values skip
     * the formatters and use their own toString.
     */
    public static String roundCalResult(Number num) {
        if (num == null)
            return "";

        if (num instanceof Num || num instanceof Float) {
            return num.toString();
        }

        Number rounded;

        // Non-decimal output base: the evaluator's math library converts the value, and the text
        // is upper-cased so letter digits appear in capitals.
        if (Config.getInstance().getOutputBase() != 10) {
            rounded = Evaluator.getInstance().getMath().toRadix(num, Config.getInstance().getOutputBase());
            return Evaluator.getInstance().getMath().toString(rounded).toUpperCase();
        } else {
            int decimalPlaces = Config.getInstance().getDecimalPlaces();

            // An exponent outside int range cannot be held in a BigDecimal scale, so such values
            // are handled by Apfloat alone.
            if (num instanceof Apfloat && (((Apfloat) num).scale() > Integer.MAX_VALUE
                    || ((Apfloat) num).scale() < Integer.MIN_VALUE)) {
                if (Config.getInstance().isLimitDecimalPlaces()) {
                    // Precision scale + decimalPlaces keeps decimalPlaces digits after the point,
                    // e.g. scale 3 with 2 places gives precision 5, so 123.456 becomes 123.46; the
                    // guard skips rounding when that precision would not be positive.
                    long scale = ((Apfloat) num).scale();
                    if (scale > -decimalPlaces)
                        num = ApfloatMath.roundToPrecision((Apfloat) num, scale + decimalPlaces,
                                RoundingMode.HALF_UP);
                    // If rounding left zero, its text is returned without any scientific handling.
                    if (Apcomplex.ZERO.compareTo((Apfloat) num) == 0) {
                        return num.toString();
                    }
                }
                if (Config.getInstance().getShowScientific() == Util.SCIENTIFIC_NEVER) {
                    try {
                        // toString(true) asks Apfloat for the non-exponent form; if Apfloat
                        // throws, the default form is used.
                        return ((Apfloat) num).toString(true);
                    } catch (ApfloatRuntimeException e) {
                        return num.toString();
                    }
                }
                return num.toString();
            }

            // Going through toString into BigDecimal lets DecimalFormat format an exact decimal
            // rather than a double.
            if (num instanceof Apfloat) {
                // Rounded to the precision, without the guard digits of the computation
                rounded = new BigDecimal(num.toString()).round(Config.getInstance().getMathContext());
            } else {
                // Any other Number type is formatted as it is.
                rounded = num;
            }

            boolean showSci;

            // The default case, though listed first, matches only values other than the two cases
            // below.
            switch (Config.getInstance().getShowScientific()) {
                default:
                    showSci = false;
                    break;
                case SCIENTIFIC_ALWAYS:
                    showSci = true;
                    break;
                case SCIENTIFIC_WHEN:
                    // Formats once in scientific form only to read the exponent, e.g. 0.0000123
                    // gives something like 1.23E-5, so e is -5.
                    String output = formatterE.format(rounded);

                    int indexOfE = output.indexOf('E');
                    int e = Integer.parseInt(output.substring(indexOfE + 1));

                    // With scientificMaxE 10, an exponent of 12 goes scientific and an exponent of
                    // 5 does not.
                    showSci = Math.abs(e) >= Config.getInstance().getScientificMaxE();

                    if (!showSci) {
                        // Very small numbers whose digits lie beyond the allowed decimal places
                        // are shown in scientific form instead of as zeros
                        if (e < 0 && Math.abs(e) > formatter.getMaximumFractionDigits()) {
                            // Example: with 4 decimal places allowed, 0.0000123 has e -5 and would
                            // show as 0 in plain form, so the scientific text already computed is
                            // returned.
                            return output;
                        }
                    }
                    break;
            }
            // The chosen formatter applies the grouping and decimal-place settings set by
            // updateDecimalFormatter.
            return (showSci ? formatterE : formatter).format(rounded);
        }
    }

    /**
     * Logs the full throwable, then shows the root-cause message later on the FX thread; callable
     * from any thread.
     */
    public static void reportError(Throwable e) {
        Log.exception(e);
        reportError(getMessage(e));
    }

    /**
     * Queues the dialog on the FX thread and returns at once.
     */
    public static void reportError(final String msg) {
        Platform.runLater(() -> reportErrorAndWaitFx(msg));
    }

    /**
     * Like reportError, but must run on the FX thread and blocks until the dialog is dismissed.
     */
    public static void reportErrorAndWaitFx(Throwable e) {
        Log.exception(e);
        reportErrorAndWaitFx(getMessage(e));
    }

    public static void reportErrorAndWaitFx(String msg) {
        // Ends any pending or open loading alert before the error is shown.
        closeCancelDialog();

        String followup = "Would you like to send us the error log to help you with this problem?";
        String message = msg + "\n\n" + followup;
        Log.info("ReportError: " + message);

        // Only an explicit Yes opens the error log dialog; No or closing the window does not.
        if (ButtonType.YES == showAlertAndWaitFx(Alert.AlertType.ERROR, message,
                ButtonType.YES, ButtonType.NO)) {
            ErrorLogDialog.showFx(true);
        }
    }

    /**
     * Queues the warning on the FX thread and returns at once; callable from any thread.
     */
    public static void reportWarning(final String message) {
        Platform.runLater(() -> reportWarningAndWaitFx(message));
    }

    public static void reportWarningAndWaitFx(String message) {
        Log.info("ReportWarning: " + message);
        showAlertAndWaitFx(Alert.AlertType.WARNING, message);
    }

    /**
     * The owner defaults to the main stage.
     */
    public static ButtonType showAlertAndWaitFx(Alert.AlertType alertType, String message, ButtonType... buttons) {
        return showAlertAndWaitFx(alertType, MainApplication.getStage(), message, buttons);
    }

    /**
     * Blocks on the FX thread until closed and returns the pressed button; callers compare with
     * ==, which also works when the result is null.
     */
    public static ButtonType showAlertAndWaitFx(Alert.AlertType alertType, Window owner, String message, ButtonType... buttons) {
        Log.info("Alert: " + message);
        Alert alert = new Alert(alertType, message, buttons);
        alert.initOwner(owner);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle(License.productName());
        alert.setHeaderText(null);
        // Lets the window's close control dismiss the alert even when none of the given buttons is
        // a cancel button.
        alert.getDialogPane().getScene().getWindow()
                .setOnCloseRequest(event -> alert.close());

        applyJMetro(alert.getDialogPane().getScene());

        alert.showAndWait();
        return alert.getResult();
    }

    /**
     * Returns the entered text, or null when the dialog is cancelled; unlike the alerts, no owner
     * is set here.
     */
    public static String showInputAndWaitFx(String question, String defaultValue) {

        TextInputDialog dialog = new TextInputDialog(defaultValue);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle(License.productName());
        dialog.setHeaderText(null);
        dialog.setContentText(question);

        applyJMetro(dialog.getDialogPane().getScene());

        // Traditional way to get the response value. showAndWait returns Optional with
        // getter method.
        Optional<String> result = dialog.showAndWait();

        return result.orElse(null);
    }

    /**
     * Uses the innermost cause's message, or its toString when it has none, prefixed with "Error:
     * "; e.g. a RuntimeException wrapping IOException("disk full") gives "Error: disk full".
     */
    public static String getMessage(Throwable e) {
        e = getCause(e);
        String msg;
        if (e.getMessage() != null)
            msg = e.getMessage();
        else
            msg = e.toString();
        return "Error: " + msg;
    }

    /**
     * Follows getCause links to the deepest one, stopping at null, at a throwable that is its own
     * cause, or after at most twelve steps, so a cycle of several throwables cannot loop forever.
     */
    private static Throwable getCause(Throwable e) {
        Throwable cause;
        Throwable result = e;
        int i = 0;

        while (null != (cause = result.getCause()) && (result != cause)) {
            result = cause;
            // i is compared before it is incremented, so the break happens on the twelfth step up
            // the chain.
            if (i++ > 10) {
                break;
            }
        }

        return result;
    }

    /**
     * Recurses through nested panes and sets the disable flag on each node directly, not only on
     * the top pane.
     */
    public static void enableFx(Pane panel, boolean enable) {
        panel.setDisable(!enable);
        for (Node c : panel.getChildren()) {
            if (c instanceof Pane) {
                enableFx((Pane) c, enable);
            } else {
                c.setDisable(!enable);
            }
        }
    }

    /**
     * Writes obj with Java serialization, replacing the file; any failure, including an object
     * that cannot be serialized, goes to reportError instead of being thrown.
     */
    public static void saveObject(Object obj, File file) {
        Log.info("Saving file: " + file.toString());
        try (OutputStream fileOutput = new FileOutputStream(file);
                ObjectOutputStream out = new ObjectOutputStream(fileOutput)) {
            out.writeObject(obj);
        } catch (Exception e) {
            Util.reportError(e);
        }
    }

    /**
     * Builds the settings directory path on first call and caches it, ending in the platform
     * separator; later calls return the cached string even if a folder could not be created.
     */
    public static String getAppDataDir() {
        if (appDataDir == null) {
            String sep = FileSystems.getDefault().getSeparator();

            boolean innerDir = true;
            if (License.isWinOS()) {
                appDataDir = System.getenv("APPDATA");
            } else if (License.isMacOS()) {
                // This path already ends with "/", so no separator is appended below.
                appDataDir = System.getProperty("user.home") + "/Library/Preferences/";
            } else if (License.isLinuxOS()) {
                // Check for snap based installation
                String snapUserCommon = System.getenv("SNAP_USER_COMMON");
                // Inside that snap package, its common user folder is used as it is, without the
                // two extra folders added below.
                if ("grapher".equals(System.getenv("SNAP_NAME"))
                        && snapUserCommon != null) {
                    appDataDir = snapUserCommon;
                    innerDir = false;
                } else {
                    appDataDir = System.getProperty("user.home") + "/.config";
                }
            } else {
                // Other systems use an empty base, so the path becomes just the separator before
                // any folders are added.
                appDataDir = "";
            }

            if (!appDataDir.endsWith(sep)) {
                appDataDir += sep;
            }

            // Two nested folders are appended, a fixed one and one named after the product;
            // failure to create either is only logged.
            if (innerDir) {
                appDataDir += "Soltevan" + sep;
                File dirFile = new File(appDataDir);
                if (!dirFile.exists()) {
                    Log.info("Creating dir: " + appDataDir);
                    // mkdirs creates any missing parents for the outer folder, so the inner folder
                    // needs only mkdir.
                    boolean mk = dirFile.mkdirs();
                    if (!mk) {
                        Log.info("Creating dir FAILED!");
                    }
                }
                appDataDir += License.productName() + sep;
                dirFile = new File(appDataDir);
                if (!dirFile.exists()) {
                    Log.info("Creating dir: " + appDataDir);
                    boolean mk = dirFile.mkdir();
                    if (!mk) {
                        Log.info("Creating dir FAILED!");
                    }
                }
            }
        }
        return appDataDir;
    }

    /**
     * Returns null for a missing file; read and class errors reach the caller, unlike saveObject.
     */
    public static Object loadObject(File file) throws IOException, ClassNotFoundException {
        if (!file.exists()) {
            Log.info("File does not exist: " + file);
            return null;
        }
        try (InputStream inputStream = new FileInputStream(file);
                ObjectInputStream in = createObjectInputStream(inputStream)) {
            return in.readObject();
        }
    }

    /**
     * Substitutes class descriptors while reading: any serialized class whose name ends in Tuple3f
     * or Color3f is resolved to the fixed class loaded by Class.forName, whatever package it was
     * written from; all other classes pass through.
     */
    public static ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException {
        return new ObjectInputStream(inputStream) {
            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass result = super.readClassDescriptor();
                String name = result.getName();
                if (name.endsWith("Tuple3f")) {
                    return ObjectStreamClass.lookup(Class.forName("soltevan.grapher.math.Tuple3f"));
                } else if (name.endsWith("Color3f")) {
                    return ObjectStreamClass.lookup(Class.forName("soltevan.grapher.math.Color3f"));
                } else {
                    return result;
                }
            }

        };
    }

    /**
     * Only OK resets; Config is reset first so the panel and the window size read the default
     * values afterwards.
     */
    public static void resetAllSettingsFx() {
        String msg = "This will reset the following options to their default values:\n";
        msg += "\nWindow Size \nAutoUpdateCheck \nAngleUnit \nFraction \nPrecision \nNumber of Decimal Places \nScientific Format " +
                "\nColors \n\n";
        msg += "Reset these options to default?";

        if (Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, msg, ButtonType.OK, ButtonType.CANCEL) == ButtonType.OK) {
            Config.getInstance().resetToDefault();
            MainPanel.getInstance().resetAllSettings();
            MainApplication.resizeFx();
        }
    }

    public static DecimalFormat getFormatter() {
        return formatter;
    }

    /**
     * Reports and clears the flag in one call; a second call returns false until the stream is
     * closed again.
     */
    public static boolean isCancelDialogStreamClosed() {
        if (cancelDialogStreamClosed) {
            cancelDialogStreamClosed = false;
            return true;
        }
        return false;
    }

    /**
     * Shows a cancel alert only if loading is still flagged 500 ms later; the flag is checked
     * again on the FX thread because closeCancelDialog may run in between.
     */
    public static void showCancelDialog(final String msg, final ObjectInputStream in) {
        isLoading = true;
        cancelDialogStreamClosed = false;
        // show cancel dialog after 0.5 sec
        new Thread(() -> {
            try {
                // An interrupt only cuts the wait short; the alert can still appear afterwards.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.exception(e);
            }

            if (isLoading) {
                Platform.runLater(() -> {
                    if (loadingAlert == null) {
                        // NONE alert type, with a Cancel button as the only way for the user to
                        // dismiss it.
                        loadingAlert = new Alert(Alert.AlertType.NONE, msg + "...please wait", ButtonType.CANCEL);
                        loadingAlert.setTitle("Loading");
                        loadingAlert.setHeaderText(null);

                        applyJMetro(loadingAlert.getDialogPane().getScene());
                    }
                    loadingAlert.setContentText(msg + "...please wait");
                    if (Util.isLoading) {
                        // Blocks until the user cancels or closeCancelDialog closes it; however it
                        // closes, the stream is then closed and the flag set, so further reads
                        // from in fail.
                        loadingAlert.showAndWait();
                        try {
                            if (in != null) {
                                cancelDialogStreamClosed = true;
                                in.close();
                            }
                        } catch (IOException e) {
                            Log.exception(e);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Clears the flag first so a delayed thread that has not shown the alert yet skips it; closing
     * an existing alert is queued on the FX thread.
     */
    public static void closeCancelDialog() {
        isLoading = false;
        if (loadingAlert != null) {
            Platform.runLater(loadingAlert::close);
        }
    }

    /**
     * True when createNumber parses the whole string; blank text gives false because createNumber
     * returns null, and parse errors are caught.
     */
    public static boolean isNumeric(String str) {
        try {
            if (createNumber(str) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showMessageDialogFx(Alert.AlertType type, String msg) {
        showAlertAndWaitFx(type, msg, ButtonType.OK);
    }

    public static void showMessageDialogLater(final Alert.AlertType type, final String msg) {
        Platform.runLater(() -> showAlertAndWaitFx(type, msg, ButtonType.OK));
    }

    /**
     * Shows the message as a warning, or toString when the message is null.
     */
    public static void showMessageDialogFx(Exception e) {
        showMessageDialogFx(Alert.AlertType.WARNING, e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /**
     * Blank gives null; text that does not parse fully throws NumberFormatException from
     * createNumberBig; valid text is handed to the evaluator's math library to become its number
     * type.
     */
    public static Number createNumber(String numStr) {
        if (numStr.trim().isEmpty()) {
            return null;
        }
        MathLib<Number> math = Evaluator.getInstance().getMath();

        BigDecimal bigDecimal = createNumberBig(numStr);
        return math.createNumber(bigDecimal);
    }

    /**
     * Parses with the configured separators, e.g. with format 2 "2,5" gives 2.5; surrounding
     * whitespace is trimmed and the rest must parse completely.
     */
    public static BigDecimal createNumberBig(String numberString) {
        String numStr = numberString.trim();
        if (numStr.isEmpty()) {
            throw new NumberFormatException("Invalid number: Empty value");
        }

        // The cast holds because the static block set the formatter to parse BigDecimal.
        BigDecimal value = (BigDecimal) getFormatter().parse(numStr, new ParsePosition(0));

        if (value == null) {
            throw new NumberFormatException("Invalid number: " + numberString);
        }

        return value;
    }

    /**
     * setManaged(false) also frees the node's layout space, whereas setVisibleOnly keeps it.
     */
    public static void setVisible(boolean visible, Node... list) {
        for (Node node : list) {
            node.setVisible(visible);
            node.setManaged(visible);
        }
    }

    public static void setVisibleOnly(boolean visible, Node... list) {
        for (Node node : list) {
            node.setVisible(visible);
        }
    }

    public static void setEnable(boolean enable, Node... list) {
        for (Node node : list) {
            node.setDisable(!enable);
        }
    }

    /**
     * node is both root and controller, so its handlers are methods of node; filename resolves
     * relative to node's class, and IO errors become unchecked.
     */
    public static void loadFXML(Node node, String filename) {
        FXMLLoader loader = new FXMLLoader(node.getClass().getResource(filename));
        loader.setClassLoader(FXMLLoader.class.getClassLoader());
        loader.setRoot(node);
        loader.setController(node);
        try {
            loader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Rebuilds the scene's stylesheets and, for non-classic themes, adds the background style
     * class once and applies JMetro in light or dark style.
     */
    public static void applyJMetro(Scene scene) {
        ObservableList<String> stylesheets = scene.getStylesheets();
        applyJMetro(stylesheets);
        if (!Config.getInstance().isThemeClassic()) {
            ObservableList<String> styleClass = scene.getRoot().getStyleClass();
            if (!styleClass.contains("background")) {
                styleClass.add("background");
            }

            new JMetro(scene, Config.getInstance().isThemeLight()
                    ? Style.LIGHT
                    : Style.DARK);
        }
    }

    /**
     * Clears and refills the list in order: base sheet, theme sheet, then platform and light or
     * dark sheets, so later sheets override earlier ones at equal specificity; requireNonNull
     * throws if a resource is missing.
     */
    public static void applyJMetro(ObservableList<String> stylesheets) {
        try {
            stylesheets.clear();
        } catch (IndexOutOfBoundsException ignore) {
            // ignored, the list is refilled below
        }
        stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui.css")).toExternalForm());

        Config config = Config.getInstance();
        if (config.isThemeClassic()) {
            stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-modena.css")).toExternalForm());
        } else {
            stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-metro.css")).toExternalForm());
            if (License.isMacOS()) {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-metro-mac.css")).toExternalForm());
            }
            // If the theme is neither light nor dark, no colour sheet is added.
            if (config.isThemeLight()) {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-light.css")).toExternalForm());
            } else if (config.isThemeDark()) {
                stylesheets.add(Objects.requireNonNull(MainPanel.class.getResource("/gui-dark.css")).toExternalForm());
            }
        }
    }

    /**
     * Adds the class when focused is true, at most once, and removes it otherwise.
     */
    public static void addRemoveStyleClass(boolean focused, Node node, String style) {
        ObservableList<String> styleClass = node.getStyleClass();

        if (!focused) {
            styleClass.remove(style);
        } else if (!styleClass.contains(style)) {
            styleClass.add(style);
        }
    }

    /**
     * Converts spinner text with the shared formatter, so spinner values follow the number-format
     * settings.
     */
    static final StringConverter<Double> converter = new StringConverter<>() {
        @Override
        public String toString(Double object) {
            if (object == null) {
                return "";
            }
            return getFormatter().format(object);
        }

        @Override
        public Double fromString(String string) {
            // Blank text becomes 0.0, not null.
            if (string.trim().isEmpty()) {
                return 0.0d;
            }
            try {
                // First try with simple valid number
                return createNumberBig(string).doubleValue();
            } catch (Exception e) {
                // Now try with non validated expression
                try {
                    // The fallback evaluates the text as an expression, so "2*3" gives 6.0; if
                    // that also fails, the error is shown and 0 is returned.
                    return Evaluator.getInstance().evaluateToBigDecimal(new MathExpression(string), false).doubleValue();
                } catch (Exception e2) {
                    Util.reportError(e2);
                    return 0d;
                }
            }
        }
    };

    /**
     * Installs the converter and a TextFormatter bound both ways to the value factory, so
     * committed editor text updates the spinner value.
     */
    public static void applyConverterAndSelectAll(Spinner<Double> spinner) {
        SpinnerValueFactory<Double> factory = spinner.getValueFactory();

        factory.setConverter(converter);

        // This local formatter shadows the static field of the same name.
        TextFormatter<Double> formatter = new TextFormatter<>(factory.getConverter(), factory.getValue());
        TextField editor = spinner.getEditor();
        editor.setTextFormatter(formatter);
        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        editor.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (focused) {
                // selectRange(length, 0) selects all text with the caret at the start; runLater
                // defers it until after the focus change is handled.
                Platform.runLater(() -> editor.selectRange(editor.getLength(), 0));
            } else {
                // On focus loss the caret moves to the start.
                Platform.runLater(editor::selectHome);
            }
        });

        spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Moves the caret to the start after each value change, keeping the beginning of the
            // text in view.
            Platform.runLater(() -> editor.positionCaret(0));
        });

    }

    /**
     * Clear focus from any other GUI element
     */
    public static void clearFocusFx() {
        // Requesting focus on the main scene's root takes focus from whichever control held it.
        MainApplication.getStage().getScene().getRoot().requestFocus();
    }

}
