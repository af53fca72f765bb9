/*
 * Builds a data source from an id and a string property map, or throws DataSourceException.
 */
package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.DataSourceException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface DataSourceFactory
{
	@NotNull DataSource createDataSource(@NotNull String id, @NotNull Map<String, String> properties) throws DataSourceException;
}
