// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): an axis: its bounds (from the data unless set), time base, title, grid and the mapping between data and pixels of the chart area.
package com.raldaro.wcf.jclass.chart;

import java.awt.Rectangle;
import java.util.Date;

public class JCAxis {
    private final JCChartArea chartArea;
    private final boolean vertical;
    private double min;
    private double max = 1;
    private boolean minIsDefault = true;
    private boolean maxIsDefault = true;
    private double origin;
    private boolean originIsDefault = true;
    private boolean reversed;
    private boolean visible = true;
    private int placement;
    private JCAxis placementAxis;
    private Date timeBase;
    private JCAxisTitle title = new JCAxisTitle();
    private JCAxisFormula formula;
    private int precision = Integer.MAX_VALUE;
    private int annotationMethod;
    private int annotationRotation;
    private double annotationRotationAngle;
    private int annotationTruncateMode;
    private boolean annotateToRange = true;
    private int maxAnnotationWidth = Integer.MAX_VALUE;
    private boolean gridVisible;
    private boolean gridDefault = true;
    private JCChartStyle gridStyle;
    /** Where the plot lies, in chart area pixels, set when the chart area lays itself out. */
    Rectangle plotRect = new Rectangle(0, 0, 100, 100);
    /** Where the axis and its annotations lie, in chart area pixels. */
    Rectangle bounds = new Rectangle();

    /** An axis of the chart area: vertical for a y axis, else an x axis. */
    public JCAxis(JCChartArea chartArea, boolean vertical, int index) {
        this.chartArea = chartArea;
        this.vertical = vertical;
    }

    public JCChartArea getChartArea() { return chartArea; }
    public boolean isVertical() { return vertical; }

    public double getMin() { return min; }
    public void setMin(double min) { this.min = min; minIsDefault = false; }
    public double getMax() { return max; }
    public void setMax(double max) { this.max = max; maxIsDefault = false; }
    public boolean getMinIsDefault() { return minIsDefault; }
    public void setMinIsDefault(boolean b) { minIsDefault = b; }
    public boolean getMaxIsDefault() { return maxIsDefault; }
    public void setMaxIsDefault(boolean b) { maxIsDefault = b; }
    public double getOrigin() { return origin; }
    public void setOrigin(double origin) { this.origin = origin; originIsDefault = false; }
    public boolean getOriginIsDefault() { return originIsDefault; }
    public void setOriginIsDefault(boolean b) { originIsDefault = b; }
    public boolean isReversed() { return reversed; }
    public void setReversed(boolean reversed) { this.reversed = reversed; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /** 0 places the axis at the origin of its placement axis, 1 at its minimum, 2 at its maximum. */
    public int getPlacement() { return placement; }
    public void setPlacement(int placement) { this.placement = placement; }
    public JCAxis getPlacementAxis() { return placementAxis; }
    public void setPlacementAxis(JCAxis axis) { placementAxis = axis; }
    public Date getTimeBase() { return timeBase == null ? new Date(0) : timeBase; }
    public void setTimeBase(Date timeBase) { this.timeBase = timeBase; }
    boolean hasTimeBase() { return timeBase != null; }
    public JCAxisTitle getTitle() { return title; }
    public void setTitle(JCAxisTitle title) { this.title = title; }
    public JCAxisFormula getFormula() { return formula; }
    public void setFormula(JCAxisFormula formula) { this.formula = formula; }
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public int getAnnotationMethod() { return annotationMethod; }
    public void setAnnotationMethod(int method) { annotationMethod = method; }
    public int getAnnotationRotation() { return annotationRotation; }
    public void setAnnotationRotation(int rotation) { annotationRotation = rotation; }
    public void setAnnotationRotationAngle(int rotation, double angle) { annotationRotation = rotation; annotationRotationAngle = angle; }
    public double getAnnotationRotationAngle() { return annotationRotationAngle; }
    public int getAnnotationTruncateMode() { return annotationTruncateMode; }
    public void setAnnotationTruncateMode(int mode) { annotationTruncateMode = mode; }
    public boolean getAnnotateToRange() { return annotateToRange; }
    public void setAnnotateToRange(boolean b) { annotateToRange = b; }
    public int getMaxAnnotationWidth() { return maxAnnotationWidth; }
    public void setMaxAnnotationWidth(int w) { maxAnnotationWidth = w; }
    public boolean getGridVisible() { return gridVisible; }
    public void setGridVisible(boolean b) { gridVisible = b; }
    public boolean getGridDefault() { return gridDefault; }
    public void setGridDefault(boolean b) { gridDefault = b; }
    public JCChartStyle getGridStyle() { return gridStyle; }
    public void setGridStyle(JCChartStyle style) { gridStyle = style; }

    public int getLeft() { return bounds.x; }
    public int getTop() { return bounds.y; }
    public int getWidth() { return bounds.width; }
    public int getHeight() { return bounds.height; }

    /** Seconds from the time base. */
    public double dateToValue(Date date) {
        return (date.getTime() - getTimeBase().getTime()) / 1000.0;
    }

    public Date valueToDate(double value) {
        return new Date(getTimeBase().getTime() + Math.round(value * 1000.0));
    }

    /** The chart area pixel of a value. */
    public double toPixelDouble(double value) {
        double span = max - min;
        double f = span == 0 ? 0.5 : (value - min) / span;
        if (reversed) {
            f = 1 - f;
        }
        return vertical ? plotRect.y + plotRect.height - f * plotRect.height : plotRect.x + f * plotRect.width;
    }

    public int toPixel(double value) {
        return (int) Math.round(toPixelDouble(value));
    }

    /** The value at a chart area pixel. */
    public double toData(int pixel) {
        double f = vertical ? (plotRect.y + plotRect.height - pixel) / (double) Math.max(1, plotRect.height)
                : (pixel - plotRect.x) / (double) Math.max(1, plotRect.width);
        if (reversed) {
            f = 1 - f;
        }
        return min + f * (max - min);
    }

    /** Sets the bounds that are still default from the data, rounded to whole steps. */
    void fitData(double dataMin, double dataMax, boolean round) {
        if (dataMin > dataMax) {
            dataMin = 0;
            dataMax = 1;
        }
        if (formula != null && formula.getOriginator() != null && formula.getOriginator() != this) {
            JCAxis o = formula.getOriginator();
            dataMin = o.getMin() * formula.getMultiplier() + formula.getConstant();
            dataMax = o.getMax() * formula.getMultiplier() + formula.getConstant();
            round = false;
        }
        if (dataMin == dataMax) {
            double pad = dataMin == 0 ? 1 : Math.abs(dataMin) * 0.1;
            dataMin -= pad;
            dataMax += pad;
        }
        if (round) {
            double step = step(dataMax - dataMin);
            dataMin = Math.floor(dataMin / step) * step;
            dataMax = Math.ceil(dataMax / step) * step;
        }
        if (minIsDefault) {
            min = dataMin;
        }
        if (maxIsDefault) {
            max = dataMax;
        }
        if (max <= min) {
            max = min + 1;
        }
    }

    /** A round step that cuts the span into about five parts. */
    double step() {
        return step(max - min);
    }

    static double step(double span) {
        if (span <= 0 || Double.isNaN(span) || Double.isInfinite(span)) {
            return 1;
        }
        double raw = span / 5;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / mag;
        return (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * mag;
    }

    /** The annotation of a value: a date and time for a time axis, else the number. */
    String format(double value) {
        if (!vertical && timeBase != null) {
            return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
                    .format(valueToDate(value));
        }
        int p = precision == Integer.MAX_VALUE ? com.raldaro.wcf.jclass.util.JCNumberUtil.nicePrecision(step()) : precision;
        return com.raldaro.wcf.jclass.util.JCNumberUtil.format(value, p);
    }
}
