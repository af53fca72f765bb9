package com.raldaro.wcf.core.module.sizing;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.config.wcfdo.ExternalDefaultProperty;
import com.raldaro.wcf.core.module.summary.HasHtmlLocalizedSummary;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Component sizing encapsulation.
 */
public class ComponentSizing implements ExternalDefaultProperty, HasHtmlLocalizedSummary, IUnmarshallable, IMarshallable
{
    /**
     * Width options always pair with horizontal alignment, and height options with vertical
     * alignment. Both fields stay null when an instance is created through the no-argument
     * constructor and is not yet unmarshalled.
     */
    private SizingOptions widthOptions;
    private SizingOptions heightOptions;

    /**
     * Create a ComponentSizing.
     *
     * @param fallback            The fallback sizing.
     * @param widthBehaviour      The SizeBehaviour to use for the width of the component.
     * @param heightBehaviour     The SizeBehaviour to use for the height of the component.
     * @param horizontalAlignment The Alignment to use for the horizontal alignment of the component.
     * @param verticalAlignment   The Alignment to use for the vertical alignment of the component.
     * @param preferredWidth      The initial, preferred width to use when the component is attached to a layout.
     * @param preferredHeight     The initial, preferred height to use when the component is attached to a layout.
     * @param minimumWidth        The minimum width that the component width may be set to (if set to stretch).
     * @param minimumHeight       The minimum height that the component height may be set to (if set to stretch).
     * @param maximumWidth        The maximum width that the component width may be set to (if set to stretch).
     * @param maximumHeight       The maximum height that the component height may be set to (if set to stretch).
     */
    public ComponentSizing(@NotNull final ComponentSizing fallback,
                           @Nullable final SizeBehaviour widthBehaviour,
                           @Nullable final SizeBehaviour heightBehaviour,
                           @Nullable final Alignment horizontalAlignment,
                           @Nullable final Alignment verticalAlignment,
                           @Nullable final Integer preferredWidth,
                           @Nullable final Integer preferredHeight,
                           @Nullable final Integer minimumWidth,
                           @Nullable final Integer minimumHeight,
                           @Nullable final Integer maximumWidth,
                           @Nullable final Integer maximumHeight)
    {
        // Each axis is built from the fallback's options for the same axis, so fallback must not
        // be null. Any of the other arguments may be null.
        widthOptions = new SizingOptions(fallback.widthOptions, widthBehaviour,
                                         horizontalAlignment, preferredWidth,
                                         minimumWidth, maximumWidth);

        heightOptions = new SizingOptions(fallback.heightOptions, heightBehaviour,
                                          verticalAlignment, preferredHeight,
                                          minimumHeight, maximumHeight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefault(final Object value)
    {
        // value must be a ComponentSizing. Only each axis's fallback is replaced, and the option
        // objects themselves stay the same instances.
        final ComponentSizing fallback = (ComponentSizing)value;
        widthOptions.setFallback(fallback.widthOptions);
        heightOptions.setFallback(fallback.heightOptions);
    }

    /**
     * Get the width behaviour for the component.
     *
     * @return The width behaviour for the component.
     */
    @NotNull
    public SizeBehaviour getWidthBehaviour()
    {
        return widthOptions.getBehaviour();
    }

    /**
     * Get the height behaviour for the component.
     *
     * @return The height behaviour for the component.
     */
    @NotNull
    public SizeBehaviour getHeightBehaviour()
    {
        return heightOptions.getBehaviour();
    }

    /**
     * Get the horizontal alignment to use for the component.
     *
     * @return The horizontal alignment to use for the component.
     */
    @NotNull
    public Alignment getHorizontalAlignment()
    {
        return widthOptions.getAlignment();
    }

    /**
     * Get the vertical alignment to use for the component.
     *
     * @return The vertical alignment to use for the component.
     */
    @NotNull
    public Alignment getVerticalAlignment()
    {
        return heightOptions.getAlignment();
    }

    /**
     * Get the preferred width of the component.
     *
     * @return the preferred width of the component.
     */
    @NotNull
    public Integer getPreferredWidth()
    {
        return widthOptions.getPreferred();
    }

    /**
     * Get the preferred height of the component.
     *
     * @return The preferred height of the component.
     */
    @NotNull
    public Integer getPreferredHeight()
    {
        return heightOptions.getPreferred();
    }

    /**
     * Get the minimum width of the component.
     *
     * @return The minimum width of the component.
     */
    @NotNull
    public Integer getMinimumWidth()
    {
        return widthOptions.getMinimum();
    }

    /**
     * Get the minimum height of the component.
     *
     * @return The minimum height of the component.
     */
    @NotNull
    public Integer getMinimumHeight()
    {
        return heightOptions.getMinimum();
    }

    /**
     * Get the maximum width of the component.  If the component hasn't been configured with a maximum width, this
     * method returns null.
     *
     * @return The maximum width of the component, or null, if it hasn't been configured.
     */
    @Nullable
    public Integer getMaximumWidth()
    {
        return widthOptions.getMaximum();
    }

    /**
     * Get the maximum height of the component.  If the component hasn't been configured with a maximum height, this
     * method returns null.
     *
     * @return The maximum height of the component, or null, if it hasn't been configured.
     */
    @Nullable
    public Integer getMaximumHeight()
    {
        return heightOptions.getMaximum();
    }

    /**
     * Get the width sizing options.
     *
     * @return The width sizing options.
     */
    @NotNull
    public SizingOptions getWidthOptions()
    {
        // Returns the live options object, so changes through it affect this sizing.
        return widthOptions;
    }

    /**
     * Get the height sizing options
     *
     * @return The height sizing options.
     */
    @NotNull
    public SizingOptions getHeightOptions()
    {
        return heightOptions;
    }

    /**
     * Get the appropriate Scrollbars policy, based on the sizing behaviour for the component.
     *
     * @return The appropriate Scrollbars policy, based on the sizing behaviour for the component.
     */
    @NotNull
    public Scrollbars getScrollbarsPolicy()
    {
        // Stretching on an axis removes the need to scroll along the other one. Both stretchable
        // gives hidden, width only gives vertical, height only gives horizontal, and neither gives
        // auto.
        final boolean hStretchable = widthOptions.getBehaviour() == SizeBehaviour.stretchable;
        final boolean vStretchable = heightOptions.getBehaviour() == SizeBehaviour.stretchable;

        return hStretchable ? (vStretchable ? Scrollbars.hidden : Scrollbars.vertical) :
                (vStretchable ? Scrollbars.horizontal : Scrollbars.auto);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getShortSummary(@NotNull final Locale locale)
    {
        // Produces "[ width, height ]", with width always first.
        return "[ " + widthOptions.getShortSummary(locale) + ", " + heightOptions.getShortSummary(locale) + " ]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public String getLongSummary(@NotNull final Locale locale)
    {
        return "[ " + widthOptions.getLongSummary(locale) + ", " + heightOptions.getLongSummary(locale) + " ]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderShortHtmlSummary(@NotNull final Appendable out,
                                       @NotNull final Locale locale) throws IOException
    {
        // The plain-text summary is HTML-escaped because it is written into HTML output.
        out.append(StringEscapeUtils.escapeHtml(getShortSummary(locale)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderLongHtmlSummary(@NotNull final Appendable out,
                                      @NotNull final Module currentModule,
                                      @NotNull final String actionPath,
                                      @NotNull final ComponentContext componentContext) throws IOException
    {
        final Locale locale = componentContext.getLocale();
        // The labels come from getHtmlString and are appended as is. The axis summaries write
        // their own HTML inside the open list item, so the order of appends defines the markup.
        out.append("<ul><li>").append(Constants.I18N.getHtmlString(locale, "width"));

        widthOptions.renderLongHtmlSummary(out, currentModule, actionPath, componentContext);
        
        out.append("</li><li>").append(Constants.I18N.getHtmlString(locale, "height"));

        heightOptions.renderLongHtmlSummary(out, currentModule, actionPath, componentContext);
        
        out.append("</li></ul>");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder(80);
        sb.append("ComponentSizing").append("{widthOptions=").append(widthOptions)
            .append(", heightOptions=").append(heightOptions)
            .append('}');
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final ComponentSizing that = (ComponentSizing)o;

        // Only the two option objects take part, which matches hashCode.
        return heightOptions.equals(that.heightOptions) && widthOptions.equals(that.widthOptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // For example, a width hash of 2 and a height hash of 5 give 31 * 2 + 5 = 67.
        int result = widthOptions.hashCode();
        result = 31 * result + heightOptions.hashCode();
        return result;
    }

    /* JiBX Code */

    public ComponentSizing()
    {
    }

    /**
     * Reuses the given instance when there is one. Otherwise it creates one whose options stay
     * null until unmarshalling fills them.
     */
    public static ComponentSizing JiBX_configTypes_newinstance_1_0(ComponentSizing a_instance,
                                                                   UnmarshallingContext ctx) throws JiBXException
    {
        if (a_instance == null)
        {
        a_instance = new ComponentSizing();
        }

        return a_instance;
    }


    /**
     * Expects a width element followed by a height element, in that order. Each holds its axis
     * options as attributes, and existing options are passed in for reuse. The instance is tracked
     * while parsing and popped at the end.
     */
    public static ComponentSizing JiBX_configTypes_unmarshal_1_0(ComponentSizing a_instance, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushTrackedObject(a_instance);
        ctx.parseToStartTag(null, "width");
        
        // Attributes are read while the parser sits on the width start tag, so this must happen
        // before parsePastStartTag.
        a_instance.widthOptions = SizingOptions.JiBX_configTypes_unmarshalAttr_1_0(SizingOptions.JiBX_configTypes_newinstance_1_0(a_instance.widthOptions, ctx), ctx);
            
        ctx.parsePastStartTag(null, "width");
        ctx.parsePastCurrentEndTag(null, "width");
        ctx.parseToStartTag(null, "height");
        
        // Same as for width: the attributes are read before moving past the height start tag.
        a_instance.heightOptions = SizingOptions.JiBX_configTypes_unmarshalAttr_1_0(SizingOptions.JiBX_configTypes_newinstance_1_0(a_instance.heightOptions, ctx), ctx);
            
        ctx.parsePastStartTag(null, "height");
        ctx.parsePastCurrentEndTag(null, "height");
        ctx.popObject();
        return a_instance;
    }


    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.sizing.ComponentSizing";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        // The name looked up here must equal the one returned by JiBX_getName.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.sizing.ComponentSizing").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.module.sizing.ComponentSizing";
    }


    /**
     * Writes width then height as empty elements that carry only attributes, in the same order
     * unmarshalling expects.
     */
    public static void JiBX_module_marshal_1_0(ComponentSizing a_object, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(a_object);
        MarshallingContext widthTag = ctx.startTagAttributes(0, "width");
        SizingOptions.JiBX_module_marshalAttr_1_0(a_object.widthOptions, ctx);
        widthTag.closeStartEmpty();

        MarshallingContext heightTag = ctx.startTagAttributes(0, "height");
        SizingOptions.JiBX_module_marshalAttr_1_0(a_object.heightOptions, ctx);
        heightTag.closeStartEmpty();

        ctx.popObject();
    }
    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException
    {
        ctx.getMarshaller("com.raldaro.wcf.core.module.sizing.ComponentSizing").marshal(this, ctx);
    }

    /**
     * Binding factories, separated by pipes, with a pipe at each end.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";
}
