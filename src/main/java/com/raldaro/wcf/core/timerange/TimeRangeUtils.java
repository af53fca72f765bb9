/*
 * Converts between encoded time-range strings, durations, calendar positions and display text for
 * charts. decodeTimeRange turns strings with a custom:, last: or calendar: prefix into
 * CustomTimeRange, LastNTimeRange or CalendarAlignedTimeRange objects. decodeGranularity maps auto
 * and raw to the sentinels -2 and -1, which renderGranularity, getAdjustedStartForCharting and the
 * granularity options also recognise. The freeze overloads clip a range's end to the component
 * context's timestamp, and getGranularity picks a default step from a duration. Static state is
 * shared: two fixed-pattern SimpleDateFormat instances that are locked while parsing, a lazily
 * cached max-points setting, and a lookup map that fills as the granularity options are built.
 */
package com.raldaro.wcf.core.timerange;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for working with time ranges.
 */
public class TimeRangeUtils
{
    private static final String CUSTOM_TIME_RANGE_VIEW = "customTimeRangeView";

    public static final long SECOND_DURATION = 1000;
    public static final long MINUTE_DURATION = SECOND_DURATION * 60;
    public static final long HOUR_DURATION = MINUTE_DURATION * 60;
    public static final long DAY_DURATION = HOUR_DURATION * 24;
    public static final long WORKWEEK_DURATION = DAY_DURATION * 5;
    public static final long WEEK_DURATION = DAY_DURATION * 7;
    /**
     * Months and years use average day counts: 30.4368499 days rounds to 2,629,743,831 ms, and
     * 365.242199 days rounds to 31,556,925,994 ms.
     */
    public static final long MONTH_DURATION = Math.round(DAY_DURATION * 30.4368499);
    public static final long YEAR_DURATION = Math.round(DAY_DURATION * 365.242199);

    public static final int MINUTES_IN_HOUR = 60;
    public static final int HOURS_IN_DAY = 24;
    public static final int DAYS_IN_WEEK = 7;
    public static final int DAYS_IN_YEAR = 365;
    public static final int WEEKS_IN_YEAR = 52;
    private static final String MAX_POINTS_OPTION_NAME = "maxDatasourcePoints";
    private static final int DEFAULT_MAX_POINTS = 500;

    /**
     * -1 means the setting has not been read yet; only a positive value short-circuits
     * getDefaultMaxNumberOfPoints.
     */
    private static int cachedMaxPoints = -1;

    /**
     * Keyed by each option's millisecond value as a decimal string and filled by
     * GranularityOption's constructor. It must be declared before GRANULARITY_OPTIONS, because
     * creating that model runs GranularityOptionsModel's static block, which puts every option
     * here, and static fields initialize in textual order.
     */
    private static final Map<String, GranularityOption> GRANULARITY_OPTIONS_MAP = new HashMap<String, GranularityOption>();
    public static final OptionsModel<GranularityOption> GRANULARITY_OPTIONS = new GranularityOptionsModel();
    private static final Log LOG = LogFactory.getLog(TimeRangeUtils.class);


    private TimeRangeUtils()
    {
    }

    /**
     * Determine what the default granularity is for duration of time.
     *
     * @param duration duration
     * @return granularity
     */
    public static long getGranularity(long duration)
    {

        // The bands are inclusive upper bounds checked from smallest to largest, and zero or
        // negative durations fall into the first band. For example, a 2-day duration (172,800,000
        // ms) is over 24 hours but within 3 days, so the result is 30 minutes (1,800,000 ms).
        long granularity;
        if(duration <= 1 * HOUR_DURATION)
        {
            granularity = MINUTE_DURATION * 5;
        }
        else if(duration <= 8 * HOUR_DURATION)
        {
            granularity = MINUTE_DURATION * 10;
        }
        else if(duration <= 24 * HOUR_DURATION)
        {
            granularity = MINUTE_DURATION * 15;
        }
        // 3 day or less - 30 minutes
        else if(duration <= 3 * DAY_DURATION)
        {
            granularity = MINUTE_DURATION * 30;
        }
        // 7 days or less - 1 hour
        else if(duration <= 7 * DAY_DURATION)
        {
            granularity = MINUTE_DURATION * 60;
        }
        // 30.4 days or less - 12 hours
        else if(duration <= 1 * MONTH_DURATION)
        {
            granularity = MINUTE_DURATION * 60 * 12;
        }
        // 365.24 days or less - 24 hours
        else if(duration <= 1 * YEAR_DURATION)
        {
            granularity = MINUTE_DURATION * 60 * 24;
        }
        else // default - 7 days
        {
            // Anything longer than YEAR_DURATION uses a weekly step.
            granularity = 7 * DAY_DURATION;
        }
        return granularity;
    }

    public static long getDuration(int calendarField)
    {
        // Only these five fields are supported; DAY_OF_YEAR stands for one day, and MONTH and YEAR
        // return the average durations rather than calendar-exact lengths.
        switch(calendarField)
        {
            case Calendar.MINUTE:
                return MINUTE_DURATION;

            case Calendar.HOUR_OF_DAY:
                return HOUR_DURATION;

            case Calendar.DAY_OF_YEAR:
                return DAY_DURATION;

            case Calendar.MONTH:
                return MONTH_DURATION;

            case Calendar.YEAR:
                return YEAR_DURATION;

            default:
                throw new IllegalArgumentException("unsupported calendar field: " + calendarField);
        }
    }

    public static void setToStartOfWeek(Calendar calendar)
    {
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Rewinds to the calendar's own first day of week, then clears the time of day. For
        // example, with Sunday first (1) and Wednesday (4), the calendar goes back 3 days.
        if(dayOfWeek > firstDayOfWeek)
        {
            calendar.add(Calendar.DAY_OF_YEAR, -(dayOfWeek - firstDayOfWeek));
        }
        else if(firstDayOfWeek > dayOfWeek)
        {
            // The current day comes before the first day in the numbering. For example, with
            // Monday first (2) and Sunday (1), the calendar moves forward 1 day to the next Monday
            // and then back 7 days to the Monday that started this week.
            calendar.add(Calendar.DAY_OF_WEEK, firstDayOfWeek - dayOfWeek);
            calendar.add(Calendar.DAY_OF_YEAR, -7);
        }
        setToStartOfDay(calendar);
    }

    public static void setToStartOfDay(Calendar calendar)
    {
        // Setting HOUR_OF_DAY and then delegating clears every field below the day, so the result
        // is midnight in the calendar's time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        setToStartOfHour(calendar);
    }

    public static void setToStartOfHour(Calendar calendar)
    {
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static SimpleDateFormat getTimeFormat(Locale locale)
    {
        return (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
    }

    public static SimpleDateFormat getDateFormat(Locale locale)
    {
        return (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
    }

    public static SimpleDateFormat getDateTimeFormat(Locale locale)
    {
        // These are the same SHORT date and MEDIUM time styles that parseDateTime uses, so text
        // formatted here in the same locale can be parsed back there.
        return (SimpleDateFormat)DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.MEDIUM, locale);
    }

    @NotNull
    public static SpecificTimeRange getSpecificTimeRange(@NotNull ComponentContext componentContext)
    {
        TimeRange timeRange = componentContext.getTimeRange();
        // Resolves a possibly relative range against the context's timestamp, so the result
        // depends on when the context was stamped.
        return timeRange.createTimeRange(componentContext.getTimestamp());
    }

    public static Date parseDate(@NotNull String dateString, @NotNull String timeString,
        @NotNull ComponentContext componentContext) throws ParseException
    {
        // A new DateFormat is built on each call, so nothing is shared between threads; the user's
        // locale and time zone decide how the text is read.
        DateFormat dateTimeInstance =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
                        componentContext.getUserLocale());
        dateTimeInstance.setTimeZone(componentContext.getTimeZone());
        // The date and time parts are joined with a single space to match the combined date-time
        // pattern.
        return dateTimeInstance.parse(dateString + ' ' + timeString);
    }

    public static Date parseDateTime(@NotNull String dateTimeString,
        @NotNull ComponentContext componentContext) throws ParseException
    {
        DateFormat dateTimeInstance =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
                        componentContext.getUserLocale());
        dateTimeInstance.setTimeZone(componentContext.getTimeZone());
        return dateTimeInstance.parse(dateTimeString);
    }

    public static String getCustomTimeRangeViewId(@NotNull ComponentContext componentContext)
    {
        String userModuleName = componentContext.getUserModuleName();
        CustomSettings settings = CustomSettings.getUserSettings(userModuleName);
        return settings.getOption(CUSTOM_TIME_RANGE_VIEW);
    }

    @NotNull
    public static CustomTimeRange freeze(@NotNull TimeRange timeRange,
        @NotNull ComponentContext componentContext)
    {
        Calendar timestamp = componentContext.getTimestamp();
        // Resolves the range at the context timestamp, then caps the end at that timestamp, so a
        // range reaching into the future ends at the stamp time.
        SpecificTimeRange specificTimeRange = timeRange.createTimeRange(timestamp);

        Date end = specificTimeRange.getEnd();
        if(end.getTime() > timestamp.getTimeInMillis())
        {
            end = timestamp.getTime();
        }
        return new CustomTimeRange(specificTimeRange.getStart(), end, specificTimeRange.getGranularity());
    }

    /**
     * Fixed patterns in the JVM default time zone, shared across threads; decodeTimeRange reads
     * them only through parseShared, which locks each one.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static final String CUSTOM = "custom:";
    static final String LAST = "last:";
    static final String CALENDAR = "calendar:";
    static final String AUTO = "auto";
    static final String RAW = "raw";

    static final String EARLIEST = "earliest";
    static final String NOW = "now";
    static final String TODAY = "today";
    static final String YESTERDAY = "yesterday";
    static final String THIS = "this";
    static final String PREVIOUS = "previous";

    @NotNull
    public static TimeRange decodeTimeRange(@NotNull String encodedTimeRange) throws ParseException
    {
        try
        {
            // custom:startDate;endDate;granularity
            // custom:earliest;now;300000
            // custom:2009-06-01;2009-06-08;300000
            // custom:earliest;now
            // custom:2009-06-01T12:00:00;2009-06-08T13:00:00;300000
            int index = encodedTimeRange.indexOf(CUSTOM);
            // The prefix's length is cut off the front of the string, so the prefix is expected to
            // open it.
            if(index != -1)
            {
                encodedTimeRange = encodedTimeRange.substring(CUSTOM.length());
                String[] tokens = StringUtils.split(encodedTimeRange, ';');
                Date start;
                // The start is the EARLIEST_START_DATE sentinel for "earliest", a date-time when
                // the token contains T (as in 2009-06-01T12:00:00), and otherwise a plain date.
                if(EARLIEST.equals(tokens[0]))
                {
                    start = TimeRange.EARLIEST_START_DATE;
                }
                else if(tokens[0].contains("T"))
                {
                    start = parseShared(DATE_TIME_FORMAT, tokens[0]);
                }
                else
                {
                    start = parseShared(DATE_FORMAT, tokens[0]);
                }
                Date end;
                if(NOW.equals(tokens[1]))
                {
                    end = TimeRange.NOW;
                }
                else if(tokens[1].contains("T"))
                {
                    end = parseShared(DATE_TIME_FORMAT, tokens[1]);
                }
                else
                {
                    end = parseShared(DATE_FORMAT, tokens[1]);
                }
                // When the granularity token is omitted, -1 (raw) is used; a token is read by
                // decodeGranularity.
                long granularity = -1;
                if(tokens.length > 2)
                {
                    granularity = decodeGranularity(tokens[2]);
                }
                return new CustomTimeRange(start, end, granularity);
            }

            // last:duration.unit;granularity
            // last:10.DAY;300000
            index = encodedTimeRange.indexOf(LAST);
            if(index != -1)
            {
                encodedTimeRange = encodedTimeRange.substring(LAST.length());
                String[] tokens = StringUtils.split(encodedTimeRange, ';');
                // For "10.DAY;300000", the first token splits into num 10 and unit DAY, and
                // valueOf must match an enum constant name exactly.
                String[] numUnit = StringUtils.split(tokens[0], '.');
                int num = Integer.parseInt(numUnit[0]);
                LastNTimeRange.Unit unit = LastNTimeRange.Unit.valueOf(numUnit[1]);

                long granularity = -1;
                if(tokens.length > 1)
                {
                    granularity = decodeGranularity(tokens[1]);
                }

                return new LastNTimeRange(unit, num, granularity);
            }

            // calendar:this.day;granularity
            // calendar:today;granularity
            // calendar:-1.day;granularity
            // calendar:today
            index = encodedTimeRange.indexOf(CALENDAR);
            if(index != -1)
            {
                encodedTimeRange = encodedTimeRange.substring(CALENDAR.length());
                String[] tokens = StringUtils.split(encodedTimeRange, ';');
                int offset;
                CalendarAlignedTimeRange.Unit unit;
                // today and this give offset 0, while yesterday and previous give 1. A number is
                // negated, so "-1.day" also gives offset 1.
                if(TODAY.equals(tokens[0]))
                {
                    offset = 0;
                    unit = CalendarAlignedTimeRange.Unit.day;
                }
                else if(YESTERDAY.equals(tokens[0]))
                {
                    offset = 1;
                    unit = CalendarAlignedTimeRange.Unit.day;
                }
                else
                {
                    String[] numUnit = StringUtils.split(tokens[0], '.');
                    if(THIS.equals(numUnit[0]))
                    {
                        offset = 0;
                    }
                    else if(PREVIOUS.equals(numUnit[0]))
                    {
                        offset = 1;
                    }
                    else
                    {
                        offset = -Integer.parseInt(numUnit[0]);
                    }
                    unit = CalendarAlignedTimeRange.Unit.valueOf(numUnit[1]);
                }

                long granularity = -1;
                if(tokens.length > 1)
                {
                    granularity = decodeGranularity(tokens[1]);
                }

                return new CalendarAlignedTimeRange(unit, offset, granularity);
            }
        }
        catch(RuntimeException e)
        {
            ParseException parseException = new ParseException(e.getMessage(), -1);
            parseException.initCause(e);
            throw parseException;
        }
        // This point is reached only when none of the three prefixes is found.
        throw new ParseException("Failed to create a timeRange from specified string: "
                + encodedTimeRange, -1);
    }

    private static Date parseShared(@NotNull SimpleDateFormat format, @NotNull String text)
        throws ParseException
    {
        // SimpleDateFormat keeps parsing state inside the instance, so callers sharing one of the
        // static formats are serialized on it.
        synchronized(format)
        {
            return format.parse(text);
        }
    }

    private static long decodeGranularity(@NotNull
    String token) throws NumberFormatException
    {
        // auto maps to -2 and raw to -1; any other token must be a decimal millisecond count, or a
        // NumberFormatException propagates.
        long granularity;
        if(AUTO.equals(token))
        {
            granularity = -2L;
        }
        else if(RAW.equals(token))
        {
            granularity = -1L;
        }
        else
        {
            granularity = Long.parseLong(token);
        }
        return granularity;
    }

    @NotNull
    public static SpecificTimeRange freeze(@NotNull SpecificTimeRange timeRange,
        @NotNull ComponentContext componentContext)
    {
        // The context timestamp sets the upper limit for the end; the start, granularity and
        // maxPoints are kept, and the timestamp is passed as the new range's final argument.
        Calendar timestamp = componentContext.getTimestamp();
        Date end = timeRange.getEnd();
        if(end.getTime() > timestamp.getTimeInMillis())
        {
            end = timestamp.getTime();
        }
        return new SpecificTimeRange(timeRange.getStart(), end, timeRange.getGranularity(), timeRange.getMaxPoints(), timestamp.getTime());
    }

    public static int getDefaultMaxNumberOfPoints() {
        // A positive value found here was computed by an earlier call, so the global settings are
        // read only once.
        if (cachedMaxPoints > 0) {
          return cachedMaxPoints;
        }
        int maxPoints = DEFAULT_MAX_POINTS;
        CustomSettings globalSettings = CustomSettings.getGlobalSettings();
        String maxPointsString = globalSettings.getOption(MAX_POINTS_OPTION_NAME);
        // A missing or empty option leaves the default of 500; an unparsable one logs a warning
        // and also keeps 500.
        if (maxPointsString != null && maxPointsString.length() > 0) {
            try {
              maxPoints = Integer.parseInt(maxPointsString);
            } catch (NumberFormatException nfe) {
              LOG.warn("Could not convert value from " + MAX_POINTS_OPTION_NAME + " in global settings to an integer", nfe);
            }
        }
        // A configured zero or negative value is stored and returned, but it fails the positive
        // check above, so the settings are read again on every call.
        cachedMaxPoints = maxPoints;
        return cachedMaxPoints;
    }

    private static class GranularityOption
    {
        private final String value;
        private final String textParam;
        private final String textKey;

        /**
         * value times factor becomes the lookup key, and value alone fills the text parameter. For
         * example, (5, MINUTE_DURATION) gives key "300000" with parameter "5".
         */
        private GranularityOption(int value, long factor, String textKey)
        {
            this.value = String.valueOf(value * factor);
            this.textParam = String.valueOf(value);
            this.textKey = textKey;

            // Each option registers itself in the lookup map as it is built, which is what lets
            // renderGranularity find it by millisecond value.
            GRANULARITY_OPTIONS_MAP.put(this.value, this);
        }

        public String getValue()
        {
            return value;
        }

        public String getText(Locale locale)
        {
            return Constants.I18N.getString(locale, textKey, textParam);
        }
    }

    private static class GranularityOptionsModel implements OptionsModel<GranularityOption>
    {
        private static final List<GranularityOption> OPTIONS;

        static
        {
            // getOptions returns the entries in this order. The first two multiply 1 by the
            // sentinel factors, giving the values -2 (auto) and -1 (raw) that decodeGranularity
            // produces.
            OPTIONS = Arrays.asList(
                new GranularityOption(1, -2L, "auto"),
                new GranularityOption(1, -1L, "raw"),
                new GranularityOption(1, MINUTE_DURATION, "option.minute"),
                new GranularityOption(5, MINUTE_DURATION, "option.minutes"),
                new GranularityOption(10, MINUTE_DURATION, "option.minutes"),
                new GranularityOption(15, MINUTE_DURATION, "option.minutes"),
                new GranularityOption(20, MINUTE_DURATION, "option.minutes"),
                new GranularityOption(30, MINUTE_DURATION, "option.minutes"),
                new GranularityOption(1, HOUR_DURATION, "option.hour"),
                new GranularityOption(4, HOUR_DURATION, "option.hours"),
                new GranularityOption(8, HOUR_DURATION, "option.hours"),
                new GranularityOption(12, HOUR_DURATION, "option.hours"),
                new GranularityOption(1, DAY_DURATION, "option.day"),
                new GranularityOption(1, WEEK_DURATION, "option.week"));
        }

        @Override
        @NotNull
        public Collection<GranularityOption> getOptions()
        {
            return OPTIONS;
        }

        @Override
        @NotNull
        public String getValue(@NotNull GranularityOption option)
        {
            return option.getValue();
        }

        @Override
        @NotNull
        public String getText(@NotNull Locale locale,
            @NotNull GranularityOption option)
        {
            return option.getText(locale);
        }

        @Override
        @Nullable
        public String getTooltip(@NotNull Locale locale,
            @NotNull GranularityOption option)
        {
            // Granularity options have no tooltip.
            return null;
        }
    }

    public static void renderGranularity(long granularity, StringBuilder sb, Locale locale)
    {
        sb.append(Constants.I18N.getString(locale, "granularity")).append(": ");
        // The sentinels are checked first. Other values go through the option map, so 300000
        // renders as the text of the 5-minute option.
        if(granularity == -1L)
        {
            sb.append(Constants.I18N.getString(locale, "raw"));
        }
        else if(granularity == -2L)
        {
            sb.append(Constants.I18N.getString(locale, "auto"));
        }
        else
        {
            GranularityOption option =
                    GRANULARITY_OPTIONS_MAP.get(String.valueOf(granularity));
            // A value that is not one of the listed options, such as 7,200,000 for two hours, is
            // shown as the bare millisecond number.
            if(option == null)
            {
                sb.append(granularity);
            }
            else
            {
                sb.append(option.getText(locale));
            }
        }
    }

    public static Date getAdjustedStartForCharting(Date start, Date end, Date now,
        long granularity)
    {
        long realGran = granularity;
        // For raw or auto, the step comes from the range itself, and it is -1 when either end is
        // open.
        if(granularity == -1L ||
                granularity == -2L)
        {
            realGran = computeActualGranularity(start, end);
        }

        Date adjStart = start;
        // This is an identity check against the sentinel instance, so only the exact
        // EARLIEST_START_DATE object skips adjustment, not an equal Date.
        if(start != TimeRange.EARLIEST_START_DATE)
        {

            long diffFromNow = now.getTime() - start.getTime();

            long adj;
            // The padding grows with the start's distance from now. For example, a start 2 days
            // ago with a 1-hour granularity gets 15 minutes, which is then raised to 1 hour, so
            // the start moves back by 3,600,000 ms.
            if(diffFromNow <= 3 * DAY_DURATION)
            {
                adj = 15 * MINUTE_DURATION;
            }
            else if(diffFromNow <= 14 * DAY_DURATION)
            {
                adj = HOUR_DURATION;
            }
            else
            {
                adj = 4 * HOUR_DURATION;
            }
            // The padding is never smaller than the granularity, so at least one extra step is
            // included before the start.
            if(adj < realGran)
            {
                adj = realGran;
            }
            adjStart = new Date(start.getTime() - adj);
        }
        return adjStart;
    }

    public static long computeActualGranularity(Date start, Date end)
    {
        // This is an identity check against the sentinel instances. An open-ended range returns -1
        // (raw), which is smaller than any padding in getAdjustedStartForCharting.
        if(start == TimeRange.EARLIEST_START_DATE || end == TimeRange.NOW)
        {
            return -1L;
        }
        else
        {
            long duration = end.getTime() - start.getTime();
            return TimeRangeUtils.getGranularity(duration);
        }
    }

}
