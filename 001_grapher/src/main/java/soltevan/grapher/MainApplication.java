/*
 * Starts the grapher's main window on the JavaFX thread. It initializes configuration, license,
 * logging and the graph manager, loads the MainPanel FXML layout, then sizes, decorates and shows
 * the stage before closing the startup splash. The stage and scene fields come from the
 * calculator's MainApplication superclass; assigning them here lets dialogs find the owner window
 * through getStage(). Any failure during startup is logged, shown to the user, and ends the
 * platform.
 */
package soltevan.grapher;

import java.awt.SplashScreen;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.math.Axis3D;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

public class MainApplication extends soltevan.calculator.MainApplication {
    @Override
    public void start(Stage stage) {
        try {
            // These initializers run before the FXML load, so controllers created by the loader
            // can use configuration, logging and the graph manager.
            Config.init();
            LicenseGC3.init();
            Log.init();
            GraphManager.init();
            initApp();

            Font.loadFont(MainPanel.class.getResourceAsStream("/segmdl2.ttf"), 16);
            FXMLLoader loader = new FXMLLoader(MainPanel.class.getResource("/MainPanel.fxml"));

            // The lock is raised only around loader.load(), so it covers the construction of the
            // FXML controllers and nothing that follows.
            MainPanel.setLock(true);
            Parent root = loader.load();
            MainPanel.setLock(false);

            // use 80% of the primary screen, capped at 1600x1000
            // disregard any non-primary monitors
            final double width = Screen.getPrimary().getBounds().getWidth();
            final double height = Screen.getPrimary().getBounds().getHeight();
            // Example: a 1920x1080 screen gives a 1536x864 window, while a 2560x1440 screen would
            // give 2048x1152 and is capped to 1600x1000.
            scene = new Scene(root, Math.min(1600, width * 0.8), Math.min(1000, height * 0.8));
            Util.applyJMetro(scene);

            Platform.setImplicitExit(true);
            MainApplication.stage = stage;
            stage.setMinWidth(900);
            stage.setMinHeight(600);
            List<Image> icons = new ArrayList<>();
            for (int i : new int[]{16, 20, 64}) {
                // requireNonNull makes a missing /x16.png, /x20.png or /x64.png throw, which ends
                // startup through the catch below.
                icons.add(new Image(Objects.requireNonNull(MainApplication.class.getResourceAsStream("/x" + i + ".png"))));
            }
            stage.getIcons().addAll(icons);
            stage.setTitle(License.productName());
            stage.setScene(scene);

            // Closing the window goes through MainPanel.exitFx rather than letting the stage close
            // by itself.
            stage.setOnCloseRequest(e -> MainPanel.getInstance().exitFx());

            Axis3D.init();
            stage.show();

            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash != null) {
                splash.close();
            }

            // These size fixes run only after the stage is shown and the splash is closed.
            DrawSetup.getInstance().fixSizeFx();
            DecimalPanel.getInstance().fixSizeFx();

            windowActivated();
            openFileLater();

            // Missing 3D support only produces a warning; startup is not aborted.
            if (!Platform.isSupported(ConditionalFeature.SCENE3D)) {
                Util.reportError("Your computer does not support 3D rendering. " +
                        "Please install or update the latest graphics card drivers, then try again.");
            }
        } catch (Throwable e) {
            // Because Throwable is caught, any error, including a missing resource or a failed
            // FXML load, ends in a report followed by Platform.exit().
            Log.exception(e);
            Util.reportErrorAndWaitFx(e);
            Platform.exit();
        }
    }
}
