/*
 * Controller for the main window of an equation calculator. It keeps one EquationPanel row per
 * equation in FunctionManager's eqPanels list and in the eqContainerPanel VBox, and handles the
 * file, theme and help menus and the progress bar. Rows are added and removed through
 * insertEquation and removeEquationFx. Row edits come back through eqContainerChanged, which keeps
 * a blank row at the end and starts FunctionManager.calculateAll. Documents are UTF-8 text with
 * one equation per line: openFile rebuilds the rows after newFile(false), and isFileLoading makes
 * change events be ignored until loading ends. An executor autosaves to a temp file every 10
 * seconds, and openTempFile restores that file on a background thread.
 */
package soltevan.calculator.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

public class MainPanel {

    /**
     * Set by the constructor, so it holds the most recently created controller; other classes
     * reach the panel through getInstance.
     */
    protected static MainPanel instance;
    public static MainPanel getInstance() {
        return instance;
    }

    // Currently opened file
    protected File file;
    /**
     * Static flag set by newFile and cleared by newFile(true) or by the finally block of openFile;
     * while it is true, eqContainerChanged returns at once.
     */
    protected static boolean isFileLoading = false;
    private FileChooser fileChooser;
    /**
     * Null until startSaveTempFileThread runs, which is why stopSaveTempFileThread checks it
     * first.
     */
    private ScheduledExecutorService saveThread;

    // Prevents inserting more than one blank equation when removing an equation
    private int doNotInsertBlank = 0;
    /**
     * progressValue counts calls to progress() against progressMax; progressTime throttles how
     * often the bar is redrawn.
     */
    private int progressMax, progressValue;
    private long progressTime;

    // JavaFx components
    @FXML public Button remove;
    @FXML protected ToggleButton refresh;
    @FXML protected TextField longTextField;
    @FXML protected TabPane setup;
    @FXML private ToggleButton onTop;
    @FXML private VBox eqContainerPanel;
    @FXML public TextArea resultTextArea;
    @FXML private ProgressBar progressBar;
    @FXML public Label statusLabel;

    @FXML private SeparatorMenuItem recentFileSeparator;
    @FXML private MenuItem recentFile1, recentFile2, recentFile3, recentFile4;

    // File menu items
    @FXML private MenuItem exit;

    // View menu items
    @FXML private RadioMenuItem classic, light, dark;


    public MainPanel() {
        instance = this;
    }

    // =============================================================================
    //  JavaFx Methods

    public List<File> showFileChooserMultiFx(String fileExt, String fileDescription) {
        // The parent folder of the first chosen file is stored in Config and becomes the start
        // folder next time; the result is null when the dialog is cancelled.
        String dotExt = "." + fileExt;
        initFileChooserFx(fileDescription, dotExt);
        fileChooser.setInitialFileName("");

        var selectedFiles = fileChooser.showOpenMultipleDialog(MainApplication.getStage());
        if (selectedFiles != null) {
            Config.getInstance().setPath(selectedFiles.get(0).getParent());
        }
        return selectedFiles;
    }

    /**
     * The file chooser suggests the current file's name. If that name does not end with the
     * extension (case-insensitive), the text after its last dot is cut off. For example,
     * "data.txt" with extension "abc" is offered as "data", while a name with no dot stays
     * unchanged.
     */
    public File showFileChooserFx(boolean isSaveDialog, String fileExt, String fileDescription) {
        String dotExt = "." + fileExt;
        initFileChooserFx(fileDescription, dotExt);

        if (file == null) {
            fileChooser.setInitialFileName("");
        }
        else {
            fileChooser.setInitialFileName(file.getName());
        }
        // Remove extension
        if (file != null) {
            String fileName = file.getName();
            if (!fileName.toLowerCase().endsWith(dotExt)) {
                int lastIndexOfDot = fileName.lastIndexOf('.');
                if (lastIndexOfDot != -1) {
                    fileChooser.setInitialFileName(fileName.substring(0, lastIndexOfDot));
                }
            }
        }

        var stage = MainApplication.getStage();
        File selectedFile = isSaveDialog ? fileChooser.showSaveDialog(stage) : fileChooser.showOpenDialog(stage);

        if (selectedFile != null) {
            Config.getInstance().setPath(selectedFile.getParent());

            // On Linux, a save path without the extension gets it appended, so a typed "work"
            // becomes "work.abc"; open dialogs and other systems return the chosen path unchanged.
            if (License.isLinuxOS() && isSaveDialog) {
                if (!selectedFile.toString().endsWith(dotExt)) {
                    return new File(selectedFile + dotExt);
                }
            }
        }
        return selectedFile;
    }

    /**
     * One FileChooser is created lazily and reused. Its start folder is the Config path when that
     * folder still exists, otherwise null (the platform default). Its filter list is replaced, so
     * only the single "*" + dotExt filter is offered.
     */
    private void initFileChooserFx(String fileDescription, String dotExt) {
        if (fileChooser == null) {
            fileChooser = new FileChooser();
        }
        String pathname = Config.getInstance().getPath();
        if (pathname == null) {
            fileChooser.setInitialDirectory(null);
        }
        else {
            File path = new File(pathname);
            if (path.exists()) {
                fileChooser.setInitialDirectory(path);
            } else {
                fileChooser.setInitialDirectory(null);
            }
        }
        fileChooser.getExtensionFilters().clear();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileDescription, "*" + dotExt));
    }

    @FXML
    protected void initialize() {
        updateRecentFilesMenusFx();

        Config config = Config.getInstance();
        classic.setSelected(config.isThemeClassic());
        light.setSelected(config.isThemeLight());
        dark.setSelected(config.isThemeDark());

        if (License.isSMC()) {
            onTop.setSelected(config.isAlwaysOnTop());
        }
        try {
            initTabsFx();
        } catch (IOException e) {
            Util.reportError(e);
        }

        // Switching tabs hands keyboard focus back to the current equation row.
        setup.getSelectionModel().selectedItemProperty().addListener((observable, oldTab, newTab)
                -> FunctionManager.getInstance().focusCurrentEqPanel()
        );
        EquationPanel.setLongTextField(longTextField);

        if (License.isMacOS()) {
            exit.setText("Quit");
        }
    }

    /**
     * The tabs are added in the order Keypad, Library, Settings, and the Settings tab is loaded
     * from Decimal.fxml. If a resource fails to load, the IOException stops the method and the
     * tabs added before it stay in place.
     */
    protected void initTabsFx() throws IOException {
        // Initialize all tabs
        setup.getTabs().add(new Tab("Keypad", new FXMLLoader(MainPanel.class.getResource("/Keypad.fxml")).load()));
        setup.getTabs().add(new Tab("Library", new FXMLLoader(MainPanel.class.getResource("/Library.fxml")).load()));
        setup.getTabs().add(new Tab("Settings", new FXMLLoader(MainPanel.class.getResource("/Decimal.fxml")).load()));
    }


    // =============================================================================
    //  Equation Methods

    public void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus) {
        // The new row is placed after afterEqPanel, or after the current row when that is null.
        // Its Function is then registered in FunctionManager keyed by the panel, so later
        // calculations and lookups by panel find it.
        EquationPanel eqPanel = new EquationPanel(txt);
        insertEquation(eqPanel, true, afterEqPanel);
        Function func = new Function(eqPanel);
        FunctionManager.getInstance().add(eqPanel, func);

        if (setFocus) {
            eqPanel.requestFocusEqTextCurrent();
        }
    }

    /**
     * The current row is taken out of FunctionManager, the list and the VBox. Focus moves to the
     * row now at the same index, or to the last row. For example, removing index 3 of rows 0-3
     * leaves three rows and focuses index 2. If no rows remain, a focused blank row is added.
     */
    public void removeEquationFx() {
        EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();

        FunctionManager.getInstance().remove(currentEqPanel);

        if (currentEqPanel != null) {
            ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().eqPanels;

            int i = eqPanels.indexOf(currentEqPanel);
            eqPanels.remove(currentEqPanel);
            eqContainerPanel.getChildren().remove(currentEqPanel);
            FunctionManager.getInstance().setCurrentEqPanel(null);

            if (!eqPanels.isEmpty()) {
                i = Math.min(i, eqPanels.size() - 1);
                eqPanels.get(i).requestFocusEqTextCurrent();
            }
        }
        if (FunctionManager.getInstance().eqPanels.isEmpty()) {
            insertEquation("", null, true);
        }
        else {
            // With rows still present, the next two times insertBlankEquation finds a non-blank
            // last row, it only counts this value down instead of adding a row.
            doNotInsertBlank = 2;
        }

        recompute();
    }

    /**
     * The anchor index is the position of currentEqPanel, or of the current row when that is null,
     * and is 0 when neither is in the list; after adds one. For example, with rows [A,B,C] and
     * anchor B, after=true inserts at index 2, between B and C. An index at or past the end
     * appends. The list changes at once while the VBox changes later on the FX thread, so this can
     * be called from a background thread.
     */
    public void insertEquation(EquationPanel eqPanel, boolean after, EquationPanel currentEqPanel) {
        var eqPanels = FunctionManager.getInstance().eqPanels;
        int i = eqPanels.indexOf(currentEqPanel == null ?
                FunctionManager.getInstance().getCurrentEqPanel() : currentEqPanel);
        if (i == -1) {
            i = 0;
        }

        if (after) {
            i++;
        }
        int insertIndex = i;
        if (insertIndex >= eqPanels.size()) {
            eqPanels.add(eqPanel);
            Platform.runLater(() -> eqContainerPanel.getChildren().add(eqPanel));
        }
        else {
            eqPanels.add(i, eqPanel);
            Platform.runLater(() -> eqContainerPanel.getChildren().add(insertIndex, eqPanel));
        }
    }

    /**
     * Every VBox child is cast to EquationPanel, so the container must hold only equation rows; a
     * recompute follows the change.
     */
    public void selectEquationsFx(boolean selected) {
        for (Node eq : eqContainerPanel.getChildren()) {
            ((EquationPanel) eq).setEqCheckBoxFx(selected);
        }
        recompute();
    }

    /**
     * The list empties at once and the VBox later on the FX thread; the Functions are not removed
     * here, which is why newFile also clears FunctionManager.
     */
    public void removeAllEquations() {
        Platform.runLater(() -> eqContainerPanel.getChildren().clear());
        FunctionManager.getInstance().eqPanels.clear();
    }


    // ===================================================================
    //  Add Equation Variables

    public void addEquationVariables(EquationPanel targetEqPanel) {
        // FunctionManager must hold a Function for targetEqPanel. Each name reported by
        // getNewExpressionNames that no row defines gets a row "name=" inserted just before the
        // target. A row counts as a definition only if its trimmed text starts exactly with name +
        // "=". For example, target "y=a*2" with no row starting "a=" gains a row "a=" above it,
        // whereas "a =1" would not count.
        MathExpression equation = FunctionManager.getInstance().get(targetEqPanel).getEquation(1);
        if (equation == null) {
            return;
        }

        var vars = equation.getNewExpressionNames();
        for (String var : vars) {
            boolean found = false;
            for (int j = 0; !found && j < FunctionManager.getInstance().eqPanels.size(); j++) {
                var eqPanel = FunctionManager.getInstance().eqPanels.get(j);
                String s = eqPanel.getEqTextCurrent().trim();
                if (s.startsWith(var + "=")) {
                    found = true;
                }
            }
            if (!found) {
                insertEquation(new EquationPanel(var + "="), false, targetEqPanel);
            }
            // This log line runs for every name, whether or not a row was inserted.
            Log.info("inserting new var or func: " + var);
        }
    }

    // Add any new corresponding functions e.g. f (x) = x^ 2
    public void addEquationVariables() {
        // A copy is iterated because addEquationVariables inserts into eqPanels; looping over the
        // live list would throw ConcurrentModificationException.
        for (var eqPanel : new ArrayList<>(FunctionManager.getInstance().eqPanels)) {
            addEquationVariables(eqPanel);
        }
    }


    // ========================================================
    //  Methods

    public void toggleRefreshFx(boolean selected) {
        // Only the button state changes here; no recompute or cancel is triggered.
        refresh.setSelected(selected);
    }

    // This method should be called
    // after changing the variables to their real values
    public void recompute() {
        // Same call that eqContainerChanged makes for CHECK_MARK events.
        FunctionManager.getInstance().calculateAll(true, false, false);
    }

    // Creates a new file, A File could contain one equation or no equations
    public void newFile(boolean addOneEquation) {
        // With addOneEquation false, isFileLoading stays true and the file field is kept, so the
        // caller must clear the flag; openFile does this in its finally block.
        isFileLoading = true;    // Do not call recompute or changeEvent

        if (addOneEquation)   { file = null; }
        removeAllEquations();                     // Remove all equations' panels
        FunctionManager.getInstance().clear();    // Remove all functions
        FunctionManager.getInstance().setCurrentEqPanel(null);
        Platform.runLater(() -> resultTextArea.setText(""));

        if (addOneEquation) {
            insertEquation("", null, true);
            isFileLoading = false;
        }
    }


    // ========================================================================
    //  JavaFx UI Handles

    @FXML
    public void handleThemeClassic() {
        // The theme indices 0, 1 and 2 match the classic, light and dark handlers, and each
        // handler restyles the current scene right away.
        Config.getInstance().setTheme(0);
        Util.applyJMetro(MainApplication.getStage().getScene());
    }

    @FXML
    public void handleThemeLight() {
        Config.getInstance().setTheme(1);
        Util.applyJMetro(MainApplication.getStage().getScene());
    }

    @FXML
    public void handleThemeDark() {
        Config.getInstance().setTheme(2);
        Util.applyJMetro(MainApplication.getStage().getScene());
    }

    @FXML
    public void handleEquationEnableAll(ActionEvent event) {
        // The event source must be the CheckBox that this handler is attached to.
        selectEquationsFx(((CheckBox) event.getSource()).isSelected());
    }

    @FXML
    public void handleFileNew() {
        try {
            // Nothing changes unless YES is chosen; on any exception the current file is forgotten
            // and the error is reported.
            if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                    "Creating new file...Are you sure?", ButtonType.YES, ButtonType.NO)) {
                newFile(true);
                updateTitle();
                recompute();
            }
        }
        catch (Exception e) {
            file = null;
            Util.reportError(e);
        }
    }

    @FXML
    public void handleFileOpen() {
        try {
            // The dialog is filtered to the product's file extension; openFile(Object) handles its
            // own errors and recomputes afterwards.
            File selectedFile = showFileChooserFx(false, License.fileExtension(), License.productName());
            if (selectedFile != null) {
                openFile(selectedFile);
            }
        }
        catch (Exception e) {
            file = null;
            Util.reportError(e);
        }
    }

    @FXML
    public void handleFileSave() {
        saveFileFx(false);
    }

    @FXML
    public void handleFileSaveAs() {
        saveFileFx(true);
    }

    @FXML
    public void handleEquationRemove() {
        removeEquationFx();
    }

    @FXML
    public void handleEquationAdd() {
        insertEquation("", null, true);
    }

    @FXML
    public void handleEquationDuplicate() {
        // A current row must exist; its text is copied into a new focused row placed after it.
        insertEquation(FunctionManager.getInstance().getCurrentEqPanel().getEqTextCurrent(), null, true);
        recompute();
    }

    @FXML
    public void handleRefresh() {
        // Turning the toggle on recomputes all rows, and turning it off cancels the running
        // computation.
        if (refresh.isSelected()) {
            recompute();
        }
        else {
            cancel();
        }
    }

    @FXML
    private void handleHideSetup(ActionEvent e) {
        Util.setVisible(((ToggleButton) e.getSource()).isSelected(), setup);
    }

    @FXML
    private void handleOnTop() {
        // The setting is saved to Config and applied to the stage at once, so it persists across
        // runs.
        Config.getInstance().setAlwaysOnTop(onTop.isSelected());
        MainApplication.getStage().setAlwaysOnTop(onTop.isSelected());
    }

    @FXML
    private void handleReview() {
        License.showReview();
    }

    @FXML
    private void handleContact() {
        // Two custom buttons: the first opens ErrorLogDialog with false, the second opens the
        // forum. Any other way of closing the dialog does nothing.
        ButtonType email = new ButtonType("Email");
        ButtonType reddit  = new ButtonType("Reddit (Recommended)");

        ButtonType result = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                "We now have a reddit forum! You can still email us but we recommend posting your questions in reddit for faster reply.\n\nWould you like to email or reddit?",
                email, reddit);
        if (result == email) {
            ErrorLogDialog.showFx(false);
        }
        else if (result == reddit) {
            License.showForum();
        }
    }

    @FXML public void handleHelpNew() {
        License.showWhatsNewBlog();
    }

    @FXML public void handleHelpHelp() {
        License.showHelp();
    }

    @FXML public void handleHelpProduct() {
        License.showProductPage();
    }

    @FXML public void handleHelpForum() {
        License.showForum();
    }

    @FXML public void handleHelpContact() {
        License.showContact();
    }

    @FXML public void handleHelpError() {
        ErrorLogDialog.showFx(true);
    }

    @FXML
    public void handleHelpPrivacy() {
        License.openURL("https://www.calc-vendor.example/graphing-calculator/privacy.htm");
    }

    @FXML public void handleHelpAbout() {
        // The store suffix line appears only when Util.APPSTORE is set.
        String about = License.productName() +
                "\nVersion 10.4" +
                (Util.APPSTORE ? "\n(Appstore)" : "") +
                "\nwww.calc-vendor.example\nCopyright (c) 2007-2025\n" +
                "Example Software Co. - Dr. Jane Doe";
        Util.showMessageDialogFx(Alert.AlertType.INFORMATION, about);
    }


    // ========================================================
    //  File IO Methods

    public void openFile(Object file) {
        // If loading fails, the error is reported, no file is current and a blank one-row document
        // starts. In both cases computation is enabled and everything is recomputed.
        try {
            openFile(file, true);
        }
        catch (Exception e) {
            this.file = null;
            Util.reportError(e);
            newFile(true);
        }
        ComputeThread.setEnabled(true);
        recompute();
    }

    /**
     * The argument must be a File, because it is cast. Characters are read one at a time, and each
     * '\n' ends a line, which becomes a row after the last row; only the first row gets focus. For
     * example, "x=1\ny=x\n" gives rows "x=1" and "y=x", and the empty remainder adds nothing.
     */
    public void openFile(Object file, boolean setCurrentFile) throws IOException {
        Log.info("Opening file: " + file + " ...");

        // Clearing the file first makes the title drop the old name during loading and leaves no
        // current file if loading fails.
        this.file = null;
        newFile(false);
        MainPanel.getInstance().updateTitle();

        FileInputStream fis = new FileInputStream((File) file);
        Reader in = new InputStreamReader(fis, StandardCharsets.UTF_8);
        var eqPanels = FunctionManager.getInstance().eqPanels;

        StringBuilder s = new StringBuilder();
        boolean focusNextEq = true;
        try {
            int c = in.read();
            while (c != -1) {
                if (c == '\n') {
                    insertEquation(s.toString(), (eqPanels.isEmpty()) ? null : eqPanels.get(eqPanels.size() - 1), focusNextEq);
                    focusNextEq = false;
                    s = new StringBuilder();
                } else {
                    s.append((char) c);
                }
                c = in.read();
            }

            // An empty file gets one focused blank row; trailing text without a final newline
            // becomes a row only if it is not blank.
            if (eqPanels.isEmpty()) {
                insertEquation("", null, true);
            }
            else if (!s.toString().trim().isEmpty()) {
                insertEquation(s.toString(), eqPanels.get(eqPanels.size() - 1), focusNextEq);
            }

            // openTempFile passes false so the autosave file neither becomes the current document
            // nor enters the recent-files list.
            if (setCurrentFile) {
                this.file = (File) file;
                Config.getInstance().addFile(this.file.getAbsolutePath());
                Platform.runLater(() -> MainPanel.getInstance().updateRecentFilesMenusFx());

                MainPanel.getInstance().updateTitle();
            }
        }
        catch (StreamCorruptedException e) {
            throw new RuntimeException("Invalid format.\n" +
                    "This program can only open smc files that were saved by Smart Math Calculator.");
        }
        finally {
            // Loading ends here even on an exception, so later edits fire change events again.
            isFileLoading = false;
            in.close();
        }
        focusFirstEnabledEqPanel();
    }

    /**
     * A blank row is first ensured at the end. The first checked row then becomes current and gets
     * focus; if no row is checked, the first row becomes current without focus.
     */
    protected void focusFirstEnabledEqPanel() {
        insertBlankEquation();

        var eqPanels = FunctionManager.getInstance().eqPanels;
        for (EquationPanel eqPanel : eqPanels) {
            if (eqPanel.isEqCheck()) {
                FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
                eqPanel.requestFocusEqTextCurrent();
                break;
            }
        }
        if (FunctionManager.getInstance().getCurrentEqPanel() == null &&
                !eqPanels.isEmpty()) {
            FunctionManager.getInstance().setCurrentEqPanel(eqPanels.get(0));
        }
    }

    /**
     * The chooser is shown for Save As, when there is no file, or when canWrite is false, which
     * includes a file that no longer exists. With the chooser, a failed save reports the error and
     * asks again until a save succeeds or the dialog is cancelled; without it, one failure reports
     * and returns.
     */
    public void saveFileFx(boolean saveAs) {
        boolean saved = false;
        boolean showFileChooser = saveAs || file == null || !file.canWrite();

        while(!saved) {
            if (showFileChooser) {
                File selectedFile = showFileChooserFx(true, License.fileExtension(), License.productName());
                if (selectedFile == null) {
                    return;
                }
                else {
                    file = selectedFile;
                }
            }
            try {
                saveFile(file);
                saved = true;
                // Only a successful save adds the file to the recent list and updates the menu and
                // title.
                Config.getInstance().addFile(file.getAbsolutePath());
                MainPanel.getInstance().updateRecentFilesMenusFx();
                updateTitle();
            } catch(Exception e) {
                saved = false;
                Util.reportError(e);
                if (!showFileChooser) {
                    return;
                }
            }
        }
    }

    /**
     * Each row's getEqText(1) is written followed by "\n", so openFile rebuilds the same rows. The
     * trailing blank row is saved as an empty line and comes back as a blank last row.
     * try-with-resources closes the writer and, through it, the stream.
     */
    public void saveFile(File file) throws IOException {
        if (Util.DEBUG) {
            Log.info("Saving file: " + file + " ...");
        }
        StringBuilder s = new StringBuilder();
        for (EquationPanel eqPanel : FunctionManager.getInstance().eqPanels) {
            s.append(eqPanel.getEqText(1)).append("\n");
        }
        FileOutputStream fos = new FileOutputStream(file);
        try (Writer out = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            out.write(s.toString());
        }
    }


    // ================================================================================
    //  TextArea and ProgressBar Methods

    public void updateMainResult() {
        // Runs on the FX thread and shows the current graph's result with the caret at the start,
        // or empties the area when there is no current graph.
        Platform.runLater(() -> {
            var currentGraph = FunctionManager.getInstance().getCurrentGraph();
            if (currentGraph != null) {
                resultTextArea.setText(currentGraph.getResultStr());
                resultTextArea.positionCaret(0);
            }
            else {
                resultTextArea.clear();
            }
        });
    }


    /**
     * A Method to handle equation component changes
     * @param eqPanel current equation panel.
     * @param event current event.
     */
    public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
        // Ignored while a file loads; otherwise every event first makes sure a blank row stays at
        // the end.
        if (isFileLoading) {
            return;
        }

        // Insert a new equation if needed
        insertBlankEquation();

        switch(event) {
            case GAINED_FOCUS:
                // The result area is refreshed only when focus moves to a different row.
                if (FunctionManager.getInstance().getCurrentEqPanel() != eqPanel) {
                    FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
                    updateMainResult();
                }
                break;
            case CHECK_MARK:
                FunctionManager.getInstance().calculateAll(true, false, false);
                break;
            case ENTER_PRESSED:
            case KEY_PRESSED:
                // Typing and Enter share the call; only Enter sets the third flag.
                FunctionManager.getInstance().calculateAll(false, false, (event == DialogEvent.ENTER_PRESSED));
                break;
            default:
                return;
        }
    }

    public void startSaveTempFileThread() {
        saveThread = Executors.newSingleThreadScheduledExecutor();
        // Autosave runs every 10 seconds, starting 10 seconds in, on the FX thread, where the rows
        // change; saveTempFile is synchronized so the final save on stop does not overlap a
        // scheduled one.
        saveThread.scheduleAtFixedRate(() -> Platform.runLater(this::saveTempFile), 10, 10, TimeUnit.SECONDS);
    }

    /**
     * shutdown stops further runs; the final save happens on the calling thread, only if the
     * executor ends within 10 seconds. If the wait is interrupted, the exception is logged and
     * there is no final save.
     */
    public void stopSaveTempFileThread() {
        if (saveThread != null) {
            saveThread.shutdown();
            try {
                boolean success = saveThread.awaitTermination(10, TimeUnit.SECONDS);
                if (success) {
                    saveTempFile();
                }
            }
            catch (InterruptedException e) {
                Log.exception(e);
            }
        }
    }

    /**
     * Errors are only logged, so a failed autosave never interrupts the user with a dialog.
     */
    private synchronized void saveTempFile() {
        try {
            String tmpFile = Util.getAppDataDir() + "Temp Saved." + License.fileExtension();
            File file = new File(tmpFile);
            saveFile(file);
        }
        catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Runs on a new thread, so the UI can show while the file loads. A missing or unreadable temp
     * file leads to a blank document, and computation is enabled and rerun in every case.
     */
    public void openTempFile() {
        (new Thread(() -> {
            try {
                String tmpFile = Util.getAppDataDir() + "Temp Saved." + License.fileExtension();
                File file = new File(tmpFile);
                if (file.exists()) {
                    openFile(file, false);
                } else {
                    Log.info("Temp File does not exist: " + tmpFile);
                    newFile(true);
                }
            }
            catch (Throwable e) {
                Log.exception(e);
                newFile(true);
            }
            ComputeThread.setEnabled(true);
            recompute();
        })).start();
    }

    public void exitFx() {
        // cancel already calls ComputeThread.cancel, so it runs twice before the JVM exits with
        // status 0.
        cancel();
        ComputeThread.cancel();
        System.exit(0);
    }

    public void resetAllSettings() {
        // The tabs show the defaults, and the rows are computed with them
        DecimalPanel.getInstance().updateFx();
        Keyboard.getInstance().updateFx();
        Util.updateDecimalFormatter();
        recompute();
    }

    // The last EquationPanel should always stay blank (if it's not already)
    public synchronized void insertBlankEquation() {
        var eqPanels = FunctionManager.getInstance().eqPanels;

        // Find the last EquationPanel
        var lastEqPanel = eqPanels.isEmpty() ?
                null : eqPanels.get(eqPanels.size() - 1);
        // Get the last equation text
        String lastEqText = (lastEqPanel == null) ? "" : lastEqPanel.getEqTextCurrent();

        // If all eqPanels have texts, add a new empty eqPanel
        if (eqPanels.isEmpty() ||
                (lastEqText != null && !lastEqText.trim().isEmpty())) {
            // When doNotInsertBlank is positive, one skip is used up instead of adding a row; a
            // blank last row never changes the counter.
            if (doNotInsertBlank > 0) {
                doNotInsertBlank--;
            }
            else {
                insertEquation("", lastEqPanel, false);
            }
        }
    }


    // =============================================================================
    //  Progress and status handling

    public void initProgressBar(boolean visible, String label, int maxValue) {
        // The counters are reset right away so progress() can count at once. The label, visibility
        // and bar are set later on the FX thread, which also resets progressTime.
        this.progressMax = maxValue;
        this.progressValue = 0;
        progressTime = System.currentTimeMillis();

        Platform.runLater(() -> {
            statusLabel.setText(label);
            progressBar.setVisible(visible);
            progressBar.setProgress(0);
            progressTime = System.currentTimeMillis();
        });
    }

    /**
     * BigMath.checkThread runs before each step. The bar is redrawn only when the new fraction
     * exceeds the shown one by more than 0.01 and over 100 ms have passed. For example, with
     * progressMax 1000, the 11th call gives 0.011, which is enough if the time has elapsed.
     */
    public void progress() {
        BigMath.checkThread();

        progressValue++;
        double value = (progressValue / (double) progressMax);
        if (value - progressBar.progressProperty().get() > 0.01 &&
                System.currentTimeMillis() - progressTime > 100) {
            progressTime = System.currentTimeMillis();
            Platform.runLater(() -> {
                progressBar.setProgress(value);
                progressTime = System.currentTimeMillis();
            });
        }
    }

    /**
     * Does nothing without a MainApplication instance; otherwise the title is "name - product", or
     * just the product name when no file is open.
     */
    public void updateTitle() {
        if (MainApplication.getInstance() != null) {
            Platform.runLater(() -> MainApplication.getStage().setTitle(
                (file == null ? "" : file.getName() + " - ") + License.productName())
            );
        }
    }

    public void cancel() {
        ComputeThread.cancel();
    }

    public boolean isFileLoading() {
        return isFileLoading;
    }

    public void updateRecentFilesMenusFx() {
        // Recent files are not shown in this menu on macOS. An empty first entry means there is no
        // history, so the separator is hidden.
        if (License.isMacOS()) {
            return;
        }

        // Load last files into the menu
        final MenuItem[] recentFileMenuItems = {recentFile1, recentFile2, recentFile3, recentFile4};

        recentFileSeparator.setVisible(!Config.getInstance().getFile(0).isEmpty());
        // Four fixed menu slots are filled from Config entries 0-3 and labelled "1. name" through
        // "4. name".
        for (int i = 0; i < 4; i++) {
            int fileIndex = i;
            String filePath = Config.getInstance().getFile(i);
            // Entries fill in order, so the menu items from the first empty path on are hidden
            // (a dropped file leaves one item fewer).
            if (filePath.isEmpty()) {
                recentFileMenuItems[i].setVisible(false);
                continue;
            }

            final File file = new File(filePath);
            MenuItem fileShortcutMenu = recentFileMenuItems[i];
            fileShortcutMenu.setText((i+1) + ". " + file.getName());
            fileShortcutMenu.setVisible(true);

            // Clicking an entry whose file is gone removes that entry and rebuilds the menu.
            // openFile still runs; its failure is reported and a blank document is started.
            fileShortcutMenu.setOnAction((event) -> {
                if (!file.exists()) {
                    Config.getInstance().removeFile(fileIndex);
                    updateRecentFilesMenusFx();
                }
                openFile(file);
            });
        }
    }
}
