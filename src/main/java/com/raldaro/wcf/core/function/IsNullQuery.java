/*
 * Answers, as a one-element list holding a Boolean, whether the first parameter given to
 * setParameters is null or an empty collection; setParameters must be called before execute.
 */
package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prepared query to check if object is null or collection is empty.
 */
public class IsNullQuery
    implements PreparedQuery
{
    /** {@inheritDoc} */
    public void setParameters(@NotNull List<?> parameters)
    {
        this.parameters = parameters;
    }

    /** {@inheritDoc} */
    public void setTimeRange(@NotNull SpecificTimeRange timeRange)
    {
        // nothing to do in this case.
    }

    /** {@inheritDoc} */
    @Nullable
    public List<?> execute() throws DataSourceException
    {
        // Only the first parameter is read; any others are ignored.
        Object object = this.parameters.get(0);

        boolean isNull = false;

        // Any non-null value that is not a Collection, such as an empty array, gives false.
        if (object == null)
            isNull = true;
        else if (object instanceof Collection)
            isNull = ((Collection<?>)object).isEmpty();

        return Collections.singletonList(isNull);
    }

    private List<?> parameters;
}
