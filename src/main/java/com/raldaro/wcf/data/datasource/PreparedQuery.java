/*
 * Holds a query's time range and parameter list, both set through setters, and runs the query with
 * execute, which may return null.
 */
package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PreparedQuery
{
	void setTimeRange(@NotNull SpecificTimeRange timeRange);
	void setParameters(@NotNull List<?> parameters);
	@Nullable List<?> execute() throws DataSourceException;
}
