package com.raldaro.wcf.components.portal.wizards.generators;

import com.raldaro.wcf.components.portal.data.TypeInfo;
import com.raldaro.wcf.components.portal.wizards.common.WizardContainer;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the metric viewer dnd view generator.
 * The primary function is to create a view with the metric configured.
 * All other properties of the view will be taken from the source view.
 */
public class MetricGenerator extends Generator {

    public MetricGenerator(@NotNull View view, @NotNull TypeInfo typeInfo) {
        super(view, typeInfo);
    }

    /**
     * createView runs first so that updateContext changes the view's own copy of inputObject and
     * not the generator's.
     */
    @Override
    @NotNull
    public View getView(@NotNull ConfigDataObject windowConfig, @NotNull WizardContainer container, @NotNull RuntimeValue runtimeValue, @Nullable String extraPath) {
        // Create a new view with Metrics.wcf.viewer
        View view = createView(MetricsWrapper.INFO, container, runtimeValue);
        // Only a single metric gets the path; for lists and non-metric types the copied metrics
        // setting is left as it was.
        if (TypeSupport.isMetric(typeInfo.getType()) && !typeInfo.isList()) {
            // Get the configuration for the view with the metrics viewer
            ConfigDataObject viewConfig = view.getConfiguration();
            // Get the metric of the view as a context runtime value
            @SuppressWarnings("unchecked") List<RuntimeValue> metrics = (List<RuntimeValue>) viewConfig.get("metrics");
            assert metrics != null : "Incorrect assumption the metrics object list is null";
            // Only the first metric is changed; an empty list throws and a non-context value fails
            // the cast. extraPath may be null and is passed on as it is.
            ContextRuntimeValue crv = (ContextRuntimeValue) metrics.get(0);
            crv.setPath(extraPath);
        }
        // Update the context of the view
        updateContext(runtimeValue, view);
        return view;
    }
}
