package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.ParameterizedPreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQueryContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data source which provides a list containing a single {@code CustomTimeRange} instance.
 * <p/>
 * <p>This data source uses parameters <code>duration</code> (long milliseconds), <code>date</code>
 * (a Date) and <code>percentageInRange</code> to create a custom time instance. The parameter
 * <code>duration</code> specifies the total length of the custom time range. The parameter
 * <code>date</code> specifies a date within the custom time range. Parameter <code>percentageInRange</code>
 * specifies where the <code>date</code> falls within the duration. Values can range from 0 to 100, where
 * 0 means that <code>date</code> is start of the custom time range, 100 means <code>date</code> is
 * end of the custom time range and 50 means <code>date</code> is midway between start end end of the
 * custom time range.</p>
 */
public class TimeRangeCreator implements ParameterizedPreparedQuery
{
    private static final Log LOG = LogFactory.getLog(TimeRangeCreator.class);

    private PreparedQueryContext preparedQueryContext;
    private List<?> params;
    private SpecificTimeRange specificTimeRange;

    /**
     * Create a custom time range from the duration, date and percentageInRange arguments.
     *
     * @param functionHelper a ever-changing object that holds relevant behavior callbacks for this execution
     *                       and the original cached object. It will become obsolete once this execution has
     *                       completed.
     * @return a custom time range
     * @throws DataSourceException if a data source error occurred
     */
    @NotNull
    public static CustomTimeRange create(@NotNull FunctionHelper functionHelper) throws DataSourceException
    {
        final Map<String, ?> args = functionHelper.getArguments();

        // A missing argument throws IllegalArgumentException. An argument of the wrong type throws
        // DataSourceException in processParameters.
        final Object duration = args.get("duration");
        if (duration == null)
            throw new IllegalArgumentException("the value of the duration parameter is null");

        final Object date = args.get("date");
        if (date == null)
            throw new IllegalArgumentException("the value of the date parameter is null");

        final Object percentageInRange = args.get("percentageInRange");
        if (percentageInRange == null)
            throw new IllegalArgumentException("the value of the percentageInRange parameter is null");

        Parameters params = processParameters(duration, date, percentageInRange);
        return create(params, functionHelper.getTimestamp(), functionHelper.getSpecificTimeRange());
    }

    /**
     * Create a custom time range with the specified start and end as well as the same granularity and number of plot
     * points as the specified template.
     * <p/>
     * <p>Both start and end must be instances of Date. The value for template must be a {@link com.raldaro.wcf.core.component.TimeRange}.</p>
     * <p/>
     *
     * @param functionHelper function helper
     * @return a custom time range
     * @throws com.raldaro.wcf.data.DataSourceException if a data source error occurred
     */
    @NotNull
    public static CustomTimeRange createCustomTimeRange(@NotNull FunctionHelper functionHelper)
            throws DataSourceException
    {
        final Map<String, ?> args = functionHelper.getArguments();

        // The cast comes before the null check, so a value that is not a Date throws
        // ClassCastException. Granularity and maximum points are taken from template.
        final Date start = (Date) args.get("start");
        if (start == null)
            throw new IllegalArgumentException("the value of the start parameter is null");

        final Date end = (Date) args.get("end");
        if (end == null)
            throw new IllegalArgumentException("the value of the end parameter is null");

        final TimeRange template = (TimeRange) args.get("template");
        if (template == null)
            throw new IllegalArgumentException("the value of the template parameter is null");

        return new CustomTimeRange(start, end, template.getGranularity(), template.getMaxNumberOfPoints());
    }

    public static Date startTime(final FunctionHelper helper)
    {
        return helper.getSpecificTimeRange().getStart();
    }

    public static Date endTime(final FunctionHelper helper)
    {
        return helper.getSpecificTimeRange().getEnd();
    }

    // implementation of ParameterizedPreparedQuery

    @Override
    public void init(PreparedQueryContext preparedQueryContext)
    {
        this.preparedQueryContext = preparedQueryContext;
    }

    public void setParameters(@NotNull List<?> params)
    {
        this.params = params;
    }

    public void setTimeRange(@NotNull SpecificTimeRange specificTimeRange)
    {
        this.specificTimeRange = specificTimeRange;
    }

    @Nullable
    public List<?> execute() throws DataSourceException
    {
        // init, setParameters and setTimeRange must all have run first. create reads the
        // granularity of the time range set by setTimeRange.
        final Parameters parameters = processParameters();

        final CustomTimeRange range = create(parameters,
                preparedQueryContext.getNow(), specificTimeRange);

        // Always a single-element list.
        return Collections.singletonList(range);
    }

    /**
     * Validate the parameters and return {@code Parameters} indicating the valid parameters.
     * <p/>
     *
     * @return valid parameters
     * @throws DataSourceException when not exactly 3 parameters are specified, or one of the parameters
     *                             is not valid.
     */
    private Parameters processParameters() throws DataSourceException
    {
        // The order is fixed: duration, date, percentageInRange. This matches Parameters.asList.
        if (params.size() != 3)
            throw new DataSourceException("not all 3 required parameters were specified");

        return processParameters(params.get(0), params.get(1), params.get(2));
    }

    private static Parameters processParameters(@NotNull Object duration, @NotNull Object date, @NotNull Object percentageInRange)
            throws DataSourceException
    {
        if (duration instanceof Number)
        {
            // Any Number is accepted and narrowed with longValue, so 1.9 becomes 1. Values below 1
            // are raised to 1 with a warning, not rejected.
            Long longDuration = ((Number) duration).longValue();
            if (longDuration < 1)
            {
                LOG.warn("duration parameter is less than 1, changing to 1");
                longDuration = 1L;
            }

            if (date instanceof Date)
            {
                // Only an Integer is accepted, so a Long or Short is rejected, unlike duration.
                // Values outside 0 to 100 are clamped, not rejected.
                if (percentageInRange instanceof Integer)
                {
                    Integer intPercentageInRange = (Integer) percentageInRange;
                    if (intPercentageInRange < 0)
                    {
                        LOG.warn("percentageInRange parameter is less than 0, changing to 0");
                        intPercentageInRange = 0;
                    } else if (intPercentageInRange > 100)
                    {
                        LOG.warn("percentageInRange parameter is greater than 100, changing to 100");
                        intPercentageInRange = 100;
                    }

                    return new Parameters(longDuration, (Date) date, intPercentageInRange);
                } else
                    throw new DataSourceException("percentageInRange parameter is not an Integer. It is: " +
                            getClassName(percentageInRange));
            } else
                throw new DataSourceException("date parameter is not a Date. It is: " +
                        getClassName(date));
        } else
            throw new DataSourceException("duration parameter is not convertible to a Long. It is: " +
                    getClassName(duration));
    }

    /**
     * Safely get the class name of the specified object. If the object is not {@code null} it will be of the form:
     * object.getClass().getName(). If the object is {@code null}, this method returns "null".
     * <p/>
     *
     * @param object object which may be {@code null}
     * @return the class name of the specified object or "null"
     */
    static String getClassName(Object object)
    {
        return (object == null) ? "null" : object.getClass().getName();
    }

    /**
     * Create a custom time range and ensure it is not in the future.
     * <p/>
     * <p>If the computed end is in the future the custom time range is provided such that its
     * end is set to the current date and time. Otherwise the custom time range keeps the computed end.</p>
     *
     * @param parameters function parameters specifying duration, date and percentageInRange.
     *                   Must be valid
     * @param now        current date and time. This date/time is used as the basis for all calculations
     * @param specificTimeRange time range whose granularity is checked
     * @return custom time range
     */
    private static CustomTimeRange create(Parameters parameters, Calendar now, SpecificTimeRange specificTimeRange)
    {
        final long duration = parameters.getDuration();
        final Date date = parameters.getDate();
        final int percentageInRange = parameters.getPercentageInRange();

        // compute the number of milliseconds from the date to start of time range
        final long timeOfDate = date.getTime();
        // Example: duration 3,600,000 ms, date 12:00 and percentage 25 give start 11:45 and end
        // 12:45. The offset is computed in whole milliseconds with integer arithmetic and is
        // truncated toward zero.
        long startTime = timeOfDate - (duration / 100 * percentageInRange + duration % 100 * percentageInRange / 100);

        // compute the end time from the start time using duration
        long endTime = startTime + duration;

        // do not let the range end after the current time
        final long nowInMillis = now.getTimeInMillis();
        // The shift keeps the duration but not the position of date. With percentage 0 and date
        // equal to now, the range ends at date instead of starting at it.
        if (endTime > nowInMillis)
        {
            if (LOG.isDebugEnabled())
                LOG.debug("Custom Time Range goes into future, shifting to align with current date instead, parameters: " +
                        parameters);

            endTime = nowInMillis;
            startTime = endTime - duration;
        }

        // keep raw granularity (-1) of the current time range, otherwise no granularity (-2)
        long granularity = -2L;
        // specificTimeRange must be non-null here; it is read on every call.
        if(specificTimeRange.getGranularity() == -1L)
        {
            granularity = -1L;
        }

        return new CustomTimeRange(new Date(startTime), new Date(endTime), granularity, date);
    }

    static class Parameters
    {
        private final long duration;
        private final Date date;
        private final int percentageInRange;

        Parameters(long duration, Date date, int percentageInRange)
        {
            this.duration = duration;
            this.date = date;
            this.percentageInRange = percentageInRange;
        }

        public long getDuration()
        {
            return duration;
        }

        public Date getDate()
        {
            return date;
        }

        public int getPercentageInRange()
        {
            return percentageInRange;
        }

        /**
         * Same positional order that processParameters() reads.
         */
        List<?> asList()
        {
            final List<Object> list = new ArrayList<Object>();

            list.add(duration);
            list.add(date);
            list.add(percentageInRange);

            return list;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder(256);

            sb.append("duration[");
            sb.append(duration);
            sb.append("] date[");
            sb.append(date.toString());
            sb.append("] percent[");
            sb.append(percentageInRange);
            sb.append(']');

            return sb.toString();
        }
    }
}
