/*
 * Builds and drives the right-click menu over the graph canvas, which has three radio groups:
 * background color, axis color theme and axis style. initPopup creates the items on the FX thread
 * and must have run before popupFx or any handler, because those read the static item fields.
 * popupFx copies the current Axis's AxisAttributes into the radio selections before showing the
 * menu. Each item's handler writes the selections back into the same AxisAttributes and asks
 * AxisSetup to redraw the axis.
 */
package soltevan.grapher.gui;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;

public class CanvasPopup {
    /**
     * One shared menu; its items are added once by initPopup and reused on every popup.
     */
    private static final ContextMenu popup = new ContextMenu();
    private static RadioMenuItem blackBackgroundMenuItem;
    private static RadioMenuItem whiteBackgroundMenuItem;

    // theme
    private static RadioMenuItem colorfulMenuItem;
    private static RadioMenuItem greyMenuItem;

    // axis style
    private static RadioMenuItem surroundAxisMenuItem;
    private static RadioMenuItem centerAxisMenuItem;
    private static RadioMenuItem simpleAxisMenuItem;
    private static RadioMenuItem noAxisMenuItem;

    /**
     * Item creation is posted with runLater, so the item fields stay null until the FX thread runs
     * this block.
     */
    public static void initPopup() {
        Platform.runLater(() -> {
            CanvasPopup.blackBackgroundMenuItem = new RadioMenuItem("Black background");
            CanvasPopup.blackBackgroundMenuItem.setOnAction(e -> applyThemeFx());
            CanvasPopup.popup.getItems().add(CanvasPopup.blackBackgroundMenuItem);

            CanvasPopup.whiteBackgroundMenuItem = new RadioMenuItem("White background");
            CanvasPopup.whiteBackgroundMenuItem.setOnAction(e -> applyThemeFx());
            CanvasPopup.popup.getItems().add(CanvasPopup.whiteBackgroundMenuItem);
            groupTogetherFx(CanvasPopup.blackBackgroundMenuItem, CanvasPopup.whiteBackgroundMenuItem);

            CanvasPopup.popup.getItems().add(new SeparatorMenuItem());

            CanvasPopup.colorfulMenuItem = new RadioMenuItem("Colorful Axis");
            CanvasPopup.colorfulMenuItem.setOnAction(e -> applyThemeFx());
            CanvasPopup.popup.getItems().add(CanvasPopup.colorfulMenuItem);

            CanvasPopup.greyMenuItem = new RadioMenuItem("Grey Axis");
            CanvasPopup.greyMenuItem.setOnAction(e -> applyThemeFx());
            CanvasPopup.popup.getItems().add(CanvasPopup.greyMenuItem);
            groupTogetherFx(CanvasPopup.colorfulMenuItem, CanvasPopup.greyMenuItem);

            CanvasPopup.popup.getItems().add(new SeparatorMenuItem());

            CanvasPopup.surroundAxisMenuItem = new RadioMenuItem("Surround Axis");
            CanvasPopup.surroundAxisMenuItem.setOnAction(e -> handleAxis());
            CanvasPopup.popup.getItems().add(CanvasPopup.surroundAxisMenuItem);

            CanvasPopup.centerAxisMenuItem = new RadioMenuItem("Center Axis");
            CanvasPopup.centerAxisMenuItem.setOnAction(e -> handleAxis());
            CanvasPopup.popup.getItems().add(CanvasPopup.centerAxisMenuItem);

            CanvasPopup.simpleAxisMenuItem = new RadioMenuItem("Simple Center Axis");
            CanvasPopup.simpleAxisMenuItem.setOnAction(e -> handleAxis());
            CanvasPopup.popup.getItems().add(CanvasPopup.simpleAxisMenuItem);

            CanvasPopup.noAxisMenuItem = new RadioMenuItem("No Axis");
            CanvasPopup.noAxisMenuItem.setOnAction(e -> handleAxis());
            CanvasPopup.popup.getItems().add(CanvasPopup.noAxisMenuItem);

            groupTogetherFx(CanvasPopup.surroundAxisMenuItem, CanvasPopup.centerAxisMenuItem, CanvasPopup.simpleAxisMenuItem, CanvasPopup.noAxisMenuItem);
        });
    }

    /**
     * The axis style is written first so that applyTheme then works on the updated attributes and
     * triggers the redraw.
     */
    private static void handleAxis() {
        resetAndApplyAxisAttributesFx();
        applyThemeFx();
    }

    /**
     * Each call makes a new ToggleGroup, so only the items passed together exclude one another.
     */
    private static void groupTogetherFx(RadioMenuItem... menus) {
        ToggleGroup bg = new ToggleGroup();

        for (RadioMenuItem menu : menus) {
            menu.setToggleGroup(bg);
        }
    }

    /**
     * With checkTrigger true, a mouse handler can pass every event and the menu opens only on the
     * platform's popup trigger; with false it opens unconditionally.
     */
    public static void popupFx(MouseEvent e, boolean checkTrigger) {
        if (checkTrigger && !e.isPopupTrigger()) {
            return;
        }

        final AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();

        // Both background items are cleared first and then one is set only for exact black or
        // white, so any other background color leaves neither selected.
        boolean isBackgroundWhite = axisAttributes.backgroundColor.toColor().equals(Color.WHITE);
        CanvasPopup.blackBackgroundMenuItem.setSelected(false);
        CanvasPopup.whiteBackgroundMenuItem.setSelected(false);
        if (axisAttributes.backgroundColor.toColor().equals(Color.BLACK)) {
            CanvasPopup.blackBackgroundMenuItem.setSelected(true);
        }
        if (isBackgroundWhite) {
            CanvasPopup.whiteBackgroundMenuItem.setSelected(true);
        }

        CanvasPopup.colorfulMenuItem.setSelected(false);
        CanvasPopup.greyMenuItem.setSelected(false);
        // Grey is tested first and depends on the background; if neither theme matches, both items
        // stay cleared.
        if (axisAttributes.isThemeGrey(isBackgroundWhite)) {
            CanvasPopup.greyMenuItem.setSelected(true);
        } else if (axisAttributes.isThemeColorful()) {
            CanvasPopup.colorfulMenuItem.setSelected(true);
        }

        CanvasPopup.popup.show(MainPanel.getInstance().graph3D, e.getScreenX(), e.getScreenY());

        // Order of precedence: surround first, then No Axis when the center axis is off, then
        // Simple in 3D with neither grid nor ticks, else Center. Example: center axis on with no
        // grid and no ticks gives Simple in 3D but Center in 2D.
        if (axisAttributes.surroundAxis) {
            CanvasPopup.surroundAxisMenuItem.setSelected(true);
        } else if (!axisAttributes.centerAxis) {
            CanvasPopup.noAxisMenuItem.setSelected(true);
        } else {
            if (!axisAttributes.isGrid() && !axisAttributes.tick && MainPanel.getInstance().is3D()) {
                CanvasPopup.simpleAxisMenuItem.setSelected(true);
            } else {
                CanvasPopup.centerAxisMenuItem.setSelected(true);
            }
        }
        // Simple Center Axis is offered only in 3D, the same condition that can select it above.
        CanvasPopup.simpleAxisMenuItem.setVisible(MainPanel.getInstance().is3D());
    }

    public static void hideFx() {
        popup.hide();
    }

    /**
     * The theme is read from both item states rather than from the event, so any item can call
     * this after its own toggle.
     */
    private static void applyThemeFx() {
        final AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        axisAttributes.applyTheme(CanvasPopup.whiteBackgroundMenuItem.isSelected(), CanvasPopup.greyMenuItem.isSelected());
        AxisSetup.getInstance().updateFx(RedrawAxis.Axis);
    }

    /**
     * Writes the attributes that popupFx later reads back. Center Axis in 3D turns the grid on and
     * ticks off, while Simple turns both off, which is how popupFx tells the two apart.
     */
    private static void resetAndApplyAxisAttributesFx() {
        final AxisAttributes axisAttributes = Axis.getCurrentAxis().getAxisAttributes();
        boolean is3D = MainPanel.getInstance().is3D();

        if (CanvasPopup.noAxisMenuItem.isSelected()) {
            axisAttributes.surroundAxis = false;
            axisAttributes.centerAxis = false;
            axisAttributes.setShowAxis(false);
            axisAttributes.setGrid(false);
        } else if (CanvasPopup.surroundAxisMenuItem.isSelected()) {
            axisAttributes.surroundAxis = true;
            // In 2D the surround style also keeps the center axis on.
            axisAttributes.centerAxis = !is3D;
            axisAttributes.setShowAxis(true);
            axisAttributes.setGrid(true);
            axisAttributes.tick = true;
        } else {
            axisAttributes.surroundAxis = false;
            axisAttributes.centerAxis = true;
            axisAttributes.setShowAxis(true);
            // This branch is reached for Center or Simple; only Center in 3D gets a grid, and in
            // 2D both choices produce the same settings.
            axisAttributes.setGrid(is3D && CanvasPopup.centerAxisMenuItem.isSelected());
            axisAttributes.tick = false;
        }
    }
}
