/*
 * Adds line thickness, the multi-parent flag and an optional dot on the newest point to the time
 * chart. setInitConfig hands the configuration to TimePlotPreRenderUpdate, which sets these
 * properties through the TimePlotChart interface. The pixel thickness is worked out lazily in
 * getActualLineThickness and cached until setLineThickness clears it. paint lets the superclass
 * draw the chart first and then, when markLastPoint is set, draws the dot on top so the lines do
 * not cover it.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.properties.ChartUtils;
import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.components.chart.properties.timeplot.TimePlotChart;
import com.raldaro.wcf.components.chart.properties.timeplot.TimePlotPreRenderUpdate;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCChartArea;
import com.raldaro.wcf.jclass.chart.JCChartStyle;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The time plot: metrics drawn as lines over time, with zooming. Its lines take the configured
 * thickness (automatic: by the chart's size); drawn small, it can mark its last point with a dot
 * in the line's colour or a configured one.
 */
public class TimePlot extends AbstractTimeChart implements TimePlotChart {

    /** Where the colour of the last point's dot comes from: the line, or the configured colour. */
    public enum PointMarkerColorMode {
        line, property
    }

    protected LineThickness lineThickness;
    /** The thickness in pixels, or -1 until it is worked out from lineThickness. */
    protected int actualLineThickness = -1;
    protected boolean multiParent;
    protected boolean markLastPoint;
    protected PointMarkerColorMode pointMarkerColorMode = PointMarkerColorMode.line;
    protected Color pointMarkerPropertyColor;

    public TimePlot(AbstractChartComponent viewComponent) {
        super(viewComponent);
    }

    public TimePlot(AbstractChartComponent viewComponent, boolean usedInPortlet) {
        super(viewComponent, usedInPortlet);
    }

    /**
     * Overrides the base chart so that a time plot always allows zooming.
     */
    @Override
    protected boolean allowZooming() {
        return true;
    }

    @Override
    protected void setInitConfig(ComponentContext componentContext, ConfigDataObject config) {
        // Without a configuration the chart keeps its defaults and no update is run.
        if (config == null) {
            return;
        }
        // The chart is passed as both root target and target, with no parent configuration.
        new TimePlotPreRenderUpdate().update(componentContext, this, this, config.getType(), config.getContainmentProperty(),
                                             config, null);
    }

    public LineThickness getLineThickness() {
        return lineThickness;
    }

    @Override
    public void setLineThickness(LineThickness lineThickness) {
        this.lineThickness = lineThickness;
        // Clears the cached pixel value so that the next getActualLineThickness works it out again
        // from the new setting.
        actualLineThickness = -1;
    }

    @Override
    public int getActualLineThickness() {
        if (actualLineThickness < 0) {
            // At this point the cache is -1, so getAutomaticLineThickness defers to the
            // superclass's size-based value as the fallback.
            actualLineThickness = ChartUtils.fromLineThicknessEnumToValue(lineThickness, getAutomaticLineThickness());
        }
        return actualLineThickness;
    }

    @Override
    public int getAutomaticLineThickness() {
        // Once a positive thickness is cached it is also reported as the automatic one, so callers
        // see the width the lines are drawn with.
        return actualLineThickness > 0 ? actualLineThickness : super.getAutomaticLineThickness();
    }

    @Override
    public void setMultiParent(boolean multiParent) {
        this.multiParent = multiParent;
    }

    @Override
    public boolean isMultiParent() {
        return multiParent;
    }

    public void setMarkLastPoint(boolean markLastPoint) {
        this.markLastPoint = markLastPoint;
    }

    public void setPointMarkerColorMode(PointMarkerColorMode pointMarkerColorMode) {
        this.pointMarkerColorMode = pointMarkerColorMode;
    }

    public void setPointMarkerPropertyColor(Color pointMarkerPropertyColor) {
        this.pointMarkerPropertyColor = pointMarkerPropertyColor;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (markLastPoint) {
            paintLastPoint(g);
        }
    }

    /** Draws a dot (2 pixels wider than the line) on the last point of the first line. */
    private void paintLastPoint(Graphics g) {
        // Only the first series of the first data view is marked; with no views or no series
        // nothing is drawn.
        if (getDataView().isEmpty()) {
            return;
        }
        ChartDataView dataView = getDataView(0);
        if (dataView.getNumSeries() == 0) {
            return;
        }
        ChartDataViewSeries series = dataView.getSeries(0);
        double[] xs = series.getXArrayCopy();
        // Walks back from the end to the newest point that holds a value; for example, with y
        // values {3, 5, NaN} the dot goes on index 1.
        for (int i = xs.length - 1; i >= 0; i--) {
            double x = series.getX(i);
            double y = series.getY(i);
            if (isHole(x) || isHole(y)) {
                continue;
            }
            JCChartArea area = getChartArea();
            // Axis pixels are relative to the chart area, so its origin is added to place the dot
            // in the component's coordinates.
            int px = area.getX() + dataView.getXAxis().toPixel(x);
            int py = area.getY() + dataView.getYAxis().toPixel(y);
            JCChartStyle style = dataView.getChartStyle(0);
            // With a 3-pixel line the dot is 5 pixels wide, and subtracting half of it (2) from
            // each coordinate centres it on the point.
            int dot = 2 + style.getLineWidth();
            // The configured colour is used only in property mode and only when one was set;
            // otherwise the dot takes the line's colour.
            Color color = pointMarkerColorMode == PointMarkerColorMode.property && pointMarkerPropertyColor != null
                          ? pointMarkerPropertyColor : style.getLineColor();
            g.setColor(color);
            g.fillOval(px - dot / 2, py - dot / 2, dot, dot);
            // Stops after the first point drawn.
            return;
        }
    }

    private static boolean isHole(double v) {
        // A point counts as missing when a coordinate is NaN or equals the largest double of
        // either sign.
        return v == Double.MAX_VALUE || v == -Double.MAX_VALUE || Double.isNaN(v);
    }
}
