/*
 * Builds java.text date formats in the user locale taken from a ComponentContext. getFormatLength
 * maps each DateLength to a DateFormat style constant. createDateFormat, however, turns standard
 * into the fixed yyyy-MM-dd and HH:mm:ss patterns. getTimeFormat and getDateFormat always use
 * locale styles, so in those two methods standard behaves like _short.
 */
package com.raldaro.wcf.core.util.component;

import com.raldaro.wcf.core.component.ComponentContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Utilities for creating {@link java.text.DateFormat}s for the current user {@link Locale}
 */
public final class DateUtils {

    /**
     * Chooses what createDateFormat shows: date and time, the date only, or the time only.
     */
    public static enum DateFields {
        datetime, date, time,
    }

    /**
     * Style lengths for a date or time part; only createDateFormat treats standard as a fixed
     * pattern.
     */
    public static enum DateLength {
        _short, medium, _long, full, standard,
    }

    private DateUtils() {
    }

    /**
     * Creates a {@link DateFormat} according to fields and date/time displayed
     * 
     * @param componentContext
     *            {@link ComponentContext} for the current user {@link Locale}
     * @param fields
     *            which {@link DateFields} will be displayed
     * @param length
     *            The {@link DateLength} of either a date or a time field
     * @return Correctly formatted {@link DateFormat}
     */
    @NotNull
    public static DateFormat createDateFormat(@NotNull ComponentContext componentContext, @NotNull DateFields fields,
            @NotNull DateLength length) {
        // Uses the same length for both the date and the time part.
        return createDateFormat(componentContext, fields, length, length);
    }

    @NotNull
    public static DateFormat createDateFormat(@NotNull ComponentContext componentContext, @NotNull DateFields fields,
            @NotNull DateLength dateLength, @NotNull DateLength timeLength) {
        final Locale userlocale = componentContext.getUserLocale();
        DateFormat format = null;
        switch (fields) {
        case datetime:
            // The fixed pattern needs both lengths to be standard. With only one of them standard,
            // that side falls back to the SHORT style, so (standard, medium) calls
            // getDateTimeInstance(3, 2, locale).
            if (dateLength == DateLength.standard && timeLength == DateLength.standard) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", userlocale);
            } else {
                format = DateFormat.getDateTimeInstance(getFormatLength(dateLength),
                        getFormatLength(timeLength), userlocale);
            }
            break;
        case date:
            // The date case reads only dateLength and the time case reads only timeLength; the
            // other argument is ignored.
            if (dateLength == DateLength.standard) {
                format = new SimpleDateFormat("yyyy-MM-dd", userlocale);
            } else {
                format = DateFormat.getDateInstance(getFormatLength(dateLength), userlocale);
            }
            break;
        case time:
            if (timeLength == DateLength.standard) {
                format = new SimpleDateFormat("HH:mm:ss", userlocale);
            } else {
                format = DateFormat.getTimeInstance(getFormatLength(timeLength), userlocale);
            }
            break;
        default:
            break;
        }
        // format stays null only when no case matched; a null fields argument fails earlier, with
        // a NullPointerException at the switch.
        if (format == null) {
            throw new IllegalStateException("could not create DataTimeFormat");
        } else {
            return format;
        }
    }

    public static int getFormatLength(@NotNull DateLength length) {
        // Results are the DateFormat style constants FULL 0, LONG 1, MEDIUM 2 and SHORT 3, with
        // standard mapped to SHORT.
        int result = 3;
        switch (length) {
        case medium:
            result = 2;
            break;
        case _long:
            result = 1;
            break;
        case full:
            result = 0;
            break;
        case _short:
        case standard:
            result = 3;
            break;
        }
        return result;
    }

    @NotNull
    public static SimpleDateFormat getTimeFormat(@NotNull ComponentContext componentContext,
            @NotNull DateLength length) {
        // The cast requires the DateFormat returned for the locale to be a SimpleDateFormat;
        // standard becomes the SHORT style here, not a fixed pattern.
        return (SimpleDateFormat) DateFormat.getTimeInstance(DateUtils.getFormatLength(length),
                componentContext.getUserLocale());
    }

    @NotNull
    public static SimpleDateFormat getDateFormat(@NotNull ComponentContext componentContext,
            @NotNull DateLength length) {
        // Matches getTimeFormat but builds a date-only style.
        return (SimpleDateFormat) DateFormat.getDateInstance(DateUtils.getFormatLength(length),
                componentContext.getUserLocale());
    }

}
