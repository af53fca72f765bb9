/*
 * Turns an offset and a unit into a concrete time range covering one whole calendar unit, such as
 * today, last month or three weeks ago. newTimeRange(Date) maps the unit to a Calendar field
 * through getFieldForUnit. It shifts two copies of the end date back by the offset and snaps them
 * to unit boundaries. The property accessors expose offset and unit, plus a description built from
 * them in the requested locale, which toString also returns.
 */
package com.raldaro.forge.ui.core.module.timerange;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.Constants;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a period of calendar time aligned to calendar unit boundaries.
 */
public class CalendarAlignedTimeRange extends LogicalTimeRange
{
    public static final Type TYPE = NamespaceLoader.getType("CalendarAlignedTimeRange");

    /**
     * Calendar fields finer than a month, kept in ascending order of their constant values so that
     * binarySearch works on them; a field's index here is where zeroing of finer fields begins.
     */
    private static final int[] LESSER_DAY_UNITS = new int[]
            {
                    Calendar.DAY_OF_YEAR,
                    Calendar.HOUR_OF_DAY,
                    Calendar.MINUTE,
                    Calendar.SECOND,
                    Calendar.MILLISECOND
            };

    /**
     * How many units back from the unit containing the end date: 0 is that unit itself and 1 the
     * one before. newTimeRange unboxes it, so it must be set before a range is computed.
     */
    private Integer offset;
    /**
     * Unit structure whose name selects the Calendar field and whose singular and plural entries
     * feed the description.
     */
    private Structure unit;

    public CalendarAlignedTimeRange()
    {
        super(TYPE);
    }

    public @Nullable Integer getOffset()
    {
        return offset;
    }

    public @Nullable Structure getUnit()
    {
        return unit;
    }

    @Override
    public @NotNull TimeRange newTimeRange()
    {
        return newTimeRange(new Date());
    }

    @Override
    public boolean isSet(@NotNull final Property property)
    {
        final String propertyName = property.getName();

        if ("offset".equals(propertyName))
        {
            return offset != null;
        }
        else if ("unit".equals(propertyName))
        {
            return unit != null;
        }
        else if ("description".equals(propertyName))
        {
            // The description is derived from offset and unit, so it always counts as set and
            // setImpl ignores writes to it.
            return true;
        }

        return super.isSet(property);
    }

    @Override
    protected @Nullable Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale)
    {
        if ("offset".equals(propertyName))
        {
            return offset;
        }
        else if ("unit".equals(propertyName))
        {
            return unit;
        }
        else if ("description".equals(propertyName))
        {
            if ((offset == null) || (unit == null))
            {
                return null;
            }

            // A null locale falls back to the root locale for the message lookup.
            final Locale inUseLocale = (locale == null) ? Locale.ROOT : locale;
            // Offset 0 gives today for a day unit, otherwise the this-message with the singular
            // name. Offset 1 gives yesterday or the last-message. Any other offset, e.g. 3 with a
            // month unit, passes the number and the plural name.
            return (offset == 0) ? (("DAY".equals(unit.get("name"))) ? Constants.I18N.getString(inUseLocale, "today") :
                    Constants.I18N.getString(inUseLocale, "calendarAlignedTimeRangeThis", (Object) unit.get("singular"))) :
                    (offset == 1) ? (("DAY".equals(unit.get("name"))) ? Constants.I18N.getString(inUseLocale, "yesterday") :
                            Constants.I18N.getString(inUseLocale, "calendarAlignedTimeRangeLast", (Object) unit.get("singular"))) :
                            Constants.I18N.getString(inUseLocale, "calendarAlignedTimeRangeOther", offset, unit.get("plural"));
        }

        return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value)
    {
        if ("offset".equals(propertyName))
        {
            offset = (Integer) value;
        }
        else if ("unit".equals(propertyName))
        {
            unit = (Structure) value;
        }
        else if (!"description".equals(propertyName))
        {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public String toString()
    {
        // Null when offset or unit is unset, because the description is then null.
        return (String) get("description");
    }

    /**
     * Start is snapped to the beginning of the unit lying offset units before the one containing
     * endDate, and end to the beginning of the unit after it, so the pair spans exactly one unit.
     */
    @NotNull TimeRange newTimeRange(@NotNull final Date endDate)
    {
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        start.setTime(endDate);
        end.setTime(endDate);

        final int field = getFieldForUnit(unit);

        if (field == Calendar.YEAR)
        {
            // Example: offset 2 moves start back two years and end back one year. Once both snap
            // to the first day of their year at midnight, the range is the whole year two years
            // earlier.
            start.add(Calendar.YEAR, -offset);
            start.set(Calendar.MONTH, Calendar.JANUARY);
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.YEAR, -offset + 1);
            end.set(Calendar.MONTH, Calendar.JANUARY);
            end.set(Calendar.DAY_OF_MONTH, 1);
            zeroOutHourAndLesserFields(start, end);
        }
        else if (field == Calendar.MONTH)
        {
            // Example: offset 1 moves start back one month and leaves end in the current month.
            // After snapping to day 1 at midnight, the range is the whole previous month.
            start.add(Calendar.MONTH, -offset);
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.MONTH, -offset + 1);
            end.set(Calendar.DAY_OF_MONTH, 1);
            zeroOutHourAndLesserFields(start, end);
        }
        else if (field == Calendar.WEEK_OF_YEAR)
        {
            // start moves back to the first day of the week, end forward to the first day of the next week
            int daysToGoBack = start.get(Calendar.DAY_OF_WEEK);
            // Weeks are taken to start on Sunday, since DAY_OF_WEEK counts Sunday as 1 regardless
            // of locale. For a Wednesday (4), start goes back 3 days plus 7 per offset.
            daysToGoBack = daysToGoBack - 1;
            start.add(Calendar.DAY_OF_YEAR, -(7 * offset) - daysToGoBack);
            daysToGoBack = end.get(Calendar.DAY_OF_WEEK);
            // For the same Wednesday, 4 - 8 = -4, so end moves forward 4 days to the next Sunday,
            // less 7 days per offset.
            daysToGoBack = daysToGoBack - 8;
            end.add(Calendar.DAY_OF_YEAR, -(7 * offset) - daysToGoBack);
            zeroOutHourAndLesserFields(start, end);
        }
        else
        {
            // The remaining fields (day, hour, minute, second) all appear in LESSER_DAY_UNITS, so
            // the index found is valid. For an hour unit the index is 1: start moves back offset
            // hours, end one hour less, and minute, second and millisecond are zeroed.
            final int i = Arrays.binarySearch(LESSER_DAY_UNITS, field);
            final int calField = LESSER_DAY_UNITS[i];
            start.add(calField, -offset);
            end.add(calField, -offset + 1);
            zeroOutLesserFields(i + 1, start, end);
        }

        return new TimeRange(start.getTime(), end.getTime());
    }

    private static void zeroOutHourAndLesserFields(@NotNull final Calendar start, @NotNull final Calendar end)
    {
        // HOUR_OF_DAY sits at index 1, so hour, minute, second and millisecond are cleared while
        // the day-of-year field is left as it is.
        final int i = Arrays.binarySearch(LESSER_DAY_UNITS, Calendar.HOUR_OF_DAY);
        zeroOutLesserFields(i, start, end);
    }

    private static void zeroOutLesserFields(final int startIndex, @NotNull final Calendar start, @NotNull final Calendar end)
    {
        // Both calendars are cleared in step from startIndex to the end of the table, so each
        // bound lands exactly on a unit boundary.
        for (int i = startIndex; i < LESSER_DAY_UNITS.length; ++i)
        {
            final int calField = LESSER_DAY_UNITS[i];
            start.set(calField, 0);
            end.set(calField, 0);
        }
    }
}
