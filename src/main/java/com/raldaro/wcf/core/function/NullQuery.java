package com.raldaro.wcf.core.function;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.PreparedQuery;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * NullQuery is PreparedQuery implementation that returns null.
 * This can be used in function detail definitions to avoid calling a function when it is not necessary.
 * For example:
 * TypeInfo typeInfo = (TypeInfo) CustomSettings.getSetting("typeInfo", function);
 * return (typeInfo == null) ? null : QueryManager.getResults(typeInfo.getRootQuery() ...);
 * Instead of having to code that logic in a function, a NullQuery can be used as the root query in a rename function
 * detail, which avoids calling the function at all.
 *
 */
public class NullQuery implements PreparedQuery {
    public void setParameters(@NotNull List<?> parameters) {
    }

    public void setTimeRange(@NotNull SpecificTimeRange timeRange) {
    }

    @Nullable
    public List<?> execute() throws DataSourceException {
        return null;
    }
}
