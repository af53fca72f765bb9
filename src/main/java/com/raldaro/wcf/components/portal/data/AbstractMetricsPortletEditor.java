package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the editors of a metric portlet option: the nested view's configuration they edit, the
 * display mode, and the user's module. Subclasses render and take their own fields.
 */
public abstract class AbstractMetricsPortletEditor implements MetricsPortletEditor {
    /** The configuration of the nested view that shows the metrics. */
    protected final ConfigDataObject config;
    /** The display mode of the metrics. */
    protected final String mode;
    protected final String userModuleName;

    protected AbstractMetricsPortletEditor(@NotNull ConfigDataObject config, @NotNull String mode, @NotNull String userModuleName) {
        this.config = config;
        this.mode = mode;
        this.userModuleName = userModuleName;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        // the fields are the subclasses'
    }

    public void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value) {
        // the fields are the subclasses'
    }
}
