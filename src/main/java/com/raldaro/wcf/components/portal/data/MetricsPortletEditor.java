/*
 * Contract for a metrics portlet option editor, which renders its fields and applies each
 * submitted field by name; METRIC_PORTLET_OPTION_ID is a shared identifier string.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MetricsPortletEditor {
    String METRIC_PORTLET_OPTION_ID = "wcf.metricPortletOption";

    void render(@NotNull RenderContext renderContext) throws IOException;

    void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value);
}
