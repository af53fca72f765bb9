/*
 * Contract for a data source with an id, a type name and an optional description. It exposes a
 * root data object and has a close method.
 */
package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSource
{
	@NotNull String getId();
	@NotNull String getDataSourceType();
	@Nullable String getDescription();

	void close();

    @NotNull DataObject getRootNode() throws DataSourceException;
    /**
     * Looks up an object by its unique id within a time range. It may return null.
     */
    @Nullable DataObject resolveUniqueId(@NotNull String uniqueId, @NotNull SpecificTimeRange timeRange)
            throws DataSourceException;
}
