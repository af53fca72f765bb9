package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.ParameterizedPreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQueryContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * DataSource that provides a list of {@code CustomTimeRange} instances that support dividing
 * (a graph) into chunks, e.g. bars of 2 hours for a time chart that spans an entire day.
 * <p/>
 */
public class TimeChunks implements ParameterizedPreparedQuery
{
    /**
     * Shared by every call; it holds no state. It orders chunks by start time, earliest first.
     */
    private static final TimeChunksComparator comparator = new TimeChunksComparator();

    private PreparedQueryContext preparedQueryContext;
    private List<?> params;

    /**
     * Unit of time
     */
    protected enum Unit
    {
        /**
         * Constants run from largest to smallest unit. Parameters compares their ordinals, so
         * reordering them changes which numberUnit/chunkUnit pairs are accepted.
         */
        year(Calendar.YEAR),
        month(Calendar.MONTH),
        day(Calendar.DAY_OF_YEAR),
        hour(Calendar.HOUR_OF_DAY);
        private final int calendarField;

        Unit(int calendarField)
        {
            this.calendarField = calendarField;
        }

        public int getCalendarField()
        {
            return calendarField;
        }
    }

    /**
     * Return the list of {@code CustomTimeRange} instances.
     * <p/>
     *
     * @param helper function helper
     * @return list of {@code CustomTimeRange} instances
     * @throws com.raldaro.wcf.data.DataSourceException
     *          if time ranges cannot be created from the specified criteria
     */
    public static List<TimeRange> generate(final FunctionHelper helper) throws DataSourceException
    {
        final Map<String, ?> args = helper.getArguments();

        // A missing argument throws IllegalArgumentException here. An argument of the wrong type
        // throws DataSourceException later, in processParameters.
        final Object number = args.get("number");
        if (number == null)
            throw new IllegalArgumentException("the value of the number parameter is null");

        final Object numberUnit = args.get("numberUnit");
        if (numberUnit == null)
            throw new IllegalArgumentException("the value of the numberUnit parameter is null");

        final Object chunkUnit = args.get("chunkUnit");
        if (chunkUnit == null)
            throw new IllegalArgumentException("the value of the chunkUnit parameter is null");

        final Object numberChunkUnits = args.get("numberChunkUnits");
        if (numberChunkUnits == null)
            throw new IllegalArgumentException("the value of the chunkUnit parameter is null");

        // determine the time chunks
        return execute(processParameters(number, numberUnit,
                                         chunkUnit, numberChunkUnits), helper.getTimestamp(), helper.getLocale());
    }

    // implementation of ParameterizedPreparedQuery

    @Override
    public void init(PreparedQueryContext queryContext)
    {
        this.preparedQueryContext = queryContext;
    }

    public void setParameters(@NotNull List<?> parameters)
    {
        this.params = parameters;
    }

    public void setTimeRange(@NotNull SpecificTimeRange specificTimeRange)
    {
        // not needed
    }

    /**
     * init and setParameters must both have run first, because this reads the query context and
     * the stored parameter list.
     */
    public List<?> execute() throws DataSourceException
    {
        return execute(processParameters());
    }

    /**
     * Validate the parameters and return {@code Parameters} indicating the valid parameters.
     * <p/>
     *
     * @return valid parameters
     * @throws DataSourceException when not exactly 4 parameters are specified, or one of the parameters
     *                             is not valid.
     */
    private Parameters processParameters() throws DataSourceException
    {
        if (params.size() != 4)
            throw new DataSourceException("not all 4 required parameters were specified");

        // The order is fixed: number, numberUnit, chunkUnit, numberChunkUnits. This is the same
        // order Parameters.asList produces.
        return processParameters(params.get(0), params.get(1),
                                 params.get(2), params.get(3));
    }

    /**
     * Validate the parameters and return {@code Parameters} indicating the valid parameters.
     * <p/>
     *
     * @param number           number of time ranges to create
     * @param numberUnit       unit of time used in conjunction with {@code number}
     * @param chunkUnit        size of a chunk
     * @param numberChunkUnits number of units in each chunk
     * @return valid parameters
     * @throws DataSourceException when one of the parameters is not valid.
     */
    private static Parameters processParameters(@NotNull Object number, @NotNull Object numberUnit,
                                                @NotNull Object chunkUnit, @NotNull Object numberChunkUnits) throws DataSourceException
    {
        if (number instanceof Number)
        {
            // Any Number is accepted and narrowed with intValue, so 2.7 becomes 2. The range
            // checks happen later, in Parameters.
            final Integer intNumber = ((Number) number).intValue();

            if (numberUnit instanceof String)
            {
                final String nUnit = (String) numberUnit;

                if (chunkUnit instanceof String)
                {
                    final String cUnit = (String) chunkUnit;

                    if (numberChunkUnits instanceof Number)
                    {
                        final Integer intNumChunkUnits = ((Number) numberChunkUnits).intValue();

                        return new Parameters(intNumber, nUnit, cUnit, intNumChunkUnits);
                    } else
                        throw new DataSourceException("numberChunkUnits parameter is not convertible to an Integer. It is: " +
                                                              TimeRangeCreator.getClassName(numberChunkUnits));
                } else
                    throw new DataSourceException("chunkUnit parameter is not a String. It is: " +
                                                          TimeRangeCreator.getClassName(chunkUnit));
            } else
                throw new DataSourceException("numberUnit parameter is not a String. It is: " +
                                                      TimeRangeCreator.getClassName(numberUnit));
        } else
            throw new DataSourceException("number parameter is not convertible to an Integer. It is: " +
                                                  TimeRangeCreator.getClassName(number));
    }

    /**
     * Determine the {@code CustomTimeRange}s, based on the valid parameters specified.
     * <p/>
     *
     * @param parameters valid parameters specified
     * @return list of {@code CustomTimeRange}s that match the criteria
     * @throws DataSourceException when unable to determine a list of {@code CustomTimeRange}s
     */
    private List<?> execute(Parameters parameters) throws DataSourceException
    {
        return execute(parameters,
                       preparedQueryContext.getNow(), preparedQueryContext.getLocale());
    }

    /**
     * Determine the {@code CustomTimeRange}s, based on the valid parameters specified.
     * <p/>
     *
     * @param parameters valid parameters specified
     * @param now        present date/time
     * @param locale     locale used for day-of-month calculations
     * @return list of {@code CustomTimeRange}s that match the criteria
     * @throws DataSourceException when unable to determine a list of {@code CustomTimeRange}s
     */
    private static List<TimeRange> execute(@NotNull Parameters parameters, @NotNull Calendar now,
                                           @NotNull Locale locale) throws DataSourceException
    {
        // These are read from now before the loop moves the working calendar. Every step back is
        // re-anchored to this day of month and, for hour chunks, this hour.
        final int currentDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        final int currentHourOfDay = now.get(Calendar.HOUR_OF_DAY);
        final TimeZone userTimeZone = now.getTimeZone();
        final Unit numberUnit = parameters.getNumberUnit();
        final int number = parameters.getNumber();
        final Unit chunkUnit = parameters.getChunkUnit();
        // Cloned so that the caller's calendar is never moved by the stepping below.
        final Calendar calendar = (Calendar) now.clone();

        final List<TimeRange> result = new ArrayList<TimeRange>(number);

        // Each pass either adds one chunk and steps back one numberUnit, or only re-anchors the
        // calendar. The loop ends after exactly number chunks.
        while (result.size() < number)
        {
            final CustomTimeRange timeChunk = getTimeChunk(calendar, parameters);

            // && binds tighter than ||. The re-anchoring branch runs only when numberUnit is year
            // or month and chunkUnit is day or hour.
            if ((numberUnit != Unit.year) && (numberUnit != Unit.month) ||
                (chunkUnit != Unit.day) && (chunkUnit != Unit.hour))
            {
                result.add(timeChunk);
                calendar.add(numberUnit.getCalendarField(), -1);
            } else
            {
                final Date end = timeChunk.getEnd();
                // The chunk end is read in the same time zone as now, so its day of month is
                // comparable with currentDayOfMonth.
                final Calendar tmpCal = Calendar.getInstance(userTimeZone, locale);
                tmpCal.setTime(end);
                // A mismatch means stepping back landed on a clamped day. A period that lacks the
                // current day yields no chunk. Counting months back from 31 March, February is
                // passed over and the next chunk ends on 31 January.
                if (tmpCal.get(Calendar.DAY_OF_MONTH) != currentDayOfMonth)
                {
                    calendar.add(numberUnit.getCalendarField(), -1);
                    calendar.set(Calendar.DAY_OF_MONTH, currentDayOfMonth);
                    // With a lenient calendar, setting a day the month lacks rolls into the next
                    // month. For example, 29 February in a non-leap year becomes 1 March.
                    if (calendar.get(Calendar.DAY_OF_MONTH) != currentDayOfMonth)
                    {
                        // The calendar moves to the last millisecond of the previous month's last
                        // day. The next pass then tests that day again.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        TimeRangeUtils.setToStartOfDay(calendar);
                        calendar.add(Calendar.MILLISECOND, -1);
                        if (chunkUnit == Unit.hour)
                        {
                            // Restores the original hour so that an hour chunk ends at the end of
                            // that hour, not at the end of the day.
                            calendar.set(Calendar.HOUR_OF_DAY, currentHourOfDay);
                        }
                    }
                } else
                {
                    result.add(timeChunk);
                    calendar.add(numberUnit.getCalendarField(), -1);
                }
            }
        }

        // order list chronologically
        Collections.sort(result, comparator);

        return result;
    }

    /**
     * Create a {@code CustomTimeRange} that ends at the date/time specified by {@code relativeTo} and has a range
     * that matches the specified {@code chunkUnit}.
     * <p/>
     *
     * @param relativeTo present date/time
     * @param parameters specific parameters of {@code chunkUnit} that yield the start date/time/end date/time
     *                   of the chunk
     * @return time chunk
     * @throws DataSourceException when the chunk unit is "year"
     */
    private static CustomTimeRange getTimeChunk(Calendar relativeTo, Parameters parameters) throws DataSourceException
    {
        final Unit chunkUnit = parameters.getChunkUnit();
        final Calendar calendar = getEnd(relativeTo, chunkUnit);
        final Date end = calendar.getTime();

        // end is the last millisecond of the unit. Adding 1 ms reaches the next unit's start
        // before going back. For example, 14:20 with hour and 2 units gives end 14:59:59.999, then
        // 15:00, then start 13:00.
        calendar.add(Calendar.MILLISECOND, 1);
        calendar.add(chunkUnit.getCalendarField(), -parameters.getNumberChunkUnits());

        final Date start = calendar.getTime();

        return new CustomTimeRange(start, end, -2L);
    }

    /**
     * Determine a modification of {@code relativeTo} that is the end of the month, day or hour
     * (depending on the specified {@code chunkUnit}) containing {@code relativeTo}.
     * <p/>
     *
     * @param relativeTo date not modified
     * @param chunkUnit  unit of a chunk of time
     * @return the end of that month, day or hour
     * @throws DataSourceException when {@code chunkUnit} is "year" as this is not a valid value
     */
    private static Calendar getEnd(Calendar relativeTo, Unit chunkUnit) throws DataSourceException
    {
        // Cloned because the caller changes the returned calendar further.
        final Calendar calendar = (Calendar) relativeTo.clone();

        switch (chunkUnit)
        {
            // This case is not reachable through Parameters. year has ordinal 0, and chunkUnit
            // must have a higher ordinal than numberUnit.
            case year:
                throw new DataSourceException("year not supported value for chunkUnit parameter");
            case month:
                // Example: 31 January 10:15 becomes 1 January 00:00, then 1 February 00:00, then
                // 31 January 23:59:59.999.
                TimeRangeUtils.setToStartOfDay(calendar);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                break;
            case day:
                TimeRangeUtils.setToStartOfDay(calendar);
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                break;
            case hour:
                TimeRangeUtils.setToStartOfHour(calendar);
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                break;
            default:
                break;
        }

        return calendar;
    }

    protected static class Parameters
    {
        private final int number;
        private final Unit numberUnit;
        private final Unit chunkUnit;
        private final int numberChunkUnits;

        /**
         * Create a instance and validate the parameters that can be independently validated.
         * <p/>
         *
         * @param number           minimum value is 1
         * @param numberUnitName   one of year, month or day
         * @param chunkUnitName    must be smaller in magnitude than {@code numberUnitName},
         *                         one of year, month, day or hour
         * @param numberChunkUnits number of chunk units in each chunk
         * @throws DataSourceException when any of the parameters are invalid
         */
        public Parameters(int number, String numberUnitName, String chunkUnitName, int numberChunkUnits)
                throws DataSourceException
        {
            // number
            this.number = number;
            checkPositiveInt(this.number, "number");

            // numberUnit
            try
            {
                // The match ignores case, so "Month" and "MONTH" both give month. A name outside
                // the enum is reported as a DataSourceException.
                this.numberUnit = Unit.valueOf(StringUtils.lowerCase(numberUnitName));
            } catch (IllegalArgumentException e)
            {
                throw new DataSourceException("numberUnit parameter has illegal value: " + numberUnitName);
            }

            if (this.numberUnit == Unit.hour)
                throw new DataSourceException("hour is not a valid value for the numberUnit parameter");

            // chunkUnit
            try
            {
                this.chunkUnit = Unit.valueOf(StringUtils.lowerCase(chunkUnitName));
            } catch (IllegalArgumentException e)
            {
                throw new DataSourceException("chunkUnit parameter has illegal value: " + chunkUnitName);
            }

            // chunkUnit must be strictly smaller. Month with day passes. Month with month, or day
            // with month, is rejected.
            if (numberUnit.ordinal() >= chunkUnit.ordinal())
                throw new DataSourceException("the chunkUnit parameter (" + chunkUnitName +
                                                      ") must be set to a unit that is smaller " +
                                                      "than the numberUnit parameter (" + numberUnitName + ')');

            // numberChunkUnits
            this.numberChunkUnits = numberChunkUnits;
            checkPositiveInt(this.numberChunkUnits, "numberChunkUnits");

            // The limit uses TimeRangeUtils durations. numberChunkUnits whole chunk units must fit
            // within one numberUnit.
            final long numberUnitDuration = TimeRangeUtils.getDuration(numberUnit.getCalendarField());
            final long chunkDuration = TimeRangeUtils.getDuration(chunkUnit.getCalendarField()) * this.numberChunkUnits;

            // the duration of one chunk (chunk unit duration times numberChunkUnits) must not exceed
            // the duration of the number unit
            if (chunkDuration > numberUnitDuration)
                throw new DataSourceException("the duration of the time chunk is larger than that of the numberUnit");
        }

        private static void checkPositiveInt(int number, String paramName) throws DataSourceException
        {
            if (number < 1)
                throw new DataSourceException(paramName + " parameter must be greater than zero");
        }

        public int getNumber()
        {
            return number;
        }

        public Unit getNumberUnit()
        {
            return numberUnit;
        }

        public Unit getChunkUnit()
        {
            return chunkUnit;
        }

        public int getNumberChunkUnits()
        {
            return numberChunkUnits;
        }

        /**
         * Return the parameters for this data source as a {@code List}.
         * <p/>
         *
         * @return the parameters for this data source as a {@code List}
         */
        public List<?> asList()
        {
            // Same positional order that processParameters() reads, so the list can be passed back
            // as parameters.
            final List<Object> list = new ArrayList<Object>();

            list.add(number);
            list.add(numberUnit.name());
            list.add(chunkUnit.name());
            list.add(numberChunkUnits);

            return list;
        }

        @Override
        public String toString()
        {
            return "Parameters: number=" + number + " numberUnit=" + numberUnit + " chunkUnit=" + chunkUnit +
                    " numberChunkUnits=" + numberChunkUnits;
        }
    }

    private static class TimeChunksComparator implements Comparator<TimeRange>
    {
        @Override
        public int compare(TimeRange tr1, TimeRange tr2)
        {
            // These assertions act only when assertions are enabled. Otherwise a different
            // TimeRange type fails at the cast.
            assert tr1 instanceof CustomTimeRange;
            assert tr2 instanceof CustomTimeRange;

            final Date tr1Start = ((CustomTimeRange) tr1).getStart();
            final Date tr2Start = ((CustomTimeRange) tr2).getStart();

            // Only the start is compared. Two chunks with equal starts compare as 0 whatever their
            // ends.
            if (tr1Start.getTime() < tr2Start.getTime())
                return -1;
            else if (tr1Start.getTime() == tr2Start.getTime())
                return 0;

            return 1;
        }
    }
}
