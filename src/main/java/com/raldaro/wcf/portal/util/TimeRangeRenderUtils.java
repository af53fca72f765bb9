/*
 * Turns a TimeRange into a display label for a component's locale, time zone and timestamp.
 * Logical style uses the range's localized name when it has one. Fixed style prints both ends in
 * ISO 8601. Otherwise the range is resolved against the context timestamp, and its length picks a
 * unit and date/time formats. The label is built from a start/end line plus a localized "N units"
 * text. Optional HTML escaping separates the segments with a line break or non-breaking spaces.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.portal.Constants;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * TimeRangeRenderUtils.
 *
 */
public final class TimeRangeRenderUtils {

    public static final String TIME_RANGE_HTML_FORMAT = "timeRange.htmlFormat";
    public static final String TIME_RANGE_ALLOW_MULTI_LINE = "timeRange.allowMultiLine";
    public static final String TIME_RANGE_STYLE = "timeRange.style";

    // fixed length constant definition (ISO8601 with 3ms digits)
    private static final int FIXED_LENGTH = "yyyy-MM-dd'T'HH:mm:ss.SSSZ".length() * 2 + 3; // 2 times of one date, separator counted separately

    /**
     * different timerange present styles supported:
     * real: real start and end time of this timerange in given timezone with a format chosen by the range length
     * logical: show the name of the timerange if it has one; otherwise same as real
     * absolute: like real, but shows the actual end even if the timerange ends now
     * fixed: real time with ISO 8601 format yyyy-MM-dd'T'HH:mm:ss.SSSZ for both start and end with 3ms digits
     */
    public enum Style {
        real, logical, absolute, fixed
    }

    private TimeRangeRenderUtils() {
    }

    /**
     * Return a String rendered of a given timeRange by information.
     *
     * @param timeRange        timeRange.
     * @param componentContext the componentContext this timeRange relates to.
     * @param style            by which the timeRange is rendered.
     * @param htmlFormat       is rendered with html tag or not.
     * @param allowMultiLine to allow multiLine or not.
     * @return string format of timeRange info.
     */
    @NotNull
    public static String getTimeRangeInfoLabel(@NotNull TimeRange timeRange, @NotNull ComponentContext componentContext,
                                               @NotNull Style style, boolean htmlFormat, boolean allowMultiLine) {
        // if this timerange is logical style and has a name, render using the name
        Locale locale = componentContext.getLocale();
        // The name is fetched for every style but used only for logical style; a blank name makes
        // logical fall through to the same rendering as real.
        String name = timeRange.getName(locale);
        if (Style.logical == style && StringUtils.isNotBlank(name)) {
            return renderString(htmlFormat, name);
        }

        Calendar now = componentContext.getTimestamp();
        // Resolving the range against the context timestamp is what turns relative ranges, such as
        // ones ending now, into concrete start and end dates.
        SpecificTimeRange specificTimeRange = timeRange.createTimeRange(now);

        Date start = specificTimeRange.getStart();
        Date end = specificTimeRange.getEnd();

        // fixed: ISO 8601 format
        if (Style.fixed == style) {
            // Fixed style ignores the user locale, the time zone and the htmlFormat and
            // allowMultiLine flags.
            return renderFixedTimeRange(start, end);
        }

        Locale userLocale = componentContext.getUserLocale();
        TimeZone timeZone = componentContext.getTimeZone();

        DateFormat timeFormat;
        // The length in milliseconds picks the branch below. Each test is strict, so exactly one
        // hour (3600000) falls to the minute branch and is labelled as 60 minutes.
        long range = end.getTime() - start.getTime();


        StringBuilder returnText = new StringBuilder(256);

        // real and absolute
        if (range > TimeRangeUtils.MONTH_DURATION) {        //  1 month
            // Ranges over a month or over a day show dates only, with no times. For example, 36
            // hours becomes a date span followed by 1.5 days.
            getSmallInfoLabelText(returnText, timeRange, style, htmlFormat, allowMultiLine, locale, userLocale,
                                  timeZone, start, end, range, "month", TimeRangeUtils.MONTH_DURATION);
        } else if (range > 86400000L) { // 1 day
            getSmallInfoLabelText(returnText, timeRange, style, htmlFormat, allowMultiLine, locale, userLocale,
                                  timeZone, start, end, range, "day", 86400000L);
        } else if (range > 3600000L) {  // 1 hour
            // From here down the time pattern gets finer: SHORT hides seconds for ranges over an
            // hour, and MEDIUM shows seconds for shorter ones.
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, userLocale);
            timeFormat.setTimeZone(timeZone);
            getLargeInfoLabelText(returnText, timeRange, style, htmlFormat, allowMultiLine, locale, userLocale, timeZone
                     , start, end, timeFormat, range, "hour", 3600000L);
        } else if (range > 60000L) {    // 1 minute
            timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, userLocale);
            timeFormat.setTimeZone(timeZone);
            getLargeInfoLabelText(returnText, timeRange, style, htmlFormat, allowMultiLine, locale, userLocale, timeZone
                     , start, end, timeFormat, range, "minute", 60000L);
        } else if (range > 1000L) { // 1 second
            timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, userLocale);
            timeFormat.setTimeZone(timeZone);
            getLargeInfoLabelText(returnText, timeRange, style, htmlFormat, allowMultiLine, locale, userLocale, timeZone
                     , start, end, timeFormat, range, "second", 1000L);
        } else {
            timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, userLocale);
            timeFormat.setTimeZone(timeZone);
            // Covers every range up to one second, including zero. The unit length 1 makes the
            // amount the raw millisecond count.
            getLargeInfoLabelText(returnText, timeRange, style, htmlFormat, allowMultiLine, locale, userLocale, timeZone
                    , start, end, timeFormat, range, "millisecond", 1L);
        }
        return returnText.toString();
    }

    private static void getSmallInfoLabelText(StringBuilder returnText, TimeRange timeRange, Style style, boolean htmlFormat,
            boolean allowMultiLine, Locale locale, Locale userLocale, TimeZone timeZone, Date start, Date end, long range,
            String unitKey, long duration) {
        StringBuilder tempString = new StringBuilder(64);
        DateFormat datePattern = DateFormat.getDateInstance(DateFormat.MEDIUM, userLocale);
        datePattern.setTimeZone(timeZone);
        // Unless the style is absolute, a range that ends now shows the localized "now" text
        // instead of the end date. That text comes from the portal Constants bundle, while the
        // unit text below uses the core one.
        String endStr = style != Style.absolute && timeRange.endsWithNow() ? Constants.I18N.getString(locale, "now") : datePattern.format(end);
        tempString.append(datePattern.format(start)).append(" - ").append(endStr);
        returnText.append(renderStringWithNewLine(tempString.toString(), htmlFormat, allowMultiLine));
        double amount = (double) range / duration;
        // Rounds to one decimal place. For example, 1.04 days becomes 10.4, rounds to 10, then
        // becomes 1.0, which selects the singular key "option.day".
        amount = Math.round(amount * 10.0) / 10.0;
        // The unit key is plural for any amount other than exactly 1.0, including 0 and 1.5.
        String key = "option." + unitKey + (amount == 1.0 ? "" : "s");
        returnText.append(renderString(htmlFormat, com.raldaro.wcf.core.Constants.I18N.getString(locale, key, amount)));
    }

    private static void getLargeInfoLabelText(StringBuilder returnText, TimeRange timeRange, Style style, boolean htmlFormat,
           boolean allowMultiLine, Locale locale, Locale userLocale, TimeZone timeZone, Date start, Date end, DateFormat timePattern,
           long range, String unitKey, long duration) {
        // For sub-day ranges, the first segment is the FULL date of the start only. It is followed
        // by a segment holding the start and end times.
        DateFormat datePattern = DateFormat.getDateInstance(DateFormat.FULL, userLocale);
        datePattern.setTimeZone(timeZone);
        StringBuilder tempString = new StringBuilder(64);
        tempString.append(datePattern.format(start));
        returnText.append(renderStringWithNewLine(tempString.toString(), htmlFormat, allowMultiLine));
        tempString = new StringBuilder(64);
        String endStr = style != Style.absolute && timeRange.endsWithNow() ? Constants.I18N.getString(locale, "now") : timePattern.format(end);
        tempString.append(timePattern.format(start)).append(" - ").append(endStr);
        returnText.append(renderStringWithNewLine(tempString.toString(), htmlFormat,allowMultiLine));

        double amount;
        if (duration == 1) {
            // Milliseconds are not rounded, so 500 ms gives the amount 500.0 and the key
            // "option.milliseconds".
            amount = range;
        } else {
            amount = (double)range / (double)duration;
            amount = Math.round(amount * 10.0) / 10.0;
        }
        String key = "option." + unitKey + (amount == 1.0 ? "" : "s");
        returnText.append(renderString(htmlFormat, com.raldaro.wcf.core.Constants.I18N.getString(locale, key, amount)));
    }

    private static String renderFixedTimeRange(Date start, Date end) {
        // The buffer is presized from FIXED_LENGTH. A StringBuffer is needed because
        // DateFormat.format appends into one.
        StringBuffer buffer = new StringBuffer(FIXED_LENGTH);
        // A new formatter is made on each call. No time zone is set on it, so SimpleDateFormat
        // formats in the JVM default zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // The FieldPosition is required by the appending format overload. It only reports the year
        // field's position, so reusing it for both dates has no effect on the output.
        FieldPosition pos = new FieldPosition(DateFormat.YEAR_FIELD);
        format.format(start, buffer, pos);
        buffer.append(" - ");
        format.format(end, buffer, pos);
        return buffer.toString();
    }

    private static String renderStringWithNewLine(String renderString, boolean htmlFormat, boolean allowMultiLine) {

        StringBuilder returnText = new StringBuilder(64);
        if (htmlFormat) {
            // Text is HTML-escaped before markup is added. The separator is a line break when
            // multi-line output is allowed, and two non-breaking spaces otherwise.
            returnText.append(StringEscapeUtils.escapeHtml(renderString));
            if (allowMultiLine) {
                returnText.append("<br/>");
            } else {
                returnText.append("&nbsp;&nbsp;");
            }
        } else {
            // In plain text, allowMultiLine has no effect; segments are always separated by two
            // spaces.
            returnText.append(renderString).append("  ");
        }
        return returnText.toString();
    }

    private static String renderString(boolean htmlFormat, String renderString) {
        if (htmlFormat) {
            // Used for the last segment of a label, so no separator is appended after it.
            return StringEscapeUtils.escapeHtml(renderString);
        }
        return renderString;
    }

}
