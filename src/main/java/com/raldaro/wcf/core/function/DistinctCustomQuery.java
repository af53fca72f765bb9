package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Prepared query that takes in a list and returns a distinct version of the list.
 * Preserves the values' original ordering.
 */
public class DistinctCustomQuery
    implements PreparedQuery
{
    /** {@inheritDoc} */
    public List<?> execute() throws DataSourceException
    {
        // A LinkedHashSet drops duplicates by equals and keeps the order in which values were
        // first seen.
        LinkedHashSet<Object> mergedSet = new LinkedHashSet<Object>();

        // The whole parameter list is the input, not its first element.
        addToMergedSet(mergedSet, this.params);

        return new ArrayList<Object>(mergedSet);
    }

    /**
     * Nested collections are flattened to any depth and null elements are skipped, so [a, [b, a],
     * null] gives [a, b].
     */
    private static void addToMergedSet(Set<Object> mergedSet, Object value)
    {
        if (value instanceof Collection)
        {
            @SuppressWarnings("unchecked")
            Collection<Object> valueList = (Collection<Object>)value;
            for (Object insideValue : valueList)
            {
                addToMergedSet(mergedSet, insideValue);
            }
        }
        else if (value != null)
            mergedSet.add(value);
    }

    /** {@inheritDoc} */
    public void setParameters(@NotNull List<?> parameters)
    {
        this.params = parameters;
    }

    /** {@inheritDoc} */
    public void setTimeRange(@NotNull SpecificTimeRange timeRange)
    {
        // nothing to do in this case.
    }

    private List<?> params;
}
