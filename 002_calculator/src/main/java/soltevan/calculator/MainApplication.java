/*
 * Starts the calculator as a JavaFX application. start initializes configuration, license, logging
 * and functions in that order, runs initApp, then loads the main layout from FXML, styles it, and
 * sizes and shows the window. After showing, it queues file opening on the FX thread and runs
 * first-show checks in windowActivated. The stage and the application object sit in static fields
 * so other classes can reach them through getStage and getInstance; resizeFx needs the stage field
 * already set. Window size changes are written back to Config, and a close request is routed to
 * MainPanel.exitFx.
 */
package soltevan.calculator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/**
 * Main application class of the calculator.
 */
public class MainApplication extends Application {

    /**
     * Instance of this application.
     */
    protected static MainApplication instance;

    /**
     * Instance of the main window. You need to access the Stage object from
     * time to time.
     */
    public static Stage getStage() {
        // Null until start has assigned the static field.
        return stage;
    }

    /**
     * Instance of the main stage.
     */
    protected static Stage stage;

    /**
     * Instance of the JavaFx Scene object.
     */
    protected Scene scene;

    /**
     * Files we need to open in MacOS after initialization is done.
     */
    public static File macOpeningFile = null;

    /**
     * Construct the application.
     */
    public MainApplication() {
        // Each construction replaces the stored instance, so getInstance returns the one JavaFX is
        // running.
        instance = this;
    }

    /**
     * Start the application.
     */
    @Override
    public void start(Stage stage) {
        // The init calls run first because initApp and the layout read Config and write to Log.
        // Any Throwable during startup is shown to the user and then ends the process with status
        // 0.
        try {
            Config.init();
            LicenseSMC.init();
            Log.init();
            FunctionManager.init();
            this.initApp();

            // Prepare the main window.
            Font.loadFont(MainPanel.class.getResourceAsStream("/segmdl2.ttf"), 16);
            FXMLLoader fxmlLoader = new FXMLLoader(MainPanel.class.getResource("/MainPanel.fxml"));
            Parent root = fxmlLoader.load();
            scene = new Scene(root);
            Util.applyJMetro(scene);
            // With implicit exit off, hiding the last window does not stop the JavaFX runtime;
            // ending the program is left to MainPanel.exitFx in the close handler below.
            Platform.setImplicitExit(false);
            // Assigned before resizeFx, which reads this static field rather than the parameter.
            MainApplication.stage = stage;
            List<Image> icons = new ArrayList<>();
            icons.add(new Image(Objects.requireNonNull(MainApplication.class.getResourceAsStream("/main.gif"))));
            stage.getIcons().addAll(icons);
            stage.setTitle(License.productName());
            stage.setAlwaysOnTop(Config.getInstance().isAlwaysOnTop());
            stage.setScene(scene);
            if (License.isMacOS()) {
                stage.setOnCloseRequest((WindowEvent event) -> {
                    MainPanel.getInstance().exitFx();
                });
            }
            stage.setMinWidth(470);
            stage.setMinHeight(680);
            // Applies the width and height last stored in Config.
            resizeFx();
            stage.setX(200);
            stage.setY(200);

            // Bind event handlers and show up.
            stage.setOnCloseRequest((WindowEvent event) -> {
                MainPanel.getInstance().exitFx();
            });
            // Sizes are saved only while the window is not maximized, so the normal size survives
            // a maximize: maximizing to 1920 wide leaves the stored width unchanged.
            stage.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                if (!stage.isMaximized()) {
                    Config.getInstance().setWidth(newValue.doubleValue());
                }
            });
            stage.heightProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                if (!stage.isMaximized()) {
                    Config.getInstance().setHeight(newValue.doubleValue());
                }
            });
            stage.setOnHiding((WindowEvent t) -> {
                stage.setX(stage.getX());
                stage.setY(stage.getY());
            });
            stage.show();

            // Show up.
            DecimalPanel.getInstance().fixSizeFx();
            // openFileLater only queues its work on the FX thread; windowActivated then runs
            // directly inside start.
            openFileLater();
            windowActivated();
        } catch (Throwable e) {
            Util.reportErrorAndWaitFx(e);
            System.exit(0);
        }
    }

    /**
     * Initialize the application.
     */
    protected void initApp() {
        if (License.isMacOS()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        // The default locale is fixed to English before the decimal formatter and the math library
        // are refreshed from Config.
        Locale.setDefault(Locale.ENGLISH);
        Util.updateDecimalFormatter();
        Config.getInstance().updateMathLibrary();
        Log.info("Initialization done.");
        // The hook runs on JVM shutdown. MainPanel may still be null then, because this hook is
        // registered before the FXML creates the panel, for example when loading the layout fails.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {

            // Stop the temp file saving thread before exiting.
            if(MainPanel.getInstance()!=null){
                MainPanel.getInstance().stopSaveTempFileThread();
            }
            Log.info("Exit.");
        }));
    }

    /**
     * Resize the main window size to the latest setting.
     */
    public static void resizeFx() {
        // Needs stage to be set. It reads the sizes kept up to date by the width and height
        // listeners in start.
        stage.setWidth(Config.getInstance().getWidth());
        stage.setHeight(Config.getInstance().getHeight());
    }

    /**
     * Used to extract the first given file name.
     */
    private String getFileFromArgs(List<String> args) {
        Log.info("Arguments:");
        for(String arg : args){
            Log.info(arg);
        }
        // Only the first argument counts, or the one after a leading -open option. For example,
        // [sum.txt] gives sum.txt and [-open, sum.txt] gives sum.txt, while [-open] and [-x,
        // sum.txt] give null. Any first argument starting with -open is treated as that option.
        if (args.isEmpty()) {
            return null;
        } else if (!args.get(0).startsWith("-")) {
            return args.get(0);
        } else if (args.size() > 1 && args.get(0).startsWith("-open")) {
            return args.get(1);
        } else {
            return null;
        }
    }

    /**
     * Bring window to front.
     */
    public void showAndBringToFrontFx() {
        // A hidden stage is shown first. A minimized one is restored; otherwise, on platforms
        // other than macOS, it is raised in a later FX event.
        if (!stage.isShowing()) {
            stage.show();
        }
        if (stage.isIconified()) {
            stage.setIconified(false);
        } else if (!License.isMacOS()) {
            Platform.runLater(() -> {
                stage.toFront();
            });
        }
    }

    /**
     * Open specified file, or open new file.
     */
    protected void openFileLater() {
        Platform.runLater(() -> {
            try {
                String file;
                // Get file name from the MacOS open request, or from the arguments.
                if (macOpeningFile != null) {
                    file = macOpeningFile.getAbsolutePath();
                    macOpeningFile = null;
                } else {
                    file = getFileFromArgs(getParameters().getRaw());
                }
                if (file == null) {
                    // With no file given, the success flag picks the path. If set, it is cleared
                    // before the temp file is restored and its saving thread started. Otherwise a
                    // blank file is created, computing is enabled and results are recomputed.
                    if (Config.getInstance().isLastRunSuccessful()) {
                        Config.getInstance().setLastRunSuccessful(false);
                        MainPanel.getInstance().openTempFile();
                        MainPanel.getInstance().startSaveTempFileThread();
                    } else {
                        MainPanel.getInstance().newFile(true);
                        ComputeThread.setEnabled(true);
                        MainPanel.getInstance().recompute();
                    }
                } else {
                    MainPanel.getInstance().openFile(new File(file));
                }
            } catch (Exception e) {
                // Any failure while opening falls back to the same blank-file path as above, so a
                // failed open still leaves a fresh document with computing enabled.
                Util.reportError(e);
                MainPanel.getInstance().newFile(true);
                ComputeThread.setEnabled(true);
                MainPanel.getInstance().recompute();
            }
        });
    }

    /**
     * Executed after the main window has been shown.
     */
    protected void windowActivated() {
        // Notify the user if they are using a new version.
        if (Config.getInstance().getTrialVersion() != 0 && Config.getInstance().getTrialVersion() < 10.4f) {
            // The prompt appears only when the stored value is non-zero and below 10.4. Writing
            // 10.4 afterwards makes this check fail on every later call.
            if (ButtonType.YES
                    == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                            "Congratulations! A new feature has been added!\nWould you like to read more about it?",
                            ButtonType.YES,
                            ButtonType.NO)) {
                License.showWhatsNewBlog();
            }
        }
        Config.getInstance().setTrialVersion(10.4f);

        // Show exceptions that are thrown by other threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Installed only here, after the window is shown; uncaught exceptions from threads
            // without their own handler are wrapped and reported from then on.
            Util.reportError(new RuntimeException(throwable));
        });
    }

    /**
     * @return the instance
     */
    public static MainApplication getInstance() {
        return instance;
    }

}
