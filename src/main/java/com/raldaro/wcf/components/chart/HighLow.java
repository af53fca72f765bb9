/*
 * Renders a high-low chart that plots a maximum, average and minimum series for each time bucket,
 * all read from the first data view, and builds HTML tooltips that list all three values for a
 * picked bucket. setTimeRange must run before tooltips or bucket labels are built. It turns the
 * incoming time range and the configured granularity into a calendar-aligned bucket range, stored
 * in bucketTimeRange and specificBucketTimeRange, which findDataLabel,
 * constructBucketDurationLabel and constructBucketTimeLabel all read. Line thickness is resolved
 * lazily: setLineThickness stores the setting and clears the cached pixel value, and
 * getActualLineThickness computes it on first use. Configuration is applied through a pre-render
 * updater, and a shared legend manager is installed after it.
 */
package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.components.chart.metadata.DataIndexMetaData;
import com.raldaro.wcf.components.chart.properties.BaseUpdateHandler;
import com.raldaro.wcf.components.chart.properties.ChartUtils;
import com.raldaro.wcf.components.chart.properties.EarliestDateHandler;
import com.raldaro.wcf.components.chart.properties.LineThickness;
import com.raldaro.wcf.components.chart.properties.PropertyUpdate;
import com.raldaro.wcf.components.chart.properties.highlow.HighLowChart;
import com.raldaro.wcf.components.chart.properties.highlow.HighLowGranularity;
import com.raldaro.wcf.components.chart.properties.highlow.HighLowPreRenderUpdate;
import com.raldaro.wcf.components.renderer.basic.RendererUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigTypeRegistry;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.jclass.chart.ChartDataView;
import com.raldaro.wcf.jclass.chart.ChartDataViewSeries;
import com.raldaro.wcf.jclass.chart.JCDataIndex;
import com.raldaro.wcf.jclass.chart.JCPickItem;

import java.awt.Point;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the high-low chart contract on top of the base chart; the two bucket range fields
 * below stay null until setTimeRange has run.
 */
public class HighLow extends AbstractBaseChart implements HighLowChart
{

    /**
     * Configured thickness setting; it is converted to pixels only in getActualLineThickness.
     */
    protected LineThickness lineThickness;

    /**
     * Cached pixel thickness; -1 marks it stale, so the next getActualLineThickness call
     * recomputes it.
     */
    protected int actualLineThickness = -1;

    /**
     * Requested bucket size, defaulting to hour; getCalendarAlignedUnitFromGranularity may still
     * fall back to an automatic choice when the range holds more buckets than there are available
     * points.
     */
    protected HighLowGranularity granularity = HighLowGranularity.hour;

    /**
     * Bucket range built by setTimeRange; null before the first call.
     */
    protected TimeRange bucketTimeRange;

    /**
     * Bucket range resolved against the context timestamp; the history lookups and the bucket
     * labels read it, so they require setTimeRange to have run.
     */
    protected SpecificTimeRange specificBucketTimeRange;

    /**
     * Constructor.
     * 
     * @param viewComponent The view component this chart is in. Cannot be null.
     */
    public HighLow(AbstractChartComponent viewComponent)
    {
        // The chart type is assigned after the superclass constructor, so it replaces any value
        // set there.
        super(viewComponent);
        // Both constructors set the chart type to the high-low type.
        chartType = "hilo";
    }

    /**
     * Constructor.
     * 
     * @param viewComponent The view component this chart is in. Cannot be null.
     * @param usedInPortlet Whether this chart is used in a portlet.
     */
    public HighLow(AbstractChartComponent viewComponent, boolean usedInPortlet)
    {
        super(viewComponent, usedInPortlet);
        chartType = "hilo";
    }

    /**
     * Gets if the chart has zooming behavior.
     * 
     * @return whether the chart has zooming behavior.
     */
    @Override
    protected boolean allowZooming()
    {
        return false;
    }

    /**
     * Sets the corresponding chart type on series.
     */
    @Override
    protected void setChartTypeOnDataViews()
    {
        // for the high-low chart, nothing needs to be set
    }

    /**
     * Gets the initial config.
     * 
     * @param componentContext The component context from the renderer.
     * @param config host's configuration would be used.
     */
    @Override
    protected void setInitConfig(ComponentContext componentContext, ConfigDataObject config)
    {
        // Without a config nothing is applied and the chart keeps its current properties.
        if (config == null)
            return;

        // The chart is passed as both target arguments, together with the config's type and
        // containment property and a null last argument.
        HighLowPreRenderUpdate tpUpdater = new HighLowPreRenderUpdate();
        tpUpdater.update(componentContext, this, this, config.getType(), config.getContainmentProperty(), config, null);
    }

    /**
     * Sets the remaining properties after setting the initial config.
     * 
     * @param componentContext The component context from the renderer.
     */
    @Override
    protected void setPropertiesPostConfig(@NotNull ComponentContext componentContext)
    {
        // Base post-config work runs first; one legend manager then acts as both populator and
        // renderer, so legend entries and their drawing come from the same object.
        super.setPropertiesPostConfig(componentContext);

        HighLowLegendManager legendManager = new HighLowLegendManager(this);
        getLegend().setLegendPopulator(legendManager);
        getLegend().setLegendRenderer(legendManager);
    }

    /**
     * Calculates the earliest date of the chart data.
     * 
     * @param componentContext The component context from the renderer.
     * @param config configuration for chart.
     * @return earliest date <code>Date</code>.
     */
    @Override
    public Date calcEarliestDate(@NotNull ComponentContext componentContext, ConfigDataObject config)
    {
        // Cleared first, so a config without data, or without a suitable handler, yields null
        // rather than a date left from an earlier call. config itself must be non-null, since it
        // is dereferenced at once.
        earliestDate = null;
        ConfigDataObject configData = config.getDataObject("data");

        if (configData == null)
            return null;

        // The handler is looked up by the data config's type; only a handler that implements
        // EarliestDateHandler can supply a date, and any other handler leaves the result null.
        PropertyUpdate handler = BaseUpdateHandler.getUpdateHandler(configData.getType());

        if (handler == null)
            return null;

        if (handler instanceof EarliestDateHandler)
            earliestDate = ((EarliestDateHandler) handler).getEarliestDate(componentContext, this, configData);

        return earliestDate;
    }

    // HighLowChart Interface implementation...

    /**
     * Gets the current line thickness applied to the lines.
     * 
     * @return lineThickness , the current line thickness applied.
     */
    public LineThickness getLineThickness()
    {
        return lineThickness;
    }

    /**
     * Sets the line thickness to be used.
     * 
     * @param lineThickness , the line thickness to apply.
     */
    @Override
    public void setLineThickness(LineThickness lineThickness)
    {
        //
        // don't recalculate the line thickness here.
        // we'd like to wait until the size is known
        //
        this.lineThickness = lineThickness;
        // Setting -1 forces getActualLineThickness to recompute with the new setting instead of
        // returning the old pixel value.
        actualLineThickness = -1;
    }

    /**
     * Returns the actual simple line thickness.
     * 
     * @return the simple line thickness
     */
    @Override
    public int getActualLineThickness()
    {
        // recalculate to get a line thickness integer value
        if (actualLineThickness < 0)
        {
            // While the cache is -1, getAutomaticLineThickness falls through to the superclass
            // value, which is passed along with the setting to the conversion.
            actualLineThickness = ChartUtils.fromLineThicknessEnumToValue(lineThickness, getAutomaticLineThickness());
        }

        return actualLineThickness;
    }

    /**
     * Returns automatically calculated line thickness.
     * 
     * @return the line thickness to use.
     */
    @Override
    public int getAutomaticLineThickness()
    {
        // Returns the cached value only once it is positive; a cached 0 or the -1 marker both
        // defer to the superclass.
        if (actualLineThickness > 0)
            return actualLineThickness;

        return super.getAutomaticLineThickness();
    }

    /**
     * Set the granularity that will be applied to the data before it's plotted
     * 
     * @param granularity
     */
    @Override
    public void setGranularity(HighLowGranularity granularity)
    {
        // Takes effect only on the next setTimeRange call, where the bucket range is rebuilt.
        this.granularity = granularity;
    }

    /**
     * Gets the maximum number of points can be displayed in this chart.
     * The returned max points is equal to the rounded width * 0.75, divided by 2.
     * 
     * @return The max points to chart data can produce.
     */
    @Override
    public int getMaxPoints()
    {
        // Example: width 401 gives 0.75 * 401 = 300.75, rounded to 301, halved to 150.5 and
        // floored to 150; width 0 gives 0.
        return (int) Math.floor((int) Math.round(0.75 * getWidth()) / 2.0);
    }

    /**
     * Lets the superclass set the time range, then reads the inherited specificTimeRange to build
     * the bucket range. The bucket unit comes from the configured granularity, possibly coarsened,
     * and the result is anchored to the context timestamp.
     */
    @Override
    public void setTimeRange(@NotNull ComponentContext componentContext, List<Pair<Date, Date>> timeDimensions)
    {
        super.setTimeRange(componentContext, timeDimensions);

        Calendar startCal = GregorianCalendar.getInstance();
        startCal.setTime(specificTimeRange.getStart());
        Calendar endCal = GregorianCalendar.getInstance();
        endCal.setTime(specificTimeRange.getEnd());

        // One timestamp is used both for creating the aligned range and for resolving the custom
        // range, so the two agree on the reference time.
        Calendar timestamp = componentContext.getTimestamp();

        //
        // we need to determine the real bucketSTR from the incoming specificTimeRange and the bucket size
        //
        SpecificTimeRange bucketSTR = CalendarAlignedTimeRange.createTimeRange(startCal, endCal,
                                                                               getCalendarAlignedUnitFromGranularity(granularity, specificTimeRange), specificTimeRange
                                                                                       .getMaxPoints(), timestamp.getTime());

        // Wrapping the aligned bounds in a custom range and resolving it again gives the
        // SpecificTimeRange form that the tooltips and labels read.
        bucketTimeRange = new CustomTimeRange(bucketSTR.getStart(), bucketSTR.getEnd(), bucketSTR.getGranularity(), bucketSTR.getMaxPoints());
        specificBucketTimeRange = bucketTimeRange.createTimeRange(timestamp);
    }

    /**
     * Maps the requested granularity to a calendar unit. The first switch replaces a fixed size
     * with auto when the range holds more buckets of that size than maxPoints; the second switch
     * picks the unit.
     */
    private static CalendarAlignedTimeRange.Unit getCalendarAlignedUnitFromGranularity(HighLowGranularity bucketGranularity,
                                                                                       SpecificTimeRange str)
    {
        int maxPoints = str.getMaxPoints();
        long start = str.getStart().getTime();
        long end = str.getEnd().getTime();
        //
        // check that our bucketing granularity is not too fine
        // given the # of available points
        switch (bucketGranularity)
        {
            case hour:
                // Example: a ten-day range is 864000000 ms, or 240 hours; with maxPoints 150, 240
                // > 150, so the hour request becomes auto.
                if ((end - start) / 3600000L > maxPoints)
                    bucketGranularity = HighLowGranularity.auto;
                break;
            case day:
                if ((end - start) / 86400000L > maxPoints)
                    bucketGranularity = HighLowGranularity.auto;
                break;
            case workweek:
                // 432000000 ms is five days, the span the code uses for a work week bucket.
                if ((end - start) / 432000000L > maxPoints)
                    bucketGranularity = HighLowGranularity.auto;
                break;
            case week:
                if ((end - start) / 604800000L > maxPoints)
                    bucketGranularity = HighLowGranularity.auto;
                break;
        }

        switch (bucketGranularity)
        {
            case auto:
                // auto picks the unit from the range's own granularity: up to one day gives hour,
                // up to one week gives day, and anything larger gives week. Continuing the ten-day
                // example with granularity -1, strGran becomes 864000000, which exceeds the
                // 604800000 of a week, so the unit is week.
                long strGran = str.getGranularity();
                // -1 means no granularity, so fall back to the whole range
                if (strGran == -1L)
                {
                    strGran = end - start;
                }

                if (strGran <= 86400000L)
                    return CalendarAlignedTimeRange.Unit.hour;
                else if (strGran <= 604800000L)
                    return CalendarAlignedTimeRange.Unit.day;
                else
                    return CalendarAlignedTimeRange.Unit.week;
            case hour:
                return CalendarAlignedTimeRange.Unit.hour;
            case day:
                return CalendarAlignedTimeRange.Unit.day;
            case workweek:
                return CalendarAlignedTimeRange.Unit.workWeek;
            case week:
                return CalendarAlignedTimeRange.Unit.week;
        }
        // Reached for any granularity that the second switch does not list.
        return CalendarAlignedTimeRange.Unit.hour;
    }

    @Override
    public TimeRange getBucketTimeRange()
    {
        return bucketTimeRange;
    }

    @Override
    public SpecificTimeRange getSpecificBucketTimeRange()
    {
        return specificBucketTimeRange;
    }

    @Override
    public boolean isAdjustTimeRange()
    {
        return false;
    }

    /**
     * Plain selection and dwell enable both the metric and the chart action, while legend actions
     * need their own names. metricSelection or metricDwell additionally switches on the chart and
     * legend variants, so either one alone gives line-specific actions in both places.
     */
    @Override
    protected ActionCatalogue determineActions(ViewComponent chart)
    {
        ActionCatalogue actions = new ActionCatalogue();
        actions.hasMetricSelectionAction = chart.isActionDefined("selection");
        actions.hasChartSelectionAction = actions.hasMetricSelectionAction;
        actions.hasLegendSelectionAction = chart.isActionDefined("legendSelection");
        actions.hasMetricDwellAction = chart.isActionDefined("dwell");
        actions.hasChartDwellAction = actions.hasMetricDwellAction;
        actions.hasLegendDwellAction = chart.isActionDefined("legendDwell");
        //
        // if either of these actions is defined we should have line-specific actions
        if (chart.isActionDefined("metricSelection"))
        {
            actions.hasChartSelectionAction = true;
            actions.hasLegendSelectionAction = true;
        }
        if (chart.isActionDefined("metricDwell"))
        {
            actions.hasChartDwellAction = true;
            actions.hasLegendDwellAction = true;
        }
        return actions;
    }

    @Override
    protected JCPickItem doPick(int x, int y)
    {
        return pickItem(new Point(x, y), null, 33, 1);
    }

    @Override
    protected String findSeriesLabelForDataIndex(ComponentContext componentContext, JCDataIndex dataIndex)
    {
        // Any non-null index maps to the name of the first data view, since the maximum, average
        // and minimum series are all read from view 0.
        if (dataIndex == null)
            return null;

        return getDataView(0).getName();
    }

    @Override
    protected String findDataLabel(ComponentContext context, ChartDataView pickedDV, ChartDataViewSeries pickedSeries, int pickedSeriesIndex,
            int pickedPoint)
    {
        // Builds an HTML table: a bucket time row when a metric is known, then rows for maximum,
        // average and minimum, whichever series was actually picked.
        StringBuilder dataLabel = new StringBuilder(256);

        // Series indexes 0, 1 and 2 of the first view hold the maximum, average and minimum
        // values.
        DataIndexMetaData maxMeta = findSeriesMetaData(getDataView(0), 0);
        DataIndexMetaData avgMeta = findSeriesMetaData(getDataView(0), 1);
        DataIndexMetaData minMeta = findSeriesMetaData(getDataView(0), 2);
        DataObject metric = null;
        DataRenderer renderer = null;

        // Double.MAX_VALUE marks a value that was not found, and such a value is rendered as the
        // no-data label.
        Double maxY = Double.MAX_VALUE;
        Double avgY = Double.MAX_VALUE;
        Double minY = Double.MAX_VALUE;
        DataObject unit = null;

        //
        // regardless of where the user chose the point, show information for all series
        //
        if (maxMeta != null)
        {
            metric = maxMeta.dataObject;
            renderer = maxMeta.renderer;
            // An index beyond this series' values is reset to 0 and stays 0 for the later series.
            // Example: pickedPoint 7 with five maximum values becomes 0, so all three rows show
            // the first bucket.
            if ((pickedPoint >= 0) && (maxMeta.unconvertedDataValues != null) && (pickedPoint >= maxMeta.unconvertedDataValues.length))
                pickedPoint = 0; // guard against an out-of-bounds index

            if ((pickedPoint >= 0) && (maxMeta.unconvertedDataValues != null) && (pickedPoint < maxMeta.unconvertedDataValues.length))
            {
                maxY = maxMeta.unconvertedDataValues[pickedPoint];
                if (maxMeta.dataContainment != null)
                    unit = maxMeta.dataContainment.getUnit();
            }
        }

        if (avgMeta != null)
        {
            // The metric and renderer come from the first series that has metadata, while the unit
            // comes from the first series that yielded a value.
            if (metric == null)
                metric = avgMeta.dataObject;
            if (renderer == null)
                renderer = avgMeta.renderer;
            if ((pickedPoint >= 0) && (avgMeta.unconvertedDataValues != null) && (pickedPoint >= avgMeta.unconvertedDataValues.length))
                pickedPoint = 0; // guard against an out-of-bounds index

            if ((pickedPoint >= 0) && (avgMeta.unconvertedDataValues != null) && (pickedPoint < avgMeta.unconvertedDataValues.length))
            {
                avgY = avgMeta.unconvertedDataValues[pickedPoint];
                if (unit == null && avgMeta.dataContainment != null)
                    unit = avgMeta.dataContainment.getUnit();
            }
        }

        if (minMeta != null)
        {
            if (metric == null)
                metric = minMeta.dataObject;
            if (renderer == null)
                renderer = minMeta.renderer;
            if ((pickedPoint >= 0) && (minMeta.unconvertedDataValues != null) && (pickedPoint >= minMeta.unconvertedDataValues.length))
                pickedPoint = 0; // guard against an out-of-bounds index

            if ((pickedPoint >= 0) && (minMeta.unconvertedDataValues != null) && (pickedPoint < minMeta.unconvertedDataValues.length))
            {
                minY = minMeta.unconvertedDataValues[pickedPoint];
                if (unit == null && minMeta.dataContainment != null)
                    unit = minMeta.dataContainment.getUnit();
            }
        }

        I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
        String noDataLabel = i18n.getString(context.getLocale(), "data.hole.label");

        dataLabel.append("<table>");
        if (metric != null)
        {
            dataLabel.append("<tr><td colspan=2>");
            // The picked bucket's start and end times come from the metric's history entry at the
            // same index, read within the bucket time range.
            List<?> history = (List<?>) metric.get("history", specificBucketTimeRange);
            DataObject pickedHistItem = (DataObject) history.get(pickedPoint);

            dataLabel.append(constructBucketDurationLabel(context,
                                                          ConversionUtils.convertToDate((pickedHistItem.get("startTime", specificBucketTimeRange))),
                                                          ConversionUtils.convertToDate((pickedHistItem.get("endTime", specificBucketTimeRange))),
                                                          specificBucketTimeRange.getGranularity(), context.getLocale()));
            dataLabel.append("</td></tr>");
        }

        dataLabel.append("<tr><td>");
        dataLabel.append(i18n.getString(context.getLocale(), "tooltip.maximum"));
        dataLabel.append("</td><td>");
        // All three values are rendered with the same renderer and unit, so they format alike.
        dataLabel.append(
                maxY == Double.MAX_VALUE ? noDataLabel
                                         : RendererUtils.getRenderedValueLabel(context, maxY, renderer, true, unit, true, false, null, false));
        dataLabel.append("</td></tr><tr><td>");
        dataLabel.append(i18n.getString(context.getLocale(), "tooltip.average"));
        dataLabel.append("</td><td>");
        dataLabel.append(
                avgY == Double.MAX_VALUE ? noDataLabel
                                         : RendererUtils.getRenderedValueLabel(context, avgY, renderer, true, unit, true, false, null, false));
        dataLabel.append("</td></tr><tr><td>");
        dataLabel.append(i18n.getString(context.getLocale(), "tooltip.minimum"));
        dataLabel.append("</td><td>");
        dataLabel.append(
                minY == Double.MAX_VALUE ? noDataLabel
                                         : RendererUtils.getRenderedValueLabel(context, minY, renderer, true, unit, true, false, null, false));
        dataLabel.append("</td></tr>");
        dataLabel.append("</table>");

        return dataLabel.toString();
    }

    /**
     * Builds the tooltip heading for a bucket. Day, month and year buckets show only the start.
     * Hour buckets and any unlisted size show start and end as given. Work week and week buckets
     * show an end moved back one day, so an end of Jan 8 is shown as Jan 7.
     */
    protected String constructBucketDurationLabel(ComponentContext context, Date startTime, Date endTime, long bucketGranularity, Locale loc)
    {
        Calendar cal = GregorianCalendar.getInstance();
        // For week buckets one day is subtracted from the end date, so the label ends on the last day of the bucket
        Calendar endCal = GregorianCalendar.getInstance();
        cal.setTime(startTime);
        endCal.setTime(endTime);
        boolean range = true;

        if (bucketGranularity == 3600000L)
        {
            // hour buckets are shown as an unadjusted range
        }
        else if (bucketGranularity == 86400000L)
        {
            range = false;
        }
        else if (bucketGranularity == 432000000L)
            endCal.add(Calendar.DATE, -1);
        else if (bucketGranularity == 604800000L)
            endCal.add(Calendar.DATE, -1);
        else if (bucketGranularity == TimeRangeUtils.MONTH_DURATION)
            range = false;
        else if (bucketGranularity == TimeRangeUtils.YEAR_DURATION)
            range = false;

        // The start label is built in every case; the end label is built only for ranges.
        String startTimeString = constructBucketTimeLabel(cal.getTime(), bucketGranularity, loc);

        if (!range)
            return startTimeString;

        String endTimeString = constructBucketTimeLabel(endCal.getTime(), bucketGranularity, loc);

        I18n i18n = ConfigTypeRegistry.getI18N(getNamespace());
        // The template receives the start label as argument 0 and the end label as argument 1.
        String labelTemplate = i18n.getString(context.getLocale(), "data.time.bucket.template");
        return MessageFormat.format(labelTemplate, startTimeString, endTimeString);
    }

    /**
     * Chooses a date format from the bucket size and from whether the whole bucket range spans
     * several days or years, so each label carries only the detail needed to tell buckets apart.
     * It reads specificBucketTimeRange, so setTimeRange must have run.
     */
    @Override
    public String constructBucketTimeLabel(Date time, long bucketGranularity, Locale loc)
    {
        Date start = specificBucketTimeRange.getStart();
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);

        Date end = specificBucketTimeRange.getEnd();
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        if (bucketGranularity == 3600000L)
        {
            DateFormat df;
            // Hour buckets over several days need the date, and the year is added only when start
            // and end fall in different years. Within a single day the locale's short time format
            // is used.
            if ((startCal.get(Calendar.DAY_OF_YEAR) != endCal.get(Calendar.DAY_OF_YEAR)) || (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)))
            {
                if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR))
                {
                    df = new SimpleDateFormat("MMM d hh:mm aaa");
                }
                else
                {
                    df = new SimpleDateFormat("MMM d yyyy hh:mm aaa");
                }
            }
            else
            {
                df = DateFormat.getTimeInstance(DateFormat.SHORT, loc);
            }

            return df.format(time);
        }
        else if (bucketGranularity == 86400000L || bucketGranularity == 432000000L || bucketGranularity == 604800000L)
        {
            DateFormat df;
            // Day, work week and week buckets show month and day, with the year added only when
            // start and end fall in different years.
            if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR))
            {
                df = new SimpleDateFormat("MMM d");
            }
            else
            {
                df = new SimpleDateFormat("MMM d yyyy");
            }

            return df.format(time);
        }
        else if (bucketGranularity == TimeRangeUtils.MONTH_DURATION)
        {
            DateFormat df;
            // Month buckets show the month name, with the year added only when the range crosses a
            // year boundary.
            if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR))
            {
                df = new SimpleDateFormat("MMM");
            }
            else
            {
                df = new SimpleDateFormat("MMM yyyy");
            }

            return df.format(time);
        }
        else if (bucketGranularity == TimeRangeUtils.YEAR_DURATION)
        {
            // Year buckets always show the year alone, whatever the range spans.
            DateFormat df = new SimpleDateFormat("yyyy");
            return df.format(time);
        }

        // Bucket sizes not listed above yield an empty label.
        return "";
    }
}
