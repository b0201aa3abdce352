/*
 * Base for the grapher's modal utility dialogs. load builds one stage from an FXML file and
 * configures it on the controller that FXML creates. showFx binds the dialog to a DrawAttributes,
 * fills its controls through updateFx and positions the window. The OK and All buttons route to
 * the subclass's okFx, and Cancel simply closes. Subclasses record their own static instance in
 * their constructor, since load does not return the controller.
 */
package soltevan.grapher.gui;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplication;
import soltevan.grapher.math.DrawAttributes;

public abstract class JavafxDialog {
    private final Stage stage = new Stage();
    protected DrawAttributes drawAttributes;

    /**
     * The stage is shown before it is placed because its height is read to sit it above the
     * parent; for example, a parent at y 700 with a 200-tall dialog gives y 500.
     */
    public void showFx(DrawAttributes drawAttributes, Node parent) {
        this.drawAttributes = drawAttributes;
        updateFx();
        stage.show();

        // place the dialog right above the parent node
        final Bounds bounds = parent.localToScreen(parent.getBoundsInLocal());
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY() - stage.getHeight());
    }

    public static void load(String filename, String title) {
        try {
            // The file name resolves relative to MultiColorDialog's package, so every dialog FXML
            // is looked up there; an IOException is reported and leaves no controller set up.
            final FXMLLoader loader = new FXMLLoader(MultiColorDialog.class.getResource(filename));
            loader.setClassLoader(FXMLLoader.class.getClassLoader());

            final Parent root = loader.load();
            final Scene scene = new Scene(root);
            Util.applyJMetro(scene);

            final JavafxDialog controller = loader.getController();
            controller.stage.setTitle(title);
            controller.stage.setScene(scene);
            controller.stage.initOwner(MainApplication.getStage());
            controller.stage.initModality(Modality.WINDOW_MODAL);
            controller.stage.initStyle(StageStyle.UTILITY);
            controller.stage.setResizable(false);
        } catch (IOException e) {
            Util.reportError(e);
        }
    }

    /**
     * The dialog closes only when okFx succeeds; a GUIException keeps it open and shows the
     * message.
     */
    private void okAndCloseFx(boolean all) {
        try {
            okFx(all);
            stage.close();
        } catch (GUIException e) {
            Util.showMessageDialogFx(e);
        }
    }


    @FXML
    private void handleOk() {
        okAndCloseFx(false);
    }

    @FXML
    private void handleAll() {
        okAndCloseFx(true);
    }

    /**
     * Cancel also asks DrawSetup to refresh after closing.
     */
    @FXML
    protected void handleCancel() {
        stage.close();
        DrawSetup.getInstance().updateFx(false);
    }

    protected abstract void updateFx();

    protected abstract void okFx(boolean all) throws GUIException;
}
