/*
 * Renders the 2D axis onto MainPanel's area chart by turning the current AxisAttributes into chart
 * flags, axis bounds and inline CSS. draw first pads the background so the plot keeps the
 * configured x:y length ratio, then styles zero lines, grids and fills, and then each NumberAxis.
 * The single instance is built eagerly, so MainPanel's graph2D must exist when the class loads.
 */
package soltevan.grapher.math;

import javafx.geometry.Insets;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;

import soltevan.grapher.gui.CanvasPopup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.util.Util3D;

public class Axis2D extends Axis {

    public static final Axis2D instance = new Axis2D();

    private Axis2D() {
        super(new AxisAttributes(false));
        MainPanel.getInstance().graph2D.setOnMouseReleased(e -> CanvasPopup.popupFx(e, true));
    }

    @Override
    public void drawBackground() {
        MyAreaChart<Number, Number> chart = MainPanel.getInstance().graph2D;

        String style = "-fx-background-color: " + Util3D.toColorCss(axisAtt.backgroundColor.toColor()) + "; ";
        double pad = 50d;
        double axisRatio = axisAtt.axisLength[0].doubleValue() / axisAtt.axisLength[1].doubleValue();
        Insets insets = getInsets(chart, pad, axisRatio);
        style += "-fx-padding: " + insets.getTop() + " " + insets.getRight() + " " + insets.getBottom() + 
                " " + insets.getLeft() + " !important;";
        chart.lookup(".chart").setStyle(style);
    }

    private static Insets getInsets(MyAreaChart<Number, Number> chart, double pad, double axisRatio) {
        // Space left after the axis sizes and the base pad goes to the largest plot with
        // axisRatio, and the remainder is split evenly on each side. For example, an 850x550 chart
        // with a 50-wide y axis, a 50-high x axis and pad 50 leaves 750x450; with axisRatio 1 the
        // plot is 450x450, so wPad is (750-450+50)/2 = 175 and hPad is 25.
        double screenWidth = chart.getWidth() - chart.getYAxis().getWidth() - pad;
        double screenHeight = chart.getHeight() - chart.getXAxis().getHeight() - pad;
        double screenRatio = screenWidth / screenHeight;

        // When screenRatio equals axisRatio both tests fail, but both fallbacks then yield the
        // full screen size.
        double w = screenRatio < axisRatio ? screenWidth : screenHeight * axisRatio;
        double h = screenRatio > axisRatio ? screenHeight : screenWidth / axisRatio;
        double wPad = (screenWidth - w + pad) / 2;
        double hPad = (screenHeight - h + pad) / 2;
        return new Insets(hPad, wPad, hPad, wPad);
    }

    @Override
    public void draw() {
        update();
    }

    private void update() {
        drawBackground();
        MyAreaChart<Number, Number> chart = MainPanel.getInstance().graph2D;
        NumberAxis xAxis = (NumberAxis) chart.getXAxis();
        NumberAxis yAxis = (NumberAxis) chart.getYAxis();
        updateChart(chart);
        updateAxisX(xAxis);
        updateAxisY(yAxis);
    }

    private void updateChart(MyAreaChart<Number, Number> chart) {
        // Zero lines show only when the axes are centred and that axis is enabled; surroundAxis
        // instead controls the outer NumberAxis nodes.
        chart.setHorizontalZeroLineVisible(axisAtt.centerAxis && axisAtt.axisX);
        chart.setVerticalZeroLineVisible(axisAtt.centerAxis && axisAtt.axisY);
        chart.setHorizontalGridLinesVisible(axisAtt.gridX);
        chart.setVerticalGridLinesVisible(axisAtt.gridY);
        chart.setAlternativeRowFillVisible(axisAtt.gridRow);
        chart.setAlternativeColumnFillVisible(axisAtt.gridCol);
        boolean gridsColor = axisAtt.gridColorTick;
        // With gridColorTick set, grids reuse the axis colours: horizontal lines and row fills
        // take the y colour, and vertical lines and column fills take the x colour.
        Color3f gridX = gridsColor ? axisAtt.axisColorX : axisAtt.gridColor;
        Color3f gridY = gridsColor ? axisAtt.axisColorY : axisAtt.gridColor;
        chart.lookup(".chart-horizontal-zero-line").setStyle("-fx-stroke: " + Util3D.toColorCss(axisAtt.axisColorX.toColor()) + ";");
        chart.lookup(".chart-vertical-zero-line").setStyle("-fx-stroke: " + Util3D.toColorCss(axisAtt.axisColorY.toColor()) + ";");
        chart.lookup(".chart-horizontal-grid-lines").setStyle("-fx-stroke: " + Util3D.toColorCss(gridY.toColor()) + ";");
        chart.lookup(".chart-vertical-grid-lines").setStyle("-fx-stroke: " + Util3D.toColorCss(gridX.toColor()) + ";");
        float opacity;
        // On a black background the alternate fills use 0.1 opacity when grids share the axis
        // colours and 0.2 otherwise; on any other background they use 0.05.
        if (axisAtt.backgroundColor.toColor().equals(Color.BLACK)) {
            opacity = gridsColor ? 0.1f : 0.2f;
        } else {
            opacity = 0.05f;
        }
        chart.lookup(".chart-alternative-row-fill").setStyle("-fx-fill: " + Util3D.toColorCss(gridY.toColor(opacity)) + ";");
        chart.lookup(".chart-alternative-column-fill").setStyle("-fx-fill: " + Util3D.toColorCss(gridX.toColor(opacity)) + ";");
    }

    private void updateAxisX(NumberAxis axis) {
        axis.setVisible(axisAtt.surroundAxis);
        axis.setLabel(axisAtt.getTitleX());
        // Index 0 of from, to and unit holds the x values, and index 1 holds the y values.
        axis.setLowerBound(axisAtt.from[0].doubleValue());
        axis.setUpperBound(axisAtt.to[0].doubleValue());
        axis.setTickUnit(axisAtt.unit[0].doubleValue());
        updateAxis(axis, axisAtt.axisColorX.toColor());
    }

    private void updateAxisY(NumberAxis axis) {
        axis.setVisible(axisAtt.surroundAxis);
        axis.setLabel(axisAtt.getTitleY());
        axis.setLowerBound(axisAtt.from[1].doubleValue());
        axis.setUpperBound(axisAtt.to[1].doubleValue());
        axis.setTickUnit(axisAtt.unit[1].doubleValue());
        updateAxis(axis, axisAtt.axisColorY.toColor());
    }

    private void updateAxis(NumberAxis axis, Color tickColor) {
        axis.setTickLabelFill(tickColor);
        axis.setTickLabelsVisible(axisAtt.tick);
        axis.setTickMarkVisible(axisAtt.major);
        axis.setMinorTickVisible(axisAtt.minor);
        axis.setMinorTickCount(axisAtt.minorCount);
        String tickColorCss = Util3D.toColorCss(tickColor);
        // Font sizes are ten times fontSize, so a fontSize of 2 yields size 20.
        String style = "AXIS_COLOR: " + tickColorCss + ";" +
                "-fx-font-size: " + 10 * axisAtt.fontSize + ";" +
                "-fx-tick-label-font-size: " + 10 * axisAtt.fontSize + ";";
        axis.lookup(".axis").setStyle(style);
        axis.lookup(".axis-label").setStyle("-fx-text-fill: " + tickColorCss + ";");
        axis.lookupAll(".axis Text").forEach(n -> n.setStyle("-fx-fill: " + tickColorCss + ";"));
    }
}
