/*
 * Renders a number as a percentage of a maximum, drawn as a bar with text. The maximum starts at
 * 100 when tree config is read and is replaced by the unit's upper bound when one is set. Each
 * render path copies that maximum into both relative maxima of a fresh config before calling the
 * base renderer. getNumericValue rescales the raw value to a percent, so calcPercent passes it
 * through unchanged. The unit text falls back to "%" when no unit object exists.
 */
package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.NumberRendererConfig;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.renderer.UnitRenderer;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Number renderer for percentage
 */
public class NumberPercentRenderer extends BaseNumberBarRenderer {

    /**
     * Raw value that counts as 100 percent; set to 100 by setPropertiesFromTreeConfigRoot and
     * overridden by setUnit, so whichever of the two runs last wins.
     */
    protected double maxValue;

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject configRoot) {
        super.setPropertiesFromTreeConfigRoot(componentContext, configRoot);

        // whether to show the remainder bar
        remainderBarVisible = configRoot.getBoolean("remainder-bar-visible");

        // set max value
        this.maxValue = 100;
    }

    /**
     * Only a non-null unit whose "upperBound" data object has a non-null numeric "value" changes
     * maxValue; otherwise the previous maximum is kept.
     */
    @Override
    public void setUnit(DataObject unit) {
        super.setUnit(unit);

        if (unit != null) {
            // Both unit properties are read for the default specific time range provided by
            // LastNTimeRange.
            SpecificTimeRange timeRange = LastNTimeRange.getSpecificDefault();
            DataObject upperBound = (DataObject) unit.get("upperBound", timeRange);
            if (upperBound != null) {
                Number bound = (Number) upperBound.get("value", timeRange);
                if (bound != null) {
                    maxValue = bound.doubleValue();
                }
            }
        }
    }

    @Override
    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value,
                                         @Nullable RenderConfig renderConfig) {
        // Wraps the given config and sets both relative maxima to maxValue, so the base text
        // rendering scales against the same bound as the bar.
        NumberRendererConfig nrc = new NumberRendererConfig(renderConfig);
        nrc.relativeMaxValue(maxValue);
        nrc.relativeMaxTotal(maxValue);
        return super.getRenderedTextImpl(componentContext, value, nrc);
    }

    @Override
    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable appendable, @Nullable Object value,
            @Nullable RenderConfig renderConfig) throws IOException {
        // Same wrapping as the text path, so HTML output uses maxValue as both the value and total
        // maximum.
        renderConfig = new RenderConfigImpl(renderConfig);
        renderConfig.relativeMaxValue(maxValue);
        renderConfig.relativeMaxTotal(maxValue);
        super.renderHTMLImpl(renderContext, appendable, value, renderConfig);
    }

    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfRenderContext, @Nullable Object value,
                                 @Nullable RenderConfig renderConfig) throws IOException {
        // Same wrapping for PDF output, so all three render paths share one maximum.
        renderConfig = new RenderConfigImpl(renderConfig);
        renderConfig.relativeMaxValue(maxValue);
        renderConfig.relativeMaxTotal(maxValue);
        super.renderPDFImpl(pdfRenderContext, value, renderConfig);
    }

    /**
     * Returns true; with no unit object, getUnitText still has "%" to show.
     */
    protected boolean showSupportsNullUnit() {
        return true;
    }

    @Override
    @NotNull
    protected String getUnitText(@NotNull ComponentContext componentContext, NumberRendererConfig renderConfig, boolean scaled) {

        // get whether to show the unit name
        if (shouldShowUnit(renderConfig, scaled, unitRenderer.getRenderUnit())) {
            // unit name should be shown, so figure out which unit to show
            DataObject unitObject = unitRenderer.getUnit();
            if (unitObject != null) {
                // unit specified, so get localized unit name
                Locale locale = componentContext.getLocale();
                // A set unit supplies its localized short name in place of the percent sign.
                return UnitRenderer.getLocalizedUnitName(locale, unitObject, "shortName");
            } else {
                // render percentage
                return "%";
            }
        }
        // Empty when shouldShowUnit decides no unit text is wanted.
        return "";
    }

    @Override
    protected Number getNumericValue(@NotNull ComponentContext componentContext, NumberRendererConfig renderConfig, Object value, double myMaxValue) {
        Number numericValue = getNumericValue(componentContext, renderConfig, value);
        if (numericValue == null) {
            return null;
        }
        // Rescales to percent of myMaxValue: with a maximum of 200, a value of 50 becomes 50 *
        // (100 / 200) = 25.
        return numericValue.doubleValue() * (100. / myMaxValue);
    }

    @Override
    protected double calcRelativeMaxValue(@NotNull ComponentContext renderContext, NumberRendererConfig renderConfig) {
        // Uses the stored maximum rather than deriving one from the data.
        return maxValue;
    }

    @Override
    public boolean needsMaxValue() {
        // False because the maximum comes from config or the unit, not from the caller.
        return false;
    }

    @Override
    protected double calcPercent(double numericValue, double myMaxValue) {
        // numeric value is in percentage already
        return numericValue;
    }

    /**
     * Width is measured from the text for 100, the largest percent, whatever the raw maximum is.
     */
    @Override
    protected String getMaxTextWidthString(double myMaxValue, String units, int numDecPlaces) {
        // always show max value as 100 percent
        return super.getMaxTextWidthString(100, units, numDecPlaces);
    }

}
