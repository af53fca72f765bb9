package com.raldaro.wcf.data.datasource;

import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implemented by data sources that give out objects which wrap the real objects, i.e. a link.
 */
public interface WrappingDataSource extends DataSource {
    /**
     * Returns the wrapping objects for the given data objects, resolved against the given time
     * range; never null.
     */
    @NotNull
    List<?> wrapList(@NotNull List<?> dataObjects, @NotNull SpecificTimeRange timeRange);
}
