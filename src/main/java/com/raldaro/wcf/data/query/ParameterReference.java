/*
 * A data reference that names a query parameter through getParameterName.
 */
package com.raldaro.wcf.data.query;

import org.jetbrains.annotations.NotNull;

public interface ParameterReference extends DataReference {
    @NotNull
    String getParameterName();
}
