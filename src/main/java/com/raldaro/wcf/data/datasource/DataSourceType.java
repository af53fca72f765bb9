/*
 * Describes a kind of data source: its id, its localized name and description, and an optional
 * editor. It also gives the root type of its data objects and runs queries from a QueryInfo, which
 * may yield null.
 */
package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.QueryInfo;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSourceType
{
	@NotNull String getId();
	@NotNull String getDisplayName(@NotNull Locale locale);
	@NotNull String getDescription(@NotNull Locale locale);
	@Nullable DataSourceEditor getEditor() throws DataSourceException;

	@NotNull Type getDataObjectRootType() throws DataSourceException;
	@Nullable List<?> executeQuery(@NotNull QueryInfo queryInfo) throws DataSourceException;
}
