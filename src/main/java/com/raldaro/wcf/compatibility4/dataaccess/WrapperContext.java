package com.raldaro.wcf.compatibility4.dataaccess;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TimeRange;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable bundle shared by wrappers; updating a time range creates a new context instead of
 * changing this one.
 */
public class WrapperContext
{
    private final TypeCompatibilityHelper typeHelper;
    private final TimeRange timeRange;
    private final Namespace namespace;
    private final SpecificTimeRange specificTimeRange;

    /**
     * Constructor for WCF wrapper context
     *
     * @param namespace     The namespace for this wrapper
     * @param helper        Helper for mapping Legacy WCF types and objects
     * @param timeRange     TimeRange to use or null if current information is desired
     */
    public WrapperContext(@NotNull final Namespace namespace,
        @NotNull final TypeCompatibilityHelper helper, @Nullable final TimeRange timeRange)
    {
        this.namespace = namespace;
        typeHelper = helper;
        this.timeRange = timeRange;
        // The specific range is derived once here. A null TimeRange leaves it null, and that null
        // is passed on to every DataObject read.
        if (timeRange != null)
        {
            final Date start = timeRange.getStart();
            final Date end = timeRange.getEnd();
            // Start, end and focus come from the TimeRange; the other two arguments are the same
            // for every context.
            specificTimeRange = new SpecificTimeRange(start, end, -1L, 500, timeRange.getFocus());
        }
        else
        {
            specificTimeRange = null;
        }
    }

    /**
     * Return the type compatibility helper
     *
     * @return Types help interpreting types
     */
    @NotNull
    public TypeCompatibilityHelper getTypeCompatibilityHelper()
    {
        return typeHelper;
    }

    /**
     * Return the TimeRange for the wrapper (or null if current information is desired)
     *
     * @return TimeRange being used
     */
    @Nullable
    public TimeRange getTimeRange()
    {
        return timeRange;
    }

    /**
     * Return the namespace for the wrapper
     *
     * @return  Namespace
     */
    @NotNull
    public Namespace getNamespace()
    {
        return namespace;
    }

    /**
     * Return the specific time range (translated from the "normal" time range)
     *
     * @return SpecificTimeRange used by the wrapper
     */
    @Nullable
    public SpecificTimeRange getSpecificTimeRange()
    {
        return specificTimeRange;
    }

}
