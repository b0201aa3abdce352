package soltevan.grapher.gui;

/**
 * What AxisSetup redraws after a change: nothing, the axis only, all graphs of the sheet, or only
 * its own controls (Refresh).
 */
public enum RedrawAxis {
    None, Axis, All, Refresh
}
