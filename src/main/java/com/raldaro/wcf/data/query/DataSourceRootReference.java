package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A specialized Reference identifying a particular DataSource.
 */
public interface DataSourceRootReference extends DataReference {
    /**
     * @return the DataSource.getTypeName that should be selected using this reference
     */
    @NotNull
    String getDataSourceTypeName();

    /**
     * @return the DataSource id that should be selected using this reference
     */
    @Nullable
    String getDataSourceId();
}
