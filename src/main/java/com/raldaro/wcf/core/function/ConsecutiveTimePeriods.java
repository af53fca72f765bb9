package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.CustomTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.ParameterizedPreparedQuery;
import com.raldaro.wcf.data.datasource.PreparedQueryContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Generates time ranges consisting of multiple consecutive time periods.  For example, a query can be formed to
 * create time ranges for each of the past 12 weeks.
 * As another example, the last 4 quarters can be retrieved, where each quarter is 3 consecutive months.
 * </p>
 * <p>
 * The query takes 4 parameters whose meanings are as follows:
 * <ul>
 *     <li><code>durationUnit</code>: String specifying a type of unit such as "month".</li>
 *     <li><code>numDurationUnits</code>: Number specifying how many units are desired.  For example, if the
 *         <code>durationUnit</code> parameter is "month", a value of 4 for <code>numDurationUnits</code>
 *         specifies to generate the last 4 months.</li>
 *     <li><code>periodUnit</code>: String specifying the type of unit to be used to define each time range.
 *         For example, if this parameter is "week", the time range for each unit will span one week (or
 *         a multiple of that if <code>numPeriodUnits</code> is greater than 1).</li>
 *     <li><code>numPeriodUnits</code>: Number specifying the number of <code>periodUnit</code> units to be used
 *         to define each time range.  For example, if this parameter is 2 and <code>periodUnit</code> is week, then
 *         each time range will span two weeks.</li>
 * </ul>
 * </p>
 * <p>
 * Each generated time range runs from the first possible millisecond to the last possible millisecond, inclusive.
 * For example, a time range may start on January 1st at midnight and run through January 31st at 11:59pm and 999ms.
 * In other words, the range is from the first millisecond of the first day of the month up to the last millisecond
 * of the last day of the month.
 * </p>
 * <p>
 * The duration units are relative to the current date of the query context.
 * Time ranges are derived from calendar values as follows:
 * <ul>
 *     <li>years are January 1st at 00:00:00.000 through December 31st at 23:59:59.999.</li>
 *     <li>months are the 1st day of the month at 00:00:00.000 through the last day of the month at 23:59:59.999.</li>
 *     <li>weeks are the start of a week through the last millisecond before the start of the following week.</li>
 *     <li>days are 00:00:00.000 through 23:59:59.999 of a given day.</li>
 *     <li>hours are 00:00.000 through 59:59.999.</li>
 * </ul>
 * </p>
 * <p>
 * The most recent time range ends one millisecond before the start of the current duration unit.  For example,
 * if durations are months and the current date is August 25th, then the last month considered is July.
 * If the periods do not fit evenly into the duration, the last time range is cut off at the end of the duration.
 * </p>
 */
public class ConsecutiveTimePeriods
    implements ParameterizedPreparedQuery
{
    /** {@inheritDoc} */
    public void init(PreparedQueryContext queryContext)
    {
        // All generated ranges are anchored at this context's current time, not at the system
        // clock.
        this.preparedQueryContext = queryContext;
    }

    /** {@inheritDoc} */
    public void setParameters(@NotNull List<?> parameters)
    {
        this.params = parameters;
    }

    /** {@inheritDoc} */
    public void setTimeRange(@NotNull SpecificTimeRange timeRange)
    {
        // The time range is not used
    }

    /** {@inheritDoc} */
    public List<?> execute() throws DataSourceException
    {
        return execute(processParameters());
    }

    /**
     * Validates arguments and initializes data structure holding them.
     * @return a data structure (not list) containing validated arguments
     * @throws DataSourceException if an error occurs during parameter processing
     */
    private Parameters processParameters() throws DataSourceException
    {
        // Exactly four parameters, in the order durationUnit, numDurationUnits, periodUnit,
        // numPeriodUnits.
        if (this.params.size() != 4)
            throw new DataSourceException("not all 4 required parameters were specified");

        Object durationUnit = this.params.get(0);
        if (!(durationUnit instanceof String))
            throw new DataSourceException("durationUnit parameter is not a String");

        Object numDurationUnits = this.params.get(1);
        if (!(numDurationUnits instanceof Integer))
            throw new DataSourceException("numDurationUnits parameter is not an Integer");

        Object periodUnit = this.params.get(2);
        if (!(periodUnit instanceof String))
            throw new DataSourceException("periodUnit parameter is not a String");

        Object numPerioodUnits = this.params.get(3);
        if (!(numPerioodUnits instanceof Integer))
            throw new DataSourceException("numPeriodUnits parameter is not an Integer");

        // The instanceof checks above rule out null, so unboxing the Integers here cannot fail.
        return new Parameters((String)durationUnit, (Integer)numDurationUnits, (String)periodUnit, (Integer)numPerioodUnits);
    }

    /**
     * Generates the time ranges.
     * @param parameters Parameters that support time range generation
     * @return a list of time ranges
     * @throws DataSourceException if invalid input is specified
     */
    private List<?> execute(Parameters parameters) throws DataSourceException
    {
        // The clone below keeps the context's calendar unchanged while endDate and startDate are
        // moved.
        Calendar now = this.preparedQueryContext.getNow();

        // go to the beginning of the current period, then subtract 1 ms
        // to get the latest possible time in the period immediately preceding the current one
        Calendar endDate = (Calendar)now.clone();
        // Set in every case of the switch; the default case throws instead.
        Calendar startDate;

        final int numDurationUnits = parameters.getNumDurationUnits();

        Unit durationUnit = parameters.getDurationUnit();
        switch (durationUnit)
        {
            // For now in August of year Y and 3 units, endDate becomes the last millisecond of
            // December of Y-1 and startDate the first millisecond of January of Y-3.
            case year:
                // go to beginning of current year after starting in January, then subtract 1 ms
                // to get the last possible millisecond in the previous year
                endDate.add(Calendar.YEAR, -1);
                // Going to December and adding a month always lands in January of the current
                // year; day 31 exists in both months, so no day is clamped.
                endDate.set(Calendar.MONTH, Calendar.DECEMBER);
                endDate.add(Calendar.MONTH, 1);
                endDate.set(Calendar.DAY_OF_MONTH, 1);
                TimeRangeUtils.setToStartOfDay(endDate);
                endDate.add(Calendar.MILLISECOND, -1);

                startDate = (Calendar)endDate.clone();
                startDate.set(Calendar.MONTH, Calendar.JANUARY);
                startDate.set(Calendar.DAY_OF_MONTH, 1);
                TimeRangeUtils.setToStartOfDay(startDate);
                startDate.add(Calendar.YEAR, -(numDurationUnits - 1));
                break;

            // For now on August 25 and 4 units, endDate is the last millisecond of July and
            // startDate is April 1 at midnight.
            case month:
                // handle December -> January
                endDate.set(Calendar.DAY_OF_MONTH, 1);
                TimeRangeUtils.setToStartOfDay(endDate);
                // Subtracting 1 ms from the first of January falls back into December of the
                // previous year.
                endDate.add(Calendar.MILLISECOND, -1);

                startDate = (Calendar)endDate.clone();
                startDate.set(Calendar.DAY_OF_MONTH, 1);
                TimeRangeUtils.setToStartOfDay(startDate);
                startDate.add(Calendar.MONTH, -(numDurationUnits - 1));
                break;

            // The week start is whatever TimeRangeUtils.setToStartOfWeek uses; with 12 units,
            // startDate goes back 11 weeks from the start of the last full week.
            case week:
                TimeRangeUtils.setToStartOfWeek(endDate);
                endDate.add(Calendar.MILLISECOND, -1);

                startDate = (Calendar)endDate.clone();
                TimeRangeUtils.setToStartOfWeek(startDate);
                startDate.add(Calendar.DAY_OF_YEAR, -((numDurationUnits - 1) * 7));
                break;

            // Day and hour restore startDate to the start of the current unit, so they subtract n
            // units rather than n - 1; with 1 unit, the range is just yesterday.
            case day:
                TimeRangeUtils.setToStartOfDay(endDate);
                endDate.add(Calendar.MILLISECOND, -1);

                startDate = (Calendar)endDate.clone();
                startDate.add(Calendar.MILLISECOND, 1); // we knew we were at a start of day before -1 ms
                startDate.add(Calendar.DAY_OF_YEAR, -(numDurationUnits));
                break;

            // With 3 units and now at 10:20, the range is 07:00:00.000 through 09:59:59.999.
            case hour:
                TimeRangeUtils.setToStartOfHour(endDate);
                endDate.add(Calendar.MILLISECOND, -1);

                startDate = (Calendar)endDate.clone();
                startDate.add(Calendar.MILLISECOND, 1);
                startDate.add(Calendar.HOUR_OF_DAY, -numDurationUnits);
                break;

            // Every Unit constant has a case above, so this is reached only if a constant is added
            // without one.
            default:
                throw new DataSourceException("unknown type of unit: " + durationUnit);
        }

        Unit periodUnit = parameters.getPeriodUnit();
        // For example, periodUnit week with numPeriodUnits 2 gives a period of 14 steps of
        // DAY_OF_YEAR.
        Period period = periodUnit.getPeriod(parameters.getNumPeriodUnits());
        return generateTimeRanges(startDate, endDate, period);
    }

    /**
     * Generates time ranges from the given calendar by incrementing by the specified period and
     * generating time ranges for each period until the end date is passed.
     * @param startDate Date at which to begin generating dates
     * @param endDate Date at which to stop generating periods
     * @param period Period specifying the length of each time range to be generated
     * @return a list of time ranges as specified.
     */
    private static List<TimeRange> generateTimeRanges(Calendar startDate, Calendar endDate, Period period)
    {
        // startDate is advanced in place, so the caller must pass a calendar it no longer needs.
        final int calendarField = period.getCalendarField();
        final int multiplyingFactor = period.getMultiplyingFactor();

        List<TimeRange> result = new ArrayList<TimeRange>();
        long duration = endDate.getTimeInMillis() - startDate.getTimeInMillis();
        // This uses a nominal length per calendar field; if the whole span is shorter than one
        // period, the span is returned as one range.
        long periodDuration = TimeRangeUtils.getDuration(calendarField) * multiplyingFactor;
        if (periodDuration > duration)
        {
            result.add(new CustomTimeRange(startDate.getTime(), endDate.getTime(), -2L));
            return result;
        }

        boolean done = false;
        while (!done)
        {
            Date start = startDate.getTime();
            // Advancing by the calendar field instead of a fixed number of milliseconds keeps
            // month and year steps on calendar boundaries.
            startDate.add(calendarField, multiplyingFactor);
            Date end;
            // When the next start passes endDate, the last range is cut at endDate and the loop
            // ends; for example, 2-month periods over a 3-month span give one 2-month range and
            // one 1-month range.
            if (endDate.before(startDate))
            {
                done = true;
                end = endDate.getTime();
            }
            else
            {
                // The end is 1 ms before the next start; startDate is then restored so the next
                // range begins exactly on the boundary.
                startDate.add(Calendar.MILLISECOND, -1);
                end = startDate.getTime();
                startDate.add(Calendar.MILLISECOND, 1);
            }

            // A range that would begin exactly at endDate covers a single instant and is skipped.
            if (start.before(end))
                result.add(new CustomTimeRange(start, end, -2L));
        }

        return result;
    }

    /**
     * Contains the results of an unchecked list of parameters for this function.
     */
    protected static class Parameters
    {
        /**
         * Creates the function parameter container from the given arguments, enforcing constraints.
         * @param durationUnitName String specifying a type of unit such as "month"
         * @param numDurationUnits Number specifying how many units are desired
         * @param periodUnitName String specifying the type of unit to be used to define each time range
         * @param numPeriodUnits Number specifying the number of units to be used to define each time range
         * @throws DataSourceException if the units are unrecognized or if any number values are not positive
         */
        public Parameters(String durationUnitName, int numDurationUnits, String periodUnitName, int numPeriodUnits)
                throws DataSourceException
        {
            try
            {
                // Names are matched case-insensitively by lower-casing; an unknown name makes
                // valueOf throw IllegalArgumentException, which is rethrown as
                // DataSourceException.
                this.durationUnit = Unit.valueOf(StringUtils.lowerCase(durationUnitName));
            }
            catch (IllegalArgumentException e)
            {
                throw new DataSourceException("durationUnit parameter has illegal value: " + durationUnitName);
            }

            this.numDurationUnits = numDurationUnits;
            // Counts below 1 are rejected, so every duration and period spans at least one unit.
            checkPositiveInt(numDurationUnits, "numDurationUnits");

            try
            {
                this.periodUnit = Unit.valueOf(StringUtils.lowerCase(periodUnitName));
            }
            catch (IllegalArgumentException e)
            {
                throw new DataSourceException("periodUnit parameter has illegal value: " + periodUnitName);
            }

            this.numPeriodUnits = numPeriodUnits;
            checkPositiveInt(numPeriodUnits, "numPeriodUnits");
        }

        /**
         * Checks the given value and throws if it is not a positive int.
         * @param number Number to be validated
         * @param paramName Name of the parameter to use in an exception message.
         * @throws DataSourceException if the specified value is less than 1.
         */
        private static void checkPositiveInt(int number, String paramName) throws DataSourceException
        {
            if (number < 1)
                throw new DataSourceException(paramName + " parameter must be greater than zero");
        }

        /**
         * @return the durationUnit
         */
        public Unit getDurationUnit()
        {
            return this.durationUnit;
        }

        /**
         * @return the numDurationUnits
         */
        public int getNumDurationUnits()
        {
            return this.numDurationUnits;
        }

        /**
         * @return the periodUnit
         */
        public Unit getPeriodUnit()
        {
            return this.periodUnit;
        }

        /**
         * @return the numPeriodUnits
         */
        public int getNumPeriodUnits()
        {
            return this.numPeriodUnits;
        }

        /**
         * Creates a list containing the function parameters.
         * @return a List containing the arguments to this function
         */
        public List<?> asList()
        {
            // The unit names are the lower-case constant names and the counts are boxed Integers,
            // so this list passes the checks in processParameters again.
            List<Object> list = new ArrayList<Object>();
            list.add(this.durationUnit.name());
            list.add(this.numDurationUnits);
            list.add(this.periodUnit.name());
            list.add(this.numPeriodUnits);
            return list;
        }

        private final Unit durationUnit;
        private final int numDurationUnits;
        private final Unit periodUnit;
        private final int numPeriodUnits;
    }

    /**
     * Encapsulates a duration to be added to a calendar value specified in terms of the period unit.
     */
    private static class Period
    {
        /**
         * The multiplying factor is already the total step; for example, 2 weeks is 14 in
         * DAY_OF_YEAR.
         */
        public Period(int calendarField, int multiplyingFactor)
        {
            this.calendarField = calendarField;
            this.multiplyingFactor = multiplyingFactor;
        }

        /**
         * @return the calendarField
         */
        public int getCalendarField()
        {
            return this.calendarField;
        }

        /**
         * @return the multiplyingFactor
         */
        public int getMultiplyingFactor()
        {
            return this.multiplyingFactor;
        }

        private final int calendarField;
        private final int multiplyingFactor;
    }

    /**
     * Specifies the unit that defines the interval for time ranges retrieved by this data set.
     */
    protected enum Unit
    {
        /** represents years. */
        year(Calendar.YEAR, 1),

        /** represents months. */
        month(Calendar.MONTH, 1),

        /** represents weeks. */
        week(Calendar.DAY_OF_YEAR, 7),

        /** represents days. */
        day(Calendar.DAY_OF_YEAR, 1),

        /** represents hours. */
        hour(Calendar.HOUR_OF_DAY, 1);

        /**
         * The factor covers units without their own calendar field; week is 7 steps of
         * DAY_OF_YEAR.
         */
        private Unit(int calendarField, int multiplyingFactor)
        {
            this.calendarField = calendarField;
            this.multiplyingFactor = multiplyingFactor;
        }

        /**
         * Creates the period for the given number of this unit.
         * @param numPeriodUnits Number of the period unit as defined by the calling context
         * @return a <code>Period</code> containing information about the unit's duration
         */
        private Period getPeriod(int numPeriodUnits)
        {
            return new Period(this.calendarField, this.multiplyingFactor * numPeriodUnits);
        }

        private final int calendarField;
        private final int multiplyingFactor;
    }

    private PreparedQueryContext preparedQueryContext;
    private List<?> params;
}
