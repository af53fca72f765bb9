package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.data.TimeAware;
import com.raldaro.forge.data.TimeRange;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions for dealing with datetime data.
 */
public class TimeFunctions
{
    private static final DateFormat TIME_FORMATTER = SimpleDateFormat.getTimeInstance();
    private static final DateFormat DATE_TIME_FORMATTER = SimpleDateFormat.getDateTimeInstance();

    private static final Map<Locale, DateFormat> TIME_RANGE_FORMATTERS = new HashMap<>();

    /**
     * Constructor not used.
     */
    private TimeFunctions()
    {
    }

    /**
     * Throws IllegalArgumentException for any object that is not TimeAware. A TimeAware object may
     * still return null.
     */
    @Nullable
    public static TimeRange getTimeRange(@NotNull final Object object)
    {
        if (!(object instanceof TimeAware))
            throw new IllegalArgumentException("The object " + object + " is not time aware " + //
                "(class: " + object.getClass().getName() + ')');
        return ((TimeAware) object).getTimeRange();
    }

    @NotNull
    public static String formatTime(@Nullable final Date time)
    {
        // A null time formats the current moment, so null input never fails.
        return TIME_FORMATTER.format(time != null ? time : new Date());
    }

    @NotNull
    public static String formatDateTime(@Nullable final Date date)
    {
        // A null date formats the current moment, so null input never fails.
        return DATE_TIME_FORMATTER.format(date != null ? date : new Date());
    }

    @NotNull
    public static String formatTimeRange(@NotNull final TimeRange timeRange, @NotNull final Locale locale)
    {
        // Uses the MEDIUM style for the date part and the SHORT style for the time part,
        // with the year removed from the pattern. Formatters are cached per locale.

        final StringBuilder buffer = new StringBuilder(128);
        // One formatter per locale, built on the first call for that locale and then reused.
        DateFormat dateFormat = TIME_RANGE_FORMATTERS.get(locale);
        if (dateFormat == null)
        {
            final SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, locale);
            String pattern = format.toPattern();
            // Every run of year letters is removed, whatever its length. Separators next to it
            // remain.
            pattern = pattern.replaceAll("y+", "");
            dateFormat = new SimpleDateFormat(pattern, locale);
            TIME_RANGE_FORMATTERS.put(locale, dateFormat);
        }

        // Start and end share one pattern, giving "start - end".
        buffer.append(dateFormat.format(timeRange.getStart()));
        buffer.append(" - ");
        buffer.append(dateFormat.format(timeRange.getEnd()));
        return buffer.toString();
    }
}
