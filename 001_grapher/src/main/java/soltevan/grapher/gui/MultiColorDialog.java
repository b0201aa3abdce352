/*
 * Edits a multi-color gradient for graphs. Each row holds a color picker, a value field and add
 * and remove buttons; rows run from highest to lowest value, and a blank row is kept last for
 * adding a new color. updateFx rebuilds the rows from DrawAttributes.colorGradients, or from a
 * red, green and blue default at 5, 0 and -5. okFx validates the rows, turns them into an
 * increasing ColorGradient list and applies it to one graph or to all graphs before redrawing. The
 * helpers find the picker at child 0 and the text field at child 1 of each row.
 */
package soltevan.grapher.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.Color3f;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Util3D;

public class MultiColorDialog extends JavafxDialog {
    private static MultiColorDialog instance;

    @FXML
    private VBox container;

    public MultiColorDialog() {
        instance = this;
    }

    public static MultiColorDialog getInstance() {
        if (instance == null) {
            load("MultiColorDialog.fxml", "Multi Color");
        }
        return instance;
    }

    @Override
    protected void updateFx() {
        container.getChildren().clear();

        // For the default, updateBlankRowFx appends the blank template, because the last row,
        // "-5", has text.
        if (drawAttributes.colorGradients == null) {
            addColorRowFx(0, Color.RED, "5");
            addColorRowFx(1, Color.GREEN, "0");
            addColorRowFx(2, Color.BLUE, "-5");
            updateBlankRowFx();
        } else {
            // need to reverse because List<> is in increasing order
            // whereas, UI is in decreasing order
            List<ColorGradient> colorGradients = new ArrayList<>(drawAttributes.colorGradients);
            Collections.reverse(colorGradients);

            // Rows are added at increasing indexes, followed by the blank row at the end.
            int i = 0;
            for (ColorGradient gradient : colorGradients) {
                addColorRowFx(i++, gradient.color.toColor(1.0F), gradient.value.toString());
            }
            addColorRowFx(i);
        }
    }

    private void addColorRowFx(int i) {
        addColorRowFx(i, Color.WHITE, "");
    }

    private void addColorRowFx(int idx, Color color, String value) {
        // The child order picker, text field, add, remove must stay as is, because the other
        // methods read children 0 and 1 by index.
        HBox row = new HBox(5);

        ColorPicker colorPicker = new ColorPicker(color);
        colorPicker.setStyle("-fx-color-label-visible: false");
        row.getChildren().add(colorPicker);

        Util3D.addColoPickerToSyncListFx(colorPicker);

        TextField textField = new TextField(value);
        HBox.setHgrow(textField, Priority.ALWAYS);
        textField.setPrefColumnCount(10);
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // updateBlankRowFx runs first so that a row just typed into is no longer last and is
            // checked; the exception is dropped because the tooltip already shows the error.
            updateBlankRowFx();
            try {
                checkCorrectValueFx(row);
            } catch (GUIException ignored) {
            }
        });
        // Pressing Enter shows the same error as a message dialog.
        textField.setOnAction(e -> {
            try {
                checkCorrectValueFx(row);
            } catch (Exception ex) {
                Util.showMessageDialogFx(ex);
            }
        });
        row.getChildren().add(textField);

        Button addButton = new Button("\ue109");
        addButton.getStyleClass().add("symbolButtonChoiceBox");
        // The index is looked up at click time because rows shift as others are added or removed;
        // the new blank row is inserted there, which places it above the clicked row.
        addButton.setOnAction(e -> addColorRowFx(container.getChildren().indexOf(row)));
        row.getChildren().add(addButton);

        Button removeButton = new Button("\ue108");
        removeButton.getStyleClass().add("symbolButtonChoiceBox");
        removeButton.setOnAction(e -> removeColorRowFx(row));
        row.getChildren().add(removeButton);

        textField.requestFocus();

        container.getChildren().add(idx, row);
    }

    private void removeColorRowFx(Pane row) {
        // The last remaining row is never removed; a removed blank row is followed by a new one.
        if (container.getChildren().size() > 1) {
            container.getChildren().remove(row);
            updateBlankRowFx();
        }
    }

    private void updateBlankRowFx() {
        // keep a blank row at the end for adding a new color
        int n = container.getChildren().size();
        Pane lastRow = (Pane) container.getChildren().get(n - 1);
        // A new blank row is added only when the last row has non-blank text, so typing into the
        // blank row creates the next one.
        if (!((TextField) lastRow.getChildren().get(1)).getText().trim().isEmpty()) {
            addColorRowFx(n);
        }
    }

    private void checkCorrectValueFx(Pane colorRowPanel) throws GUIException {
        TextField textField = (TextField) colorRowPanel.getChildren().get(1);
        // The trailing blank row is never validated.
        if (colorRowPanel == container.getChildren().getLast()) {
            return;
        }

        try {
            final String text = textField.getText().trim();
            // Blank text counts as valid here; okFx skips such rows.
            if (!text.isEmpty()) {
                new BigDecimal(text);
            }
            textField.setTooltip(null);
        } catch (Exception e) {
            final String errorMsg = "Invalid number: " + textField.getText();
            textField.setTooltip(new Tooltip(errorMsg));
            throw new GUIException(errorMsg);
        }
    }

    /**
     * Returns null for a blank row, which okFx treats as absent.
     */
    private BigDecimal getRowValueFx(Pane colorRowPanel) {
        TextField textField = (TextField) colorRowPanel.getChildren().get(1);
        if (textField.getText().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(textField.getText().trim());
    }

    private Color getRowColorFx(Pane colorRowPanel) {
        return ((ColorPicker) colorRowPanel.getChildren().getFirst()).getValue();
    }

    @Override
    protected void okFx(boolean all) throws GUIException {
        List<ColorGradient> gradientColors = new ArrayList<>();

        // skip the last row
        // the last row is a new blank template
        BigDecimal prev = null;
        // Stops before the last row, which is the blank template.
        for (int index = 0; index < container.getChildren().size() - 1; index++) {
            ColorGradient gradient = new ColorGradient();
            Pane row = (Pane) container.getChildren().get(index);

            checkCorrectValueFx(row);
            gradient.value = getRowValueFx(row);

            if (gradient.value != null) {
                gradient.color = new Color3f(getRowColorFx(row));
                // Values must strictly decrease from top to bottom; for example 5, 0, 0 fails on
                // the repeated 0 and 0, 5 fails on the rise. Blank rows in between are ignored by
                // this check.
                if (prev != null && prev.compareTo(gradient.value) <= 0) {
                    throw new GUIException("Values must be unique and sorted in the decreasing order.");
                }
                gradientColors.add(gradient);
                prev = gradient.value;
            }
        }

        // Example: rows with no values give the missing-value error, and a single value gives the
        // not-enough-colors error.
        if (gradientColors.isEmpty()) {
            throw new GUIException("Missing value!\nEach color must be associated with a numerical value.");
        }
        if (gradientColors.size() < 2) {
            throw new GUIException("Not enough colors!\nAt least 2 colors and values are required.");
        }

        // need to reverse because List<> is in increasing order
        // whereas, UI is in decreasing order
        Collections.reverse(gradientColors);

        // With All, every equation panel's graph is given the same list object and its panel is
        // updated, followed by one full redraw.
        if (!all) {
            drawAttributes.colorType = DrawAttributes.ColorType.Multi;
            drawAttributes.colorGradients = gradientColors;
            MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
        } else {
            for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
                DrawAttributes drawAtt = GraphManager.getInstance().get(eqPanel).drawAttributes;
                drawAtt.colorType = DrawAttributes.ColorType.Multi;
                drawAtt.colorGradients = gradientColors;
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
            MainPanel.getInstance().draw(MainPanel.GraphEvent.Sheet);
        }
        // In both cases DrawSetup's gradient display is refreshed and any preset selection is
        // cleared.
        DrawSetup.getInstance().updateColorGradualFx();
        PresetDraw.getInstance().deselectFx();
    }
}
