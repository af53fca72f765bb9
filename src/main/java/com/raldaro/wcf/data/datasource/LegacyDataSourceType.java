/*
 * Adds to a data source type a lookup of data object types by name and a collection of its types.
 */
package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface LegacyDataSourceType
    extends DataSourceType
{
    @NotNull Type getDataObjectType(@NotNull String typeName) throws DataSourceException;

    @NotNull
    Collection<Type> getDataObjectTypes();
}
