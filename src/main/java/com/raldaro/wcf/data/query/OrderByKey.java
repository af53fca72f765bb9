package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;

/**
 * Details of an attribute by which results should be sorted.
 */
public interface OrderByKey {
    /**
     * @return the path name to the property that is used to order results
     */
    @NotNull
    String getPath();

    /**
     * @return true if results with a higher ranking value should be listed before ones with a lower value
     */
    boolean isDescending();
}
