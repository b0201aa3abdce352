/*
 * Serves as the base for the 2D and 3D axes: each holds an AxisAttributes that presets swap out,
 * and getCurrentAxis picks the singleton matching MainPanel's 2D/3D mode.
 */
package soltevan.grapher.math;

import soltevan.grapher.gui.MainPanel;

public abstract class Axis {
    protected AxisAttributes axisAtt;

    public static Axis getCurrentAxis() {
        return MainPanel.getInstance().is3D() ? Axis3D.instance : Axis2D.instance;
    }

    public Axis(AxisAttributes axisAtt) {
        this.axisAtt = axisAtt;
    }

    public AxisAttributes getAxisAttributes() {
        return this.axisAtt;
    }

    public void setAxisAttributes(AxisAttributes axisAtt) {
        this.axisAtt = axisAtt;
    }

    public abstract void drawBackground();
    
    public abstract void draw();
}
