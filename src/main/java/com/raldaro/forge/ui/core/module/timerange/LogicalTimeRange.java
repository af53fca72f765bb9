/*
 * Base for relative time ranges that produce a concrete TimeRange on demand. It adds the shared
 * mapping from a unit structure's name to the Calendar field that subclasses use for date
 * arithmetic.
 */
package com.raldaro.forge.ui.core.module.timerange;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.base.Definition;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an abstract notion of a "logical" period of calendar time.
 * These can be combined with real-date-time instances to come up with
 * an actual time range.
 */
public abstract class LogicalTimeRange extends Definition
{
    protected LogicalTimeRange(@NotNull final Type type)
    {
        super(type);
    }

    /**
     * Implementations anchor the range at the current moment.
     */
    public abstract @NotNull TimeRange newTimeRange();

    protected static int getFieldForUnit(@Nullable final Structure unit)
    {
        // Without a unit, seconds are used, so a missing unit still yields a working field.
        if (unit == null)
        {
            return Calendar.SECOND;
        }

        final String unitName = (String) unit.get("name");

        if ("YEAR".equals(unitName))
        {
            return Calendar.YEAR;
        }
        else if ("MONTH".equals(unitName))
        {
            return Calendar.MONTH;
        }
        else if ("WEEK".equals(unitName))
        {
            return Calendar.WEEK_OF_YEAR;
        }
        else if ("DAY".equals(unitName))
        {
            return Calendar.DAY_OF_YEAR;
        }
        else if ("HOUR".equals(unitName))
        {
            return Calendar.HOUR_OF_DAY;
        }
        else if ("MINUTE".equals(unitName))
        {
            return Calendar.MINUTE;
        }
        else if ("SECOND".equals(unitName))
        {
            return Calendar.SECOND;
        }
        else
        {
            // Any name outside the seven listed ones fails at once rather than picking an
            // arbitrary field.
            throw new IllegalStateException("Unknown unit: " + unitName);
        }
    }
}
