/*
 * Stores and applies named drawing-style presets for graphs, backed by the draw-attribute map in
 * Presets. Picking a preset copies its values into the current graph's attributes in place,
 * refreshes DrawSetup and redraws. The Apply button can then spread the current graph's style to
 * every graph whose attributes report isGraph. setDisableFx lets the rest of the GUI lock the
 * panel.
 */
package soltevan.grapher.gui;

import java.util.Map;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

public class PresetDraw extends PresetPanel {
    private static PresetDraw instance;
    @FXML
    private Button add;
    @FXML
    private Button apply;

    public PresetDraw() {
        instance = this;
    }

    public static PresetDraw getInstance() {
        return instance;
    }
    
    @Override
    protected void add(String name) {
        Map<String, DrawAttributes> presets = Presets.getInstance().getDrawAttributes();
        DrawAttributes clone = GraphManager.getInstance().getCurrentGraph().drawAttributes.clone();
        // Coordinates and labels are cleared so the stored preset carries only the remaining
        // fields.
        clone.coords = null;
        clone.labels = null;
        presets.put(name, clone);
    }
    
    @Override
    protected void selectFx(String name) {
        // Apply is offered only after a preset has been selected; deselectFx and setDisableFx turn
        // it off again.
        apply.setDisable(false);
        Graph currentGraph = GraphManager.getInstance().getCurrentGraph();
        DrawAttributes currentDrawAttributes = currentGraph.drawAttributes;
        
        // Default resets to a fresh DrawAttributes and then applies graph defaults on top; both
        // paths use copyFrom, so the graph keeps the same attributes object.
        if (name.equals(DEFAULT)) {
            currentDrawAttributes.copyFrom(new DrawAttributes());
            currentDrawAttributes.applyGraphDefaults();
        } else {
            currentDrawAttributes.copyFrom(Presets.getInstance().getDrawAttributes().get(name));
        }
        DrawSetup.getInstance().updateFx(false);
        MainPanel.getInstance().draw(MainPanel.GraphEvent.KeyPress);
    }
    
    @FXML
    private void handleApply() {
        if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Apply current graph configurations to all graphs?", ButtonType.YES, ButtonType.NO)) {
            DrawAttributes currentDrawAttributes = GraphManager.getInstance().getCurrentGraph().drawAttributes;
            // Graphs whose attributes are not a graph are skipped; recompute then rebuilds the
            // drawing from the updated attributes.
            for (EquationPanel eqPanel : GraphManager.getInstance().eqPanels) {
                Graph graph = GraphManager.getInstance().get(eqPanel);
                DrawAttributes drawAttributes = graph.drawAttributes;
                if (drawAttributes.isGraph()) {
                    drawAttributes.copyFrom(currentDrawAttributes);
                }
            }
            MainPanel.getInstance().recompute();
        }
    }

    public void setDisableFx(boolean disable) {
        list.setDisable(disable);
        add.setDisable(disable);
        // Enabling unlocks only the list and Add; Remove and Apply stay off until a selection
        // turns them back on.
        if (disable) {
            list.getSelectionModel().clearSelection();
            remove.setDisable(true);
            apply.setDisable(true);
        }
    }
    
    @Override
    protected Set<String> getKeys() {
        return Presets.getInstance().getDrawAttributes().keySet();
    }
    
    @Override
    protected void removeKey(String selectedItem) {
        Presets.getInstance().getDrawAttributes().remove(selectedItem);
    }
    
    @Override
    void deselectFx() {
        super.deselectFx();
        apply.setDisable(true);
    }
}
