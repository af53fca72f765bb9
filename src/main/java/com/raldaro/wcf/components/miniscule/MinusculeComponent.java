/*
 * A small status view component whose appearance depends on one data point. A configured component
 * reads that data point from its "state" runtime value, while one made by createDefault uses a
 * placeholder data point with the default StateRenderer. getStateColor maps the current value to a
 * state entry's color and decides whether that entry's icon fits a given size. As a side effect it
 * stores the entry's rendered text in localizedName, so getLocalizedName reflects the most recent
 * getStateColor call. Component ids come from a static counter that every Builder increments.
 */
package com.raldaro.wcf.components.miniscule;

import com.raldaro.wcf.components.renderer.state.StateConfig;
import com.raldaro.wcf.components.renderer.state.StateRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.awt.Color;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * The Minuscule component is a very small, status monitor view component.
 */
public class MinusculeComponent extends AtomicViewComponent
{
    private static final Log LOG = LogFactory.getLog(MinusculeComponent.class);
    private static final ComponentInfo INFO = ComponentManager.getViewComponentInfo("wcf.minuscule");
    private static final Window DEFAULT = new SimpleWindow((String) null);
    
    /**
     * Written only by getStateColor: it holds the rendered state text when no icon is drawn and
     * the color evaluated, and it is reset to null when an icon is chosen.
     */
    protected String localizedName;
    protected boolean isDefaultComponent;
    /**
     * Shared by all instances, and each Builder takes the next value, so ids run "0", "1", "2" and
     * so on.
     */
    protected static int idNumber;
    protected StateRenderer defaultRenderer;
    /**
     * Read directly by AjaxMinuscule; when true, the state color is painted even behind an icon.
     */
    protected boolean alwaysFillBackground;
    /**
     * Icon size used to look up each state's image. It stays normal unless createDefault replaces
     * it with the user module's theme size.
     */
    protected IconSize themeSize = IconSize.normal;

    public MinusculeComponent(BaseViewComponent.Builder builder)
    {
        super(builder);
    }

    /**
     * The isDefaultComponent flag routes getStateDataPoint, getLocalizedName and getWindowSize to
     * their placeholder branches, and defaultRenderer must be set for those branches to work.
     */
    public static synchronized MinusculeComponent createDefault(
            @NotNull ComponentContext componentContext,
            @NotNull ViewComponentContainer container)
    {
        MinusculeComponent defaultComponent = new Builder(container).build();
        defaultComponent.isDefaultComponent = true;
        defaultComponent.defaultRenderer = StateRenderer.getDefault();
        defaultComponent.themeSize = IconUtils.getThemeSize(componentContext.getUserModuleName());

        return defaultComponent;
    }

    /**
     * Returns the palette color for minuscules.
     * 
     * @param renderContext the rendering context
     */
    @Override
    @NotNull
    public Color getMinusculeBackgroundColor(@NotNull RenderContext renderContext)
    {
        DataPoint dp = getStateDataPoint(renderContext);
        // A null size always yields drawIcon false here, so this call can also overwrite
        // localizedName with the state's rendered text.
        StateRenderInfo stateRenderInfo = getStateColor(renderContext, dp, null);
    
        return stateRenderInfo.getColor();
    }

    protected DataPoint getStateDataPoint(RenderContext renderContext)
    {
        DataPoint dp;

        if (!isDefaultComponent)
        {
            ConfigDataObject config = getConfiguration();
            // If the property is absent, the assert fails only when assertions are enabled.
            // Otherwise the next line throws a NullPointerException.
            RuntimeValue stateRV = (RuntimeValue) config.get("state");

            assert stateRV != null : "The 'state' property should not be null";

            dp = stateRV.getDataPoint(renderContext);
        } else
        {
            // The placeholder's value is the localized "minusculeViewNotDefined" text, rendered by
            // the default StateRenderer set in createDefault.
            dp = new SimpleDataPoint(
                    Constants.I18N.getString(renderContext.getLocale(), "minusculeViewNotDefined"),
                    defaultRenderer);
        }
        
        return dp;
    }

    /**
     * Does some initial work to determine the rendering of the minuscule. This
     * includes determining what color to render.
     * 
     * @param renderContext the rendering context
     * @return info about rendering the state of the minuscule in the current
     * state
     */
    protected StateRenderInfo getStateColor(RenderContext renderContext, DataPoint dp,
            Size size)
    {
        boolean drawIcon = false;
        DataRenderer renderer = dp.getRenderer(renderContext);
        Color color;
        // A non-state renderer gets the unconfigured color with no icon, and localizedName is left
        // unchanged.
        if (!(renderer instanceof StateRenderer))
        {
            LOG.error("Minuscule Component's State property does not have a State renderer");
            color = ComponentUtils.getUnconfiguredColor(renderContext);
        } else
        {
            StateRenderer isr = (StateRenderer) renderer;
            Object value = dp.getValue(renderContext);
            StateConfig entry = isr.getState(renderContext, value);

            // The current value matched no configured state, so the same unconfigured fallback
            // applies.
            if (entry == null)
            {
                LOG.error("No matching value in StateRenderer for " + dp.getValue(renderContext));
                color = ComponentUtils.getUnconfiguredColor(renderContext);
            } else
            {
                boolean hadColor = false;

                // hadColor stays false when evaluation fails, so the fallback color is used and
                // localizedName is not updated below.
                try
                {
                    color = entry.getColorPropertyValue("color", renderContext);
                    hadColor = true;
                } catch (RuntimeValueException e)
                {
                    LOG.warn("Can't evaluate Color RuntimeValue", e);
                    color = ComponentUtils.getUnconfiguredColor(renderContext);
                }

                // Don't render icon if size is too small
                IconUtils.ImageDetails entryImageDetails = entry.getEffectiveImageDetails(renderContext, themeSize);
                // An icon is drawn only when a size was given, the entry has an image at
                // themeSize, and the image fits in both dimensions. For example, a 32x32 image in
                // a 24x40 size fails on width.
                if (size == null || entryImageDetails == null ||
                        entryImageDetails.getWidth() > size.getWidth().getValue()
                        || entryImageDetails.getHeight() > size.getHeight().getValue())
                {
                    drawIcon = false;
                    if (hadColor)
                        this.localizedName = isr.getRenderedText(renderContext, value);
                } else
                {
                    this.localizedName = null;
                    drawIcon = true;
                }
            }
        }

        return new StateRenderInfo(color, drawIcon);
    }

    /**
     * A default component always returns the placeholder text. Otherwise the result is whatever
     * the last getStateColor call stored, which is null before any call or after an icon was
     * chosen.
     */
    public String getLocalizedName(Locale locale)
    {
        if (this.isDefaultComponent)
        {
            return Constants.I18N.getString(locale, "minusculeViewNotDefined");
        }

        return this.localizedName;
    }

    public void setAlwaysFillBackground(boolean fill)
    {
        this.alwaysFillBackground = fill;
    }

    public boolean getAlwaysFillBackground()
    {
        return this.alwaysFillBackground;
    }

    @Override
    @NotNull
    public Size getWindowSize()
    {
        if (this.isDefaultComponent)
        {
            return this.defaultRenderer.getSize(this.themeSize);
        }

        return super.getWindowSize();
    }

    @Override
    public boolean canScaleToSize(Size size)
    {
        // Any size is accepted, because getStateColor and the renderer fall back to color alone
        // when the icon does not fit.
        return true;
    }

    public static class Builder extends BaseViewComponent.Builder
    {
        protected Builder(@NotNull ViewComponentContainer container)
        {
            super(container, DEFAULT);

            this.id = String.valueOf(idNumber++);
            this.info = INFO;
        }

        @Override
        public MinusculeComponent build()
        {
            return new MinusculeComponent(this);
        }
    }
}
