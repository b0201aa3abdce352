/*
 * Draws each graph's series as hand-built JavaFX paths in place of the stock area chart shapes.
 * seriesAdded gives every series a Group holding an area Path and a line Path. layoutPlotChildren
 * empties and rebuilds both on every layout from the data, using the series' DrawAttributes from
 * GraphManager.seriesToGraphMap. Equations become separate two-point segments, inequalities become
 * one polyline whose fill is closed against an edge of the axis range, and point mode positions
 * symbols instead. Symbols exist only when points are drawn, because dataItemAdded otherwise skips
 * the stock symbol creation.
 */
package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.NamedArg;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.StrokeLineJoin;

import soltevan.grapher.util.Util3D;

/**
 * Area chart that draws equation lines, points and inequality fills.
 */
public class MyAreaChart<X,Y> extends AreaChart<X,Y> {

    public MyAreaChart(@NamedArg("xAxis") javafx.scene.chart.Axis<X> xAxis, @NamedArg("yAxis") javafx.scene.chart.Axis<Y> yAxis) {
        super(xAxis, yAxis);

        // A width change redraws the Axis2D background so it matches the new size.
        widthProperty().addListener((observable, oldValue, newValue) -> Axis2D.instance.drawBackground());
    }

    @Override protected void layoutPlotChildren() {

        for (Series<X, Y> series : getData()) {
            DrawAttributes da = GraphManager.getInstance().seriesToGraphMap.get(series);
            Group areaGroup = (Group) series.getNode();
            ObservableList<Node> areaGroupChildren = areaGroup.getChildren();

            // These indexes follow the order in which seriesAdded puts the paths into the Group.
            Path seriesLine = (Path) areaGroupChildren.get(1);
            Path seriesArea = (Path) areaGroupChildren.get(0);
            ObservableList<PathElement> elements = seriesLine.getElements();
            ObservableList<PathElement> fillElements = seriesArea.getElements();

            // Both paths are rebuilt from scratch on every layout, so no old segments remain.
            elements.clear();
            fillElements.clear();

            // A disabled series, or one whose graph a new file has just dropped, is emptied and
            // left undrawn.
            if (da == null || !da.enabled) {
                series.getData().clear();
                continue;
            }

            // Any relation other than EqualTo, such as LessThan, is drawn as an inequality.
            final boolean isInequality = da.equalType != DrawAttributes.EqualType.EqualTo;

            final javafx.scene.chart.Axis<X> xa = getXAxis();
            final javafx.scene.chart.Axis<Y> ya = getYAxis();
            List<PathElement> constructedPath = new ArrayList<>(getData().size());

            // Display position of the first data point; the line path starts here and the
            // inequality fill is anchored on it.
            double areaBaseLineX = 0;
            double areaBaseLineY = 0;

            // Draw points
            if (da.isDrawPoints()) {

                for (Data<X, Y> item : series.getData()) {
                    double x = xa.getDisplayPosition(item.getXValue());
                    double y = ya.getDisplayPosition(ya.toRealValue(ya.toNumericValue(item.getYValue())));
                    // Side of the square symbol; a thickness of 3 gives a 5 px square, centred by
                    // offsetting it 2.5 px each way.
                    double w = 2 + da.thickness;
                    Node symbol = item.getNode();

                    symbol.resizeRelocate(x-(w/2.0), y-(w/2.0),w,w);
                    symbol.setVisible(da.isDrawPoints());
                }

            } else {

                // Draw line
                for (int i = 0; i < series.getData().size(); i+= isInequality ? 1 : 2) {

                    // Equations step by two and turn each pair into its own MoveTo/LineTo segment,
                    // so pairs are not joined; this needs an even item count, because item i+1 is
                    // read. Inequalities step by one and join every point.
                    XYChart.Data<X, Y> item = series.getData().get(i);
                    double x1 = xa.getDisplayPosition(item.getXValue());
                    double y1 = ya.getDisplayPosition(ya.toRealValue(ya.toNumericValue(item.getYValue())));

                    if (i == 0) {
                        areaBaseLineX = x1;
                        areaBaseLineY = y1;
                    }

                    if (isInequality) {
                        constructedPath.add(new LineTo(x1, y1));
                    } else {

                        XYChart.Data<X, Y> item2 = series.getData().get(i + 1);
                        double x2 = xa.getDisplayPosition(item2.getXValue());
                        double y2 = ya.getDisplayPosition(ya.toRealValue(ya.toNumericValue(item2.getYValue())));
                        constructedPath.add(new MoveTo(x1, y1));
                        constructedPath.add(new LineTo(x2, y2));
                    }
                }
            }

            // Point mode and empty series leave this list empty, so nothing is stroked or filled.
            if (!constructedPath.isEmpty()) {

                elements.add(new MoveTo(areaBaseLineX, areaBaseLineY));
                elements.addAll(constructedPath);

                // 2D line chart
                seriesLine.getStyleClass().clear();

                // The style classes were cleared so that the chart's stylesheet rules do not
                // override these explicit colours.
                Color color = da.getColorFrom(true);

                if (da.isColorSingle())
                    seriesLine.setStroke(color);
                else {
                    // The gradient runs left to right for the X direction and bottom to top
                    // otherwise, from the start colour to the end colour.
                    seriesLine.setStyle("-fx-stroke: linear-gradient(to " + (da.colorDirection == DrawAttributes.ColorDirection.X ? "right" : "top") + "," + Util3D.toColorCss(color) + "," + Util3D.toColorCss(da.getColorTo(true)) + ")");
                }

                seriesLine.setStrokeWidth(da.thickness);

                // area chart
                seriesArea.getStyleClass().clear();
                // The fill uses the same colour at half opacity; only inequalities add fill
                // elements, so equations show no fill.
                seriesArea.setFill(new Color(color.getRed(), color.getGreen(), color.getBlue(), 0.5));

                if (isInequality) {

                    AxisAttributes aa = Axis2D.instance.getAxisAttributes();
                    boolean lessThan = da.equalType == DrawAttributes.EqualType.LessThan;
                    // LessThan closes the fill against the lower end of the axis range; the other
                    // relations close it against the upper end.
                    double axisX = lessThan ? aa.from[0].doubleValue() : aa.to[0].doubleValue();
                    double axisY = lessThan ? aa.from[1].doubleValue() : aa.to[1].doubleValue();
                    double x = xa.getDisplayPosition(xa.toRealValue(axisX));
                    double y = ya.getDisplayPosition(ya.toRealValue(axisY));
                    // With index 0 the fill closes horizontally to the chosen x edge, from (edge
                    // x, first y) along the curve to (edge x, last y). Otherwise it closes
                    // vertically, from (first x, edge y) to (last x, edge y).
                    boolean xAxis = da.equalVariableIndex == 0;

                    double x1 = xAxis ? x : areaBaseLineX;
                    double y1 = xAxis ? areaBaseLineY : y;
                    // The cast holds because the inequality branch adds only LineTo elements, and
                    // the emptiness check guarantees there is a last one.
                    LineTo lastItem = (LineTo) constructedPath.getLast();
                    double x2 = xAxis ? x : lastItem.getX();
                    double y2 = xAxis ? lastItem.getY() : y;

                    fillElements.add(new MoveTo(x1, y1));
                    fillElements.addAll(constructedPath);
                    fillElements.add(new LineTo(x2, y2));
                    fillElements.add(new ClosePath());
                }
            }
        }

        // hide additional axis
        if (!Axis2D.instance.getAxisAttributes().centerAxis) {
            // Without centerAxis the chart's own axes are hidden; Axis2D draws after every layout
            // pass.
            getXAxis().setVisible(false);
            getYAxis().setVisible(false);
        }

        Axis2D.instance.draw();
    }

    /**
     * Does not call the AreaChart version, so the chart holds only the Group built here. The
     * series must already be in seriesToGraphMap, because the lookup result is dereferenced.
     */
    @Override protected void seriesAdded(Series<X, Y> series, int seriesIndex) {
        // handle any data already in series
        final Path seriesLine = new Path();
        final Path seriesArea = new Path();

        seriesLine.setStrokeLineJoin(StrokeLineJoin.BEVEL);
        // The area comes first so the line is painted over its fill, and so that indexes 0 and 1
        // match layoutPlotChildren.
        Group areaGroup = new Group(seriesArea, seriesLine);

        series.setNode(areaGroup);
        getPlotChildren().add(areaGroup);


        if (GraphManager.getInstance().seriesToGraphMap.get(series).isDrawPoints()) {
            for (int j = 0; j < series.getData().size(); j++) {
                Data<X, Y> item = series.getData().get(j);
                // Items already in the series go through AreaChart so they get the symbol nodes
                // that the point branch positions.
                super.dataItemAdded(series, j, item);
            }
        }
    }

    @Override
    protected void dataItemAdded(Series<X, Y> series, int itemIndex, Data<X, Y> item) {
        // Without points, items get no node from AreaChart; the line branch never uses one.
        if (GraphManager.getInstance().seriesToGraphMap.get(series).isDrawPoints()) {
            super.dataItemAdded(series, itemIndex, item);
        }
    }
}
