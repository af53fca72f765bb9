/*
 * Turns a metric's history over a time range into a line model, then writes that model as XML or
 * draws it onto an image. createHistoryLines must run first: it fills the shared metricLine field,
 * and both output methods return without doing anything while that field is null. Each history
 * item becomes a point whose x is seconds from a start time and whose y is the chosen value
 * property. Runs of missing values are bridged by separate "hole" segments in a lighter color.
 * Segment colors come from an explicit palette entry, or a style registered for the metric's type
 * and property, or the first entry of the theme's component palette, in that order. The y upper
 * bound comes from calibratedMax, then the unit's upper bound, then the largest value in the data.
 */
package com.raldaro.wcf.core.data.metric;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.theme.Palette;
import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.PropertyMapping;
import com.raldaro.wcf.core.module.runtimevalue.ThemeRuntimeValue;
import com.raldaro.wcf.core.util.ColorUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one metric with its color settings and, after createHistoryLines, the line model that the
 * XML and image outputs both read.
 */
public class MetricHelper
{
    private static final Log LOG = LogFactory.getLog(MetricHelper.class);

    // -------------------------------------------------------------------------------------------------
    // Inner Classes
    // -------------------------------------------------------------------------------------------------

    public static class MetricLine
    {
        /**
         * Upper bound of the y axis; stays at the default 0 when createHistoryLines finds no valid
         * bound.
         */
        protected double maxY;
        /**
         * Width of the graph in seconds, from the start time to the end of the time range; the
         * y-axis counterpart is maxY.
         */
        protected double maxX;
        /**
         * Segments in drawing order; null until the first one is added.
         */
        protected List<MetricLineSegment> lineSegments;

        public void setMaxX(double maxX) { this.maxX = maxX; }
        public double getMaxX() { return maxX; }

        public void setMaxY(double maxY) { this.maxY = maxY; }
        public double getMaxY() { return maxY; }

        public void setLineSegments(@Nullable List<MetricLineSegment> lineSegments)
        { this.lineSegments = lineSegments; }

        /**
         * Creates the list on first use, so a line built only through this method never has a null
         * list.
         */
        public void addLineSegment(@NotNull MetricLineSegment segment)
        {
            if (lineSegments == null)
                lineSegments = new ArrayList<>();
            lineSegments.add(segment);
        }

        /**
         * The segment is appended before it is returned, so callers fill it in place and its
         * position in the line is fixed by call order.
         */
        @NotNull
        public MetricLineSegment newLineSegment()
        {
            MetricLineSegment segment = new MetricLineSegment();
            addLineSegment(segment);
            return segment;
        }

        @Nullable public List<MetricLineSegment> getLineSegments() { return lineSegments; }
    }

    /**
     * One run of points drawn in a single color, either metric data or a hole bridge.
     */
    public static class MetricLineSegment
    {
        protected Color color;
        /**
         * Raw alpha kept beside the color, which already has the alpha applied; only the XML
         * output reads it, and leaves it out when it is null or 100.
         */
        protected Integer colorAlpha;

        /**
         * Pairs of (x in seconds from the start time, y value).
         */
        protected List<Pair<Double,Double>> points;

        public void setColor(@Nullable Color color) { this.color = color; }
        @Nullable public Color getColor() { return color; }

        public void setColorAlpha(@Nullable Integer colorAlpha) { this.colorAlpha = colorAlpha; }
        @Nullable public Integer getColorAlpha() { return colorAlpha; }

        public void setPoints(@Nullable List<Pair<Double,Double>> points)
        { this.points = points; }

        public void addPoint(@NotNull Pair<Double, Double> point)
        {
            if (points == null)
                points = new ArrayList<>();
            points.add(point);
        }

        @Nullable public List<Pair<Double,Double>> getPoints() { return points; }
    }

    // -------------------------------------------------------------------------------------------------
    // Data Members
    // -------------------------------------------------------------------------------------------------
    protected DataObject metric;
    protected PaletteEntry paletteEntry; // explicitly defined color
    protected boolean useRegisteredStyle; // look up preferred color
    /**
     * Rebuilt from scratch on each createHistoryLines call; an early return there leaves any
     * earlier model in place.
     */
    protected MetricLine metricLine;

    // ---------------------------------------------------------------------------------------------------------
    //  Constructor
    // ---------------------------------------------------------------------------------------------------------
    public MetricHelper(DataObject metric, PaletteEntry paletteEntry, boolean useRegisteredStyle)
    {
        this.metric = metric;
        this.paletteEntry = paletteEntry;
        this.useRegisteredStyle = useRegisteredStyle;
    }

    // ---------------------------------------------------------------------------------------------------------
    //  History
    // ---------------------------------------------------------------------------------------------------------
    /**
     * Builds the history line segments of the metric, with hole segments where values are missing.
     * @param componentContext
     * @param timeRange - time range of data calendar values
     * @param startTime - time base used to calc relative times of time-range data
     * @param metricValue - the 'y' property
     */
    public void createHistoryLines(@NotNull ComponentContext componentContext,
                                  @NotNull SpecificTimeRange timeRange,
                                  @NotNull Date startTime,
                                  @NotNull MetricValueName metricValue)
    {
        if (metric == null) return;
        List<DataObject> history = (List<DataObject>) metric.get("history", timeRange);
        if (history == null) return;

        // A period average is needed only for minMax; periodAvg keeps Double.MAX_VALUE, meaning
        // unknown, when there is no period.
        DataObject period = (DataObject) metric.get("period", timeRange);
        double periodAvg = Double.MAX_VALUE;
        if (period != null)
            periodAvg = ConversionUtils.convertToDouble(period.get("average", timeRange));

        ThemeObject metricPaletteEntry = paletteEntry; // explicitly defined color
        if ((metricPaletteEntry == null) && (useRegisteredStyle)) // look up preferred color
            metricPaletteEntry = MetricHelper.lookupMetricPaletteEntry(metric, componentContext);

        // Last fallback: the first entry of the theme's component palette.
        if (metricPaletteEntry == null)
        {
            Theme theme = componentContext.getTheme();
            Palette metricPalette = theme.getPalette("/theme/style[@name=\"componentPalette\"]");
            metricPaletteEntry = metricPalette.getEntry(0);
        }

        // Black with no alpha is used when no palette entry could be resolved.
        Color metricColor = Color.black;
        Integer metricAlpha = null;

        if (metricPaletteEntry != null)
        {
            metricColor = metricPaletteEntry.getColor("color");
            metricAlpha = metricPaletteEntry.getInteger("color-alpha");
        }

        // The alpha is folded into the color once here; the raw value also goes onto each segment
        // for the XML output.
        if (metricAlpha != null)
            metricColor = ColorUtils.applyAlphaToColor(metricColor, metricAlpha);

        PaletteEntry metricHolePaletteEntry = null;

        // Only a PaletteEntry, not a general ThemeObject, can supply a hole entry.
        if (metricPaletteEntry instanceof PaletteEntry)
            metricHolePaletteEntry = ((PaletteEntry) metricPaletteEntry).getHolePaletteEntry();

        // Without a hole entry, holes use the metric color with alpha 50. A hole entry that has no
        // color-alpha leaves holeAlpha null, so no alpha is applied to it.
        Color holeColor = metricColor;
        Integer holeAlpha = 50;

        if (metricHolePaletteEntry != null)
        {
            holeColor = metricHolePaletteEntry.getColor("color");
            holeAlpha = metricHolePaletteEntry.getInteger("color-alpha");
        }

        if (holeAlpha != null)
            holeColor = ColorUtils.applyAlphaToColor(holeColor, holeAlpha);

        long rangeStartTime = startTime.getTime();

        metricLine = new MetricLine(); // <metric>

        // Graph is (0,0) to (maxX, maxY)
        metricLine.maxX = (timeRange.getEnd().getTime() - rangeStartTime) / 1000.0; // in seconds

        // Loop state: beginLine true means the next good point opens a new metric segment, inHole
        // marks that a missing value was seen, and lastGoodX/lastGoodY hold the point a hole
        // segment should start from.
        MetricLineSegment currentSegment = null;
        boolean beginLine = true;

        boolean inHole = false;
        double lastGoodX = Double.MAX_VALUE;
        double lastGoodY = Double.MAX_VALUE;
        // Starts below any real value so that the first valid y replaces it; it stays at
        // -Double.MAX_VALUE when there are no valid values.
        double maxY = -Double.MAX_VALUE;

        for (DataObject historyItem : history)
        {
            Date time = (Date) historyItem.get("endTime", timeRange);
            // Items without an end time are skipped entirely and do not create a hole.
            if (time == null) continue;

            String mvProperty;

            // For minMax the property is chosen per item against the period average; with no
            // period, every item reads average.
            if (metricValue == MetricValueName.minMax)
            {
                if (period != null)
                {
                    mvProperty = MetricHelper.getEffectiveMetricProperty(historyItem, metricValue,
                            periodAvg,
                            timeRange);
                }
                else
                    mvProperty = MetricValueName.average.name();
            }
            else
                mvProperty = metricValue.name();

            // Example: an endTime 90 s after startTime gives x = 90.0; items before startTime get
            // negative x.
            double x = (time.getTime() - rangeStartTime) / 1000.0;
            Object avgObj = historyItem.get(mvProperty, timeRange);

            double y;
            // A missing value is marked as Double.MAX_VALUE, and the branch below treats that
            // marker as a hole.
            if (avgObj == null)
                y = Double.MAX_VALUE;
            else
                y = ConversionUtils.convertToDouble(avgObj);

            if (y != Double.MAX_VALUE)
            {
                // Trace with values 5, missing, 7 at x = 0, 60, 120: segment A (metric) gets
                // (0,5); at 60 a hole segment B opens with (0,5); at 120 B gets (120,7) here, and
                // a new metric segment C then starts at (120,7). The hole is drawn as a straight
                // bridge between the two good points.
                if (inHole && !beginLine) // if re-entering a line, add a coincidental point to the hole color
                {
                    currentSegment.addPoint(new Pair<Double,Double>(x,y));
                    inHole = false;
                    beginLine = true;
                }

                if (beginLine)
                {
                    currentSegment = metricLine.newLineSegment();
                    currentSegment.setColor(metricColor);
                    currentSegment.setColorAlpha(metricAlpha);
                    beginLine = false;
                }

                // maxY is only a fallback; getUpperBound below prefers the configured bounds.
                maxY = Math.max(maxY, y);

                // Remember the last good points - in case the next point is a hole
                lastGoodX = x;
                lastGoodY = y;

                currentSegment.addPoint(new Pair<Double,Double>(x,y));
            }
            else
            {
                // Only the first missing value of a run acts; further missing values in the same
                // run are ignored.
                if (!inHole)
                {
                    inHole = true;

                    if (!beginLine) // There was no hole but have a last point so end the line
                    {
                        beginLine = true;
                    }

                    // When the missing values come before any good point, no hole segment is
                    // opened.
                    if (lastGoodY != Double.MAX_VALUE) // was there a good point at some point?
                    {
                        currentSegment = metricLine.newLineSegment();
                        currentSegment.setColor(holeColor);
                        currentSegment.setColorAlpha(holeAlpha);

                        currentSegment.addPoint(new Pair<Double,Double>(lastGoodX,lastGoodY));
                        beginLine = false;

                        // now blow away
                        lastGoodX = Double.MAX_VALUE;
                        lastGoodY = Double.MAX_VALUE;
                    }
                }
            }
        } // loop on values...

        // Configured bounds (calibratedMax, then the unit) take precedence over the data maximum.
        maxY = getUpperBound(metric, maxY, timeRange);

        // Sentinels are not stored, so maxY keeps its default 0 when no bound exists.
        if ((maxY != -Double.MAX_VALUE) && (maxY != Double.MAX_VALUE))
            metricLine.setMaxY(maxY);
    }

    /**
     * Writes a <metric> element with an optional max-y attribute and one <line> element per
     * segment, each holding its <point> children. Does nothing if createHistoryLines has not built
     * a model.
     */
    public void outputHistoryLinesXML(Writer out)
            throws IOException
    {
        if (metricLine == null)
            return;

        out.append("<metric");
        // A maxY left at its default 0 passes this test and is written as max-y="0.0".
        if ((metricLine.maxY != -Double.MAX_VALUE) && (metricLine.maxY != Double.MAX_VALUE))
        {
            out.append(" max-y=\"");
            out.append(Double.toString(metricLine.maxY));
            out.append("\"");
        }
        out.append(">\n");

        if (metricLine.lineSegments != null)
        {
            for (MetricLineSegment seg : metricLine.lineSegments)
            {
                out.append("<line");

                // Both color attributes come from the same Color, which already carries the alpha;
                // a segment with no color gets a bare <line>.
                if (seg.color != null)
                {
                    out.append(" canvas-color=\"");
                    out.append(ColorUtils.toRGBColorString(seg.color));
                    out.append("\"");

                    out.append(" vml-color=\"");
                    out.append(ColorUtils.fromColor(seg.color));
                    out.append("\"");

                    // An alpha of 100 counts as fully opaque and is not written.
                    if ((seg.colorAlpha != null) && (seg.colorAlpha != 100))
                    {
                        out.append(" vml-color-alpha=\"");
                        out.append(Integer.toString(seg.colorAlpha));
                        out.append("\"");
                    }
                }

                out.append(">\n");

                if (seg.points != null)
                {
                    for (Pair<Double,Double> point : seg.points)
                    {
                        out.append("<point x=\"");
                        // Coordinates use Double.toString, so x = 90 is written as "90.0".
                        out.append(point.getFirst().toString());
                        out.append("\" y=\"");
                        out.append(point.getSecond().toString());
                        out.append("\"/>\n");
                    }
                }

                out.append("</line>\n");
            }
        }
        out.append("</metric>\n");
    }

    /**
     * Draws each segment as a polyline, scaling x from 0..maxX onto 0..width and y from 0..maxY
     * onto height..0, so y grows upward. Example: maxX 300, width 600, maxY 10, height 200 puts
     * the point (90, 5) at pixel (180, 100).
     */
    public void outputHistoryLinesImage(Image img, int width, int height)
    {
        if (metricLine == null)
            return;

        Graphics2D gc = (Graphics2D) img.getGraphics();

        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (metricLine.lineSegments != null)
        {
            // A zero span gives a ratio of 0 instead of dividing by zero, so every point lands at
            // x 0 or on the bottom edge.
            double wRatio = (metricLine.maxX != 0) ? width / metricLine.maxX : 0;
            double hRatio = (metricLine.maxY != 0) ? height / metricLine.maxY : 0;

            for (MetricLineSegment seg : metricLine.lineSegments)
            {
                // A segment without a color is drawn in whatever color the previous segment set.
                if (seg.color != null)
                    gc.setColor(seg.color);

                GeneralPath gp = new GeneralPath();

                // A segment with fewer than two points leaves the path empty, so it draws nothing.
                // This covers a lone good point, or a hole that is still open when the data ends.
                if ((seg.points != null) && (seg.points.size() > 1))
                {
                    int i = 0;

                    for (Pair<Double,Double> point : seg.points)
                    {
                        double x = point.getFirst() * wRatio;
                        double y = (height - (point.getSecond() * hRatio));

                        if (i == 0)
                            gp.moveTo(x, y);
                        else
                            gp.lineTo(x, y);

                        i++;
                    }
                }

                gc.draw(gp);
            }
        }

        // Releases the Graphics obtained from the image above.
        gc.dispose();
    }

    /**
     * Use metric type and containment name to find preferred reporting style
     */
    public static ThemeObject lookupMetricPaletteEntry(DataObject metric, ComponentContext componentContext)
    {
        if (metric == null) return null;

        DataObject metricParent = metric.getContainer();
        Type metricParentType = null;

        if (metricParent != null)
            metricParentType = metricParent.getType();

        Property typeProperty = metric.getContainmentProperty();

        return lookupTypePropertyPaletteEntry(metricParentType, typeProperty, componentContext);
    }

    public static ThemeObject lookupTypePropertyPaletteEntry(@Nullable Type metricParentType,
                                                             @Nullable Property typeProperty,
                                                             @NotNull ComponentContext componentContext)
    {
        // Resolves the style against this context's theme.
        return lookupTypePropertyPaletteEntry(metricParentType, typeProperty, componentContext.getTheme());
    }

    /**
     * Walks from the given type up through its super types, and stops at the first type that has a
     * style mapped for the property or that no longer declares it. Example: if B extends A, B has
     * no mapping and A maps a style for the property, A's style is used. Returns null when the
     * property is null, when no style is found, or when the style's value in the theme is not a
     * ThemeObject.
     */
    @Nullable
    public static ThemeObject lookupTypePropertyPaletteEntry(@Nullable Type metricParentType,
                                                             @Nullable Property typeProperty,
                                                             @NotNull Theme theme)
    {
        ThemeRuntimeValue lookupStyle = null;

        if (typeProperty != null)
        {
            // walk up the super types as long as they still declare the property
            while ((metricParentType != null) && (lookupStyle == null)
                    && (metricParentType.findProperty(typeProperty.getName()) != null))
            {
                PropertyMapping mapping = ModuleManager.getPropertyMapping(metricParentType.getQualifiedName(),
                        typeProperty.getName());

                lookupStyle = (mapping == null ? null : (ThemeRuntimeValue) mapping.getStyle());

                metricParentType = metricParentType.getSuperType();
            }
        }

        ThemeObject lookupPaletteEntry = null;

        if (lookupStyle != null)
        {
            Object lookup = lookupStyle.getValue(theme);

            if (lookup instanceof ThemeObject)
                lookupPaletteEntry = (ThemeObject) lookup;
        }
        return lookupPaletteEntry;
    }

    /**
     * Metric value name is mostly 1-for-1 with property name.
     *
     * For minMax, the history item reports max if its average is above the period average,
     * min if below, and average otherwise or when either average is unknown.
     *
     * @param histItem - history item
     * @param periodAverage - average over the period, Double.MAX_VALUE if unknown
     * @param metricProperty
     * @param timeRange - timeRange of metric
     * @return the property name to read
     */
    public static String getEffectiveMetricProperty(DataObject histItem,
                                                    MetricValueName metricProperty,
                                                    double periodAverage,
                                                    SpecificTimeRange timeRange)
    {
        // A null value name falls back to "average".
        if (metricProperty == null) return "average";

        // Names other than minMax map directly to a property, e.g. max reads "max".
        String effectiveMetricProperty = metricProperty.name();

        if  (metricProperty == MetricValueName.minMax)
        {
            Object yAvgObj = histItem.get("average", timeRange);

            if (periodAverage != Double.MAX_VALUE)
            {
                double yAvgDoub = ConversionUtils.convertToDouble(yAvgObj);

                if (yAvgDoub != Double.MAX_VALUE)
                {
                    // Example: a period average of 10 with an item average of 12 reads "max", 8
                    // reads "min", and exactly 10 reads "average".
                    if (yAvgDoub > periodAverage)
                        effectiveMetricProperty = "max";
                    else if (yAvgDoub < periodAverage)
                        effectiveMetricProperty = "min";
                    else
                        effectiveMetricProperty = "average";
                }
                else
                    effectiveMetricProperty = "average";
            }
            else
                effectiveMetricProperty = "average";
        }
        return effectiveMetricProperty;
    }

    /**
     * Get metric upper bound from calibratedMax, or its unit if necessary.
     * Otherwise the max of the datapoints is used.
     * @param metric
     * @param dataMaxY - -Double.MAX_VALUE if no valid upper value has been determined.
     * @param timeRange - timerange with which to query the unit info
     * @return Double.MAX_VALUE if a good value could not be determined.
     */
    public static double getUpperBound(DataObject metric, double dataMaxY, SpecificTimeRange timeRange)
    {
        double upperBound = Double.MAX_VALUE;

        if (metric == null) return upperBound; // invalid value for initial value

        // A calibratedMax on the metric wins over every other source.
        Object mcm = metric.get("calibratedMax", timeRange);
        if (mcm != null)
            upperBound = ConversionUtils.convertToDouble(mcm);

        if (upperBound == Double.MAX_VALUE) // get value from unit
        {
            Property metricContainment = metric.getContainmentProperty();

            if (metricContainment != null)
            {
                DataObject metricUnit = metricContainment.getUnit();

                if (metricUnit != null)
                {
                    DataObject unitUpperBound =
                            (DataObject) metricUnit.get("upperBound", timeRange);

                    if (unitUpperBound != null)
                    {
                        Object value = unitUpperBound.get("value", timeRange);

                        if (value != null)
                        {
                            double boundVal = ConversionUtils.convertToDouble(value);

                            // An infinite unit bound counts as no bound, so the data maximum is
                            // used instead.
                            if (boundVal != Double.POSITIVE_INFINITY)
                                upperBound = boundVal;
                        }
                    }
                }
            }
        }

        // try and guess a best y value from the data if there is no other bound
        if (upperBound == Double.MAX_VALUE)
        {
            // Example: with no calibratedMax and no unit bound, a data maximum of 42 gives 42;
            // with no valid data the result stays Double.MAX_VALUE.
            if (dataMaxY != -Double.MAX_VALUE) // the guess came from a valid value
                upperBound = dataMaxY;
        }

        return upperBound;
    }

}
