/*
 * Describes a sliding window: the span of count units ending at a given moment, such as the last 3
 * hours. newTimeRange(Date) looks up the Calendar field through getFieldForUnit and subtracts
 * count units from the end. The accessors expose count and unit, plus a description built from
 * them in the requested locale, which toString returns.
 */
package com.raldaro.forge.ui.core.module.timerange;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.Constants;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a relative period of calendar time ending at a given moment.
 */
public class LastNTimeRange extends LogicalTimeRange
{
    public static final Type TYPE = NamespaceLoader.getType("LastNTimeRange");

    /**
     * Number of units to reach back; newTimeRange treats null as one.
     */
    private Integer count;
    private Structure unit;

    public LastNTimeRange()
    {
        super(TYPE);
    }

    public @Nullable Integer getCount()
    {
        return count;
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

        if ("count".equals(propertyName))
        {
            return count != null;
        }
        else if ("unit".equals(propertyName))
        {
            return unit != null;
        }
        else if ("description".equals(propertyName))
        {
            // The description is derived from count and unit, so it always counts as set and
            // setImpl ignores writes to it.
            return true;
        }

        return super.isSet(property);
    }

    @Override
    protected @Nullable Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale)
    {
        if ("count".equals(propertyName))
        {
            return count;
        }
        else if ("unit".equals(propertyName))
        {
            return unit;
        }
        else if ("description".equals(propertyName))
        {
            if ((count == null) || (unit == null))
            {
                return null;
            }

            // A null locale falls back to the root locale.
            final Locale inUseLocale = (locale == null) ? Locale.ROOT : locale;
            // A count of exactly one uses the singular message with the unit's singular name. Any
            // other count, including zero, passes the number and the plural name.
            return (count == 1) ? Constants.I18N.getString(inUseLocale, "lastNTimeRangeSingular", (Object) unit.get("singular")) :
                    Constants.I18N.getString(inUseLocale, "lastNTimeRangePlural", count, unit.get("plural"));
        }

        return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value)
    {

        if ("count".equals(propertyName))
        {
            count = (Integer) value;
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
        return (String) get("description");
    }

    /**
     * Unlike the calendar-aligned range, neither bound is snapped to a boundary. For example,
     * count 3 with an hour unit gives a start exactly three hours before end, and a null unit
     * counts in seconds.
     */
    @NotNull TimeRange newTimeRange(@NotNull final Date end)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(end);
        final int field = getFieldForUnit(unit);
        cal.add(field, (count == null) ? -1 : -count);
        return new TimeRange(cal.getTime(), end);
    }
}
