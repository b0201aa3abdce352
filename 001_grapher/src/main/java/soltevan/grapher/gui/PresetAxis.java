/*
 * Keeps named axis-style presets for the current axis. Add, remove and the key list all work on
 * the axis map held by Presets. Selecting a name either rebuilds attributes from one of four
 * built-in themes or loads a stored preset. The result replaces the attributes of whichever axis
 * Axis.getCurrentAxis returns, and AxisSetup then refreshes everything.
 */
package soltevan.grapher.gui;

import java.util.Map;
import java.util.Set;

import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.util.Presets;

public class PresetAxis extends PresetPanel {
    private static final String BLACK_COLOR = "Black Color";
    private static final String BLACK_GRAY = "Black Gray";
    private static final String WHITE_COLOR = "White Color";
    private static final String WHITE_GRAY = "White Gray";
    private static PresetPanel instance;

    /**
     * These four names join the inherited Default entry as reserved names, which the panel lists
     * first and never lets the user remove or overwrite.
     */
    public PresetAxis() {
        defaults.add(BLACK_COLOR);
        defaults.add(BLACK_GRAY);
        defaults.add(WHITE_COLOR);
        defaults.add(WHITE_GRAY);
        instance = this;
    }

    public static PresetPanel getInstance() {
        return instance;
    }

    @Override
    protected void add(String name) {
        Map<String, AxisAttributes> presets = Presets.getInstance().getAxisAttributes();
        // Stores a clone of the live attributes rather than the object the axis keeps using.
        presets.put(name, Axis.getCurrentAxis().getAxisAttributes().clone());
    }

    @Override
    protected void selectFx(String name) {
        Axis axis = Axis.getCurrentAxis();
        if (defaults.contains(name)) {
            // Built-in presets start from fresh attributes for the current 2D or 3D mode; Default
            // matches no case below, so it keeps those untouched values.
            AxisAttributes axisAtt = new AxisAttributes(MainPanel.getInstance().is3D());
            switch (name) {
                case BLACK_GRAY:
                    // The first flag is true for the White themes and the second for the Gray
                    // ones.
                    axisAtt.applyTheme(false, true);
                    break;
                case BLACK_COLOR:
                    axisAtt.applyTheme(false, false);
                    break;
                case WHITE_GRAY:
                    axisAtt.applyTheme(true, true);
                    break;
                case WHITE_COLOR:
                    axisAtt.applyTheme(true, false);
                    break;
            }
            axis.setAxisAttributes(axisAtt);
        } else {
            AxisAttributes presetAxisAttributes = Presets.getInstance().getAxisAttributes().get(name).clone();
            axis.setAxisAttributes(presetAxisAttributes);
        }
        AxisSetup.getInstance().updateFx(RedrawAxis.All, false);
    }

    @Override
    protected Set<String> getKeys() {
        return Presets.getInstance().getAxisAttributes().keySet();
    }

    @Override
    protected void removeKey(String selectedItem) {
        Presets.getInstance().getAxisAttributes().remove(selectedItem);
    }
}
