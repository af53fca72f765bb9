/*
 * Static helpers for number rendering: totalling and finding the largest numbers in lists,
 * building a value or unit label, and choosing renderers that know about units.
 * getRenderedValueLabel calls ensureNumberUnitRenderer when a unit is given, so a unit-aware
 * renderer formats the label with scaling options. getMetricNumberRenderer asks RendererManager
 * for a number renderer keyed on either an explicit unit or the unit of the data object's
 * containing property.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.module.renderer.NumberRendererConfig;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.RendersUnits;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.renderers.BaseNumberRenderer;
import com.raldaro.wcf.core.renderers.NumberUnitRenderer;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.util.UnitAutoScalingMode;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RendererUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private RendererUtils() {

    }

    /**
     * Sums values after unwrapping DataPoints through the context and skips non-numbers: [2, "x",
     * DataPoint of 3] gives 5.0, and an empty list gives 0.0.
     */
    public static double totalNumericList(@NotNull List<?> numericList, @NotNull ComponentContext componentContext) {
        double total = 0.0;
        for (Object listValue : numericList) {
            if (listValue instanceof DataPoint) {
                listValue = ((DataPoint) listValue).getValue(componentContext);
            }
            if (listValue instanceof Number) {
                total += ((Number) listValue).doubleValue();
            }
        }
        return total;
    }

    /**
     * DataPoints are not unwrapped here; with no Number in the list the result stays at
     * -Double.MAX_VALUE, and [3, 7.5] gives 7.5.
     */
    public static double getBiggestNumericValueFromList(@NotNull List<?> numericList) {
        // init to lowest possible number
        double biggest = -Double.MAX_VALUE;
        for (Object listValue : numericList) {
            if (listValue instanceof Number) {
                biggest = Math.max(biggest, ((Number) listValue).doubleValue());
            }
        }
        return biggest;
    }

    @NotNull
    public static String getRenderedValueLabel(@NotNull ComponentContext componentContext, @NotNull Number value,
            @Nullable DataRenderer renderer, boolean renderValue, @Nullable DataObject unit,
            boolean renderUnit, boolean forceScaling, Double scalingMax, boolean sigDigitsMax) {
        UnitAutoScalingMode autoScalingMode = null;
        // A unit makes the renderer unit-aware and can turn on locale-based scaling from the
        // unit's type.
        if (unit != null) {

            // detect if we want scaling
            autoScalingMode = UnitRenderer.getAutoScaleTypeFromUnitGroup(unit.getType(), null);

            // ensure we have a RendersUnits renderer
            renderer = ensureNumberUnitRenderer(renderer, null, unit, null, null);
        }

        if (renderer instanceof RendersUnits) {
            // renderer supports units, so use it to render the value
            NumberRendererConfig rc = new NumberRendererConfig();
            rc.renderUnit(renderUnit);
            // Scaling is forced when the caller asks for it or the unit group's auto-scaling mode
            // is locale.
            if (forceScaling || autoScalingMode == UnitAutoScalingMode.locale) {
                // force the unit scaling
                rc.forceScaling(true);
            }
            // A scaling maximum sets both relative maxima so the unit scale is chosen from that
            // maximum, and sigDigitsMax decides whether significant digits also follow it.
            if (scalingMax != null) {
                rc.relativeMaxValue(scalingMax);
                rc.relativeMaxTotal(scalingMax);
                rc.setScalingFromMax(true);
                rc.setSigDigitsUsingMax(sigDigitsMax);
            }

            // The value is rendered first even when renderValue is false; then only the unit
            // renderer's text replaces it.
            String valueLabel = renderer.getRenderedText(componentContext, value, rc);
            if (!renderValue) {
                // only render the unit
                valueLabel = ((RendersUnits) renderer).getUnitRenderer().getRenderedText(componentContext, false, null);
            }
            return valueLabel;
        }

        // figure out what to render
        if (renderValue) {
            // Renderers without units ignore the unit, scaling and renderUnit options.
            if (renderer != null) {
                // simply render the value with the renderer
                return renderer.getRenderedText(componentContext, value);
            }

            // No renderer at all falls back to the number's own string form.
            return String.valueOf(value);
        }
        // render nothing
        return "";
    }

    /**
     * Passes the given renderer's id, or null when none, as the preferred renderer for the lookup.
     */
    @NotNull
    public static DataRenderer getMetricNumberRenderer(@Nullable DataRenderer dr, @Nullable DataObject dataObject,
            @Nullable DataObject unit, @NotNull ComponentContext componentContext) {
        Property containment = null;
        if (dataObject != null) {
            containment = dataObject.getContainmentProperty();
        }
        DataObject metricUnit = null;
        if (containment != null) {
            metricUnit = containment.getUnit();
        }
        // An explicit unit that differs from the metric's own unit is looked up without the
        // containment property; a null or equal unit uses the property and its unit.
        if (unit != null && !unit.equals(metricUnit)) {
            return RendererManager.getRenderer(componentContext, (dr == null ? null : dr.getId()), null, unit,
                    TypeRegistry.WCF_NUMBER);
        } else {
            return RendererManager.getRenderer(componentContext, (dr == null ? null : dr.getId()), containment,
                    metricUnit, TypeRegistry.WCF_NUMBER);
        }
    }

    @NotNull
    public static DataRenderer ensureNumberUnitRenderer(@Nullable DataRenderer renderer,
            @Nullable Property valProperty, @NotNull DataObject valUnit, @Nullable Boolean usePrecision,
            @Nullable Integer sigDigits) {
        // An existing RendersUnits renderer is returned unchanged; any other renderer is wrapped,
        // passed in only if it is a BaseNumberRenderer and otherwise replaced by null.
        if (!(renderer instanceof RendersUnits)) {
            BaseNumberRenderer nr = null;
            if (renderer instanceof BaseNumberRenderer) {
                nr = (BaseNumberRenderer) renderer;
            }
            return NumberUnitRenderer.getInstance(nr, valProperty, valUnit, usePrecision, sigDigits);
        }
        return renderer;
    }
}
