/*
 * Dialog for choosing default or custom contour z values for a graph's DrawAttributes. updateFx
 * loads the current setting into the radio buttons and text area. okFx checks the custom values,
 * stores them for one graph or for every equation panel's graph, and requests a redraw. The single
 * instance is recorded by the constructor when FXML loading creates the controller.
 */
package soltevan.grapher.gui;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.calculator.math.Evaluator;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;

public class ContourDialog extends JavafxDialog {
    private static ContourDialog instance;

    @FXML
    private RadioButton contourDefault;
    @FXML
    private RadioButton contourCustom;
    @FXML
    private TextArea contourText;

    public ContourDialog() {
        instance = this;
    }

    /**
     * Lazily loads the FXML on first use; loading creates the controller, whose constructor sets
     * instance.
     */
    public static ContourDialog getInstance() {
        if (instance == null) {
            load("Contour.fxml", "Contour");
        }
        return instance;
    }

    @FXML
    private void handleRadio() {
        boolean isDefault = contourDefault.isSelected();
        contourText.setDisable(isDefault);
    }

    @Override
    protected void updateFx() {
        boolean isCustom = drawAttributes.contoursCustom;
        contourDefault.setSelected(!isCustom);
        contourCustom.setSelected(isCustom);
        // A null contours string is shown as empty text.
        contourText.setText(Objects.requireNonNullElse(drawAttributes.contours, ""));
        contourText.setDisable(!isCustom);
    }

    @Override
    protected void okFx(boolean all) throws GUIException {
        if (contourCustom.isSelected()) {
            // Each entry must parse as a number through the calculator's math; blank entries are
            // skipped, but any bad entry aborts with its text in the message.
            String[] contours = getContoursAsList(contourText.getText());
            int totalValid = 0;
            for (String contour : contours) {
                try {
                    if (!contour.isEmpty()) {
                        Evaluator.getInstance().getMath().createNumber(contour);
                        totalValid++;
                    }
                } catch (Exception e) {
                    throw new GUIException("Invalid number: " + contour);
                }
            }

            // Example: empty text splits to a single empty string, counts 0 valid values and is
            // rejected here.
            if (totalValid < 1) {
                throw new GUIException("Empty contours!\nAt least 1 contour z value is required.");
            }
        }

        if (!all) {
            applyFx(drawAttributes);
            MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
        } else {
            for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
                applyFx(GraphManager.getInstance().get(eqPanel).drawAttributes);
            }
            MainPanel.getInstance().draw(MainPanel.GraphEvent.Sheet);
        }
    }


    /**
     * The text is stored only when Custom is selected; choosing Default leaves the previously
     * stored contours in place.
     */
    private void applyFx(DrawAttributes drawAtt) {
        drawAtt.contoursCustom = contourCustom.isSelected();
        if (contourCustom.isSelected()) {
            drawAtt.contours = contourText.getText();
        }
    }

    /**
     * Newlines act as commas and whitespace around commas is dropped; for example "1, 2\n3" gives
     * [1, 2, 3]. split discards trailing empty strings but keeps inner ones.
     */
    public static String[] getContoursAsList(final String contoursStr) {
        return contoursStr.replaceAll("\n", ",").split("\\s*,\\s*");
    }
}
