/*
 * Contract for a metrics portlet helper: it converts runtime values and their configurations into
 * one new configuration, reports whether several metrics are supported, and may create an editor
 * or return null.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MetricsPortletHelper {
    void convertConfiguration(@NotNull ComponentContext componentContext, @NotNull String path, @NotNull List<RuntimeValue> params,
                              @NotNull List<ConfigDataObject> configs, @NotNull ConfigDataObject newConfig);

    boolean supportsMultipleMetrics();

    @Nullable
    MetricsPortletEditor createEditor(@NotNull ConfigDataObject config, @NotNull String path, @NotNull String guid);
}
