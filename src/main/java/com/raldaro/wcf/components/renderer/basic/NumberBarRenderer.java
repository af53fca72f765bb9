/*
 * Number bar renderer that reads from configuration where its maximum comes from and whether the
 * remainder bar shows. For each render it then picks the maximum from the render config totals or
 * values, or from a configured property.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.NumberRendererConfig;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Renderer for number bars.
 */
public class NumberBarRenderer extends BaseNumberBarRenderer {

    private static final Log LOG = LogFactory.getLog(NumberBarRenderer.class);

    protected String maxValueSource;

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
    {
            // The superclass reads its properties first, and only then are this renderer's two
            // extra settings read.
            super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
            this.maxValueSource = rootConfig.getEnumValue("max-value-source");
            this.remainderBarVisible = rootConfig.getBoolean("remainder-bar-visible");
    }

    /**
     * Calculates the maximum value according to the max-value-source property.
     *
     * @param componentContext
     * @param renderConfig
     */
    @Override
    protected double calcRelativeMaxValue(@NotNull ComponentContext componentContext, NumberRendererConfig renderConfig) {
        // Double.MAX_VALUE stays the result when the source is unset or not recognised, or when
        // max-value is absent or fails to evaluate.
        double maxValue = Double.MAX_VALUE;
        if("automatic".equals(maxValueSource)) {
            // In automatic mode, stacked or clustered bars use the largest total when the render
            // config has one set, otherwise the largest single value.
            if(stackOrCluster) {
                if(renderConfig.isRelativeMaxTotalSet()) {
                    maxValue = renderConfig.getRelativeMaxTotal();
                } else {
                    maxValue = renderConfig.getRelativeMaxValue();
                }
            } else {
                maxValue = renderConfig.getRelativeMaxValue();
            }
        } else if("largest-value".equals(maxValueSource)) {
            maxValue = renderConfig.getRelativeMaxValue();
        } else if("largest-total".equals(maxValueSource)) {
            maxValue = renderConfig.getRelativeMaxTotal();
        } else if("value".equals(maxValueSource)) {
            if(config != null && config.isSet("max-value" )) {
                try {
                    // An evaluation failure is logged and leaves the Double.MAX_VALUE default in
                    // place.
                    maxValue = PropertyAccessor.getDouble( componentContext, config, "max-value");
                } catch (RuntimeValueException rve) {
                            LOG.warn( "Exception evaluating property max-value", rve );
                }
            } else {
                LOG.warn("Property max-value not set when max-value-source is 'value'");
            }
        }
        return maxValue;
    }
}
