/*
 * Adapts the generic metrics portlet to a bar gauge. The configuration is converted into a single
 * bar holding the first metric, no editor is offered, and multiple metrics are reported as
 * unsupported.
 */
package com.raldaro.wcf.components.gauge;

import com.raldaro.wcf.components.portal.data.MetricsPortletEditor;
import com.raldaro.wcf.components.portal.data.MetricsPortletHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BarGaugePortletHelper implements MetricsPortletHelper {
    @Override
    public void convertConfiguration(@NotNull ComponentContext componentContext, @NotNull String mode,
                                     @NotNull List<RuntimeValue> metrics, @NotNull List<ConfigDataObject> options,
                                     @NotNull ConfigDataObject specific) {
        // The bar object is created with the element type declared for the bars property, so it
        // carries the fields that property's items are typed with.
        ConfigProperty barsProperty = specific.getType().getProperty("bars");
        ConfigType barType = barsProperty.getValueType();
        ConfigDataObject bar = new ConfigDataObjectImpl(barType);
        // Only the first metric is used, and an empty list makes get(0) throw
        // IndexOutOfBoundsException. Any existing bars are replaced by the one-element list.
        bar.set("metric", metrics.get(0));
        specific.set(barsProperty, Collections.singletonList(bar));
    }

    @Override
    @Nullable
    public MetricsPortletEditor createEditor(@NotNull ConfigDataObject config, @NotNull String mode,
                                             @NotNull String userModuleName) {
        // Null means no editor is offered for this portlet in any mode.
        return null;
    }

    @Override
    public boolean supportsMultipleMetrics() {
        return false;
    }
}
