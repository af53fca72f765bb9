package com.raldaro.wcf.components.renderer.basic;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.TextDisplayOptions;
import com.raldaro.wcf.core.module.renderer.TextPosition;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.renderers.BaseRenderer;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.io.IOException;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default Null renderer, it renders the configured icon and/or the name or
 * state text, depending on the {@link TextDisplayOptions} and {@link TextPosition}.
 */
public class NullImageRenderer extends BaseRenderer implements NullRenderer
{
    
    private static final Log LOG = LogFactory.getLog(NullImageRenderer.class);
    
    private String state; // to display as text
    private String icon; // the uri of the icon to display if any
    private int width; 
    private int height;
    
    // if non-null the the value to display for the icon alt text and for above or below text
    private RuntimeValue nameRV;
    private TextDisplayOptions showText;
    private TextPosition layout;
    
    /**
     * Reads the renderer properties from the configuration.
     * 
     */
    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
    {      
        // A missing state is not rejected here. The HTML and text render paths throw when it is
        // null.
        state = rootConfig.getString( "state" );
        if ( rootConfig.isSet( "icon" ) ) 
        {
            try
            {
                // The icon is resolved once at configuration time. If evaluation fails, icon stays
                // null and rendering falls back to text only.
                this.icon = PropertyAccessor.getString( componentContext, rootConfig, "icon" );
            }
            catch (RuntimeValueException ignore )
            {
                // ignored, the icon stays unset
            }
        }
        this.showText = rootConfig.getEnumValue("show-text", 
            TextDisplayOptions.class);
        this.layout = rootConfig.getEnumValue("layout",
            TextPosition.class);
        // A value of 0 means unset. HTML then omits the attribute, and PDF substitutes the image's
        // own size.
        if ( rootConfig.isSet( "width" ) )
            this.width = rootConfig.getInt( "width" );
        if ( rootConfig.isSet( "height" ) )
            this.height = rootConfig.getInt( "height" );
        if ( rootConfig.isSet( "name" ) )
            this.nameRV = (RuntimeValue) rootConfig.get( "name" );
    }

    /**
     * Gets the render tooltip rule given the renderer configuration and the
     * {@link #showText}. If the configuration sets a rule, that rule is used.
     * Otherwise {@link com.raldaro.wcf.core.component.RenderConfig.RenderTooltipRule#all}
     * is returned if the text should be shown as a tool tip, and
     * {@link com.raldaro.wcf.core.component.RenderConfig.RenderTooltipRule#notooltip} if not.
     * @param renderConfig The render configuration, may be <code>null</code>.
     * @return One of {@link com.raldaro.wcf.core.component.RenderConfig.RenderTooltipRule#notooltip}, 
     *  {@link com.raldaro.wcf.core.component.RenderConfig.RenderTooltipRule#onlytooltip} 
     *  or {@link com.raldaro.wcf.core.component.RenderConfig.RenderTooltipRule#all}.
     */
    @Nullable 
    private RenderConfig.RenderTooltipRule getRenderTooltipRule(@Nullable RenderConfig renderConfig)
    {
        // A rule from the render config wins. Otherwise asTooltip maps to all, and everything else
        // maps to notooltip.
        if (null != renderConfig && null != renderConfig.getRenderTooltipRule())
        {
            return renderConfig.getRenderTooltipRule();
        }
        else 
        {
            if (showText == TextDisplayOptions.asTooltip)
            {
                return RenderConfig.RenderTooltipRule.all;
            }
            else 
            {
                return RenderConfig.RenderTooltipRule.notooltip;
            }
        }
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * This renderer only renders the icon if it exists and the tool tip/text
     * if this is required by the {@link #showText} and {@link #nameRV}. If
     * the icon is not set then it will be rendered as the text.
     */
    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
    {
        if ( this.state == null )
        {
            throw(new IllegalArgumentException( "state must not be null" ));
        }
        DataPoint nameDP = null;
        if ( nameRV != null )
        {
            nameDP = nameRV.getDataPoint(renderContext);
            // A failed name evaluation is logged and treated as no name, so the state text is
            // shown instead.
            if ( nameDP.getException() != null )
            {
                LOG.warn("Failed to determine value of name property", nameDP.getException());
                nameDP = null;
            }
        }
        RenderConfig.RenderTooltipRule tooltipRule = getRenderTooltipRule(renderConfig);
        // Render the image unless only the tool tip is wanted or there is no icon
        if (tooltipRule != RenderConfig.RenderTooltipRule.onlytooltip && null != this.icon) 
        {
            // Render text before
            if (this.showText == TextDisplayOptions.always && this.layout == TextPosition.textThenIcon)
            {
                renderName(nameDP, renderContext, out, renderConfig);
            }
            // Render the icon
            out.append("<img src=\"").append(
                CustomURLHandler.checkAndProcessIfNeeded( renderContext, icon )).append(
                    "\" class=\"image-rendering\" border=\"0\"");
            // Only positive sizes are written.
            if ( this.width > 0 )
            {
                out.append(" width='").append( String.valueOf( this.width )).append( '\'' );
            }
            if ( this.height > 0 )
            {
                out.append(" height='").append( String.valueOf( this.height )).append( '\'' );
            }
            // The name is built in a buffer and then HTML-escaped before being JavaScript-escaped.
            // It ends up inside a single-quoted script string inside a double-quoted attribute, so
            // both escapes are needed in this order.
            if (tooltipRule == RenderConfig.RenderTooltipRule.all)
            {
                out.append(" onmouseover=\"Tooltip.setupFromText(this, '");
                StringBuilder sb = new StringBuilder(64);
                renderName(nameDP, renderContext, sb, renderConfig);
                final String csq = StringEscapeUtils.escapeHtml(sb.toString());
                out.append(StringEscapeUtils.escapeJavaScript(csq));
                out.append("')\" ");
            }
            out.append( "/>" );
            // Render text after
            if (this.showText == TextDisplayOptions.always && this.layout == TextPosition.iconThenText)
            {
                renderName(nameDP, renderContext, out, renderConfig);
            }
        }
        else
        {
            // We have no icon so render the name if set otherwise render the 
            // state
            renderName(nameDP, renderContext, out, renderConfig);
        }
    }
    
    /**
     * Renders the name, or the state if there is no name.
     * @param nameDP The name or <code>null</code> if not need.
     * @param renderContext The render context.
     * @param out The out to append the content to.
     * @param renderConfig The render configuration.
     * @throws IOException if an error occurs whilst writing to <code>out</code>.
     */
    private void renderName(DataPoint nameDP, RenderContext renderContext,
        Appendable out, RenderConfig renderConfig) throws IOException
    {
        if ( nameDP != null && ! nameDP.isNull())
        {
            nameDP.renderHTML( renderContext, out, renderConfig );
        }
        else
        {
            out.append( StringEscapeUtils.escapeHtml( state ));
        }        
    }

  /**
   * {@inheritDoc}
   */
  @NotNull protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
  {
    String stateString;
    if ( this.state == null )
    {
        throw(new IllegalArgumentException( "state must not be null" ));
    }
    // never yields an empty string, whatever the name or state.
    if (this.showText == TextDisplayOptions.never)
    {
      stateString = "";
    }
    else
    {
      String nameString = null;
      if ( nameRV != null )
      {
          DataPoint name = nameRV.getDataPoint(componentContext);
          if ( name.getException() != null )
          {
              LOG.warn("Failed to determine value of name property", name.getException());
          }
          else
          {
            nameString = name.getRenderedText(componentContext);
          }
      }

      // A null name, whether from no name property or a failed evaluation, falls back to the
      // state.
      if ( nameString != null )
      {
          stateString = nameString;
      }
      else
      {
          stateString = state;
      }
    }
    return stateString;
  }
    
    /**
     * {@inheritDoc}
     * <p>
     * This renderer only renders the icon if it exists and the tool tip/text
     * if this is required by the {@link #showText} and {@link #nameRV}. If
     * the icon is not set then it will be rendered as the text.
     */
    @Override
    protected void renderPDFImpl( @NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig ) throws IOException
    {
        DataPoint nameDP = null;
        if ( nameRV != null )
        {
            nameDP = nameRV.getDataPoint(pdfContext);
            if ( nameDP.getException() != null )
            {
                LOG.warn("Failed to determine value of name property", nameDP.getException());
                nameDP = null;
            }
            // A null data point counts as no name, just like a failed one.
            if (nameDP != null && nameDP.isNull())
            {
              nameDP = null;
            }
        }

        RenderConfig.RenderTooltipRule tooltipRule = getRenderTooltipRule(renderConfig);
        // Render text before the image, or instead of it
        if (tooltipRule == RenderConfig.RenderTooltipRule.onlytooltip || (this.showText == TextDisplayOptions.always && this.layout == TextPosition.textThenIcon) || null == this.icon)
        {
            renderPDFText(pdfContext, renderConfig, nameDP);
        }
        if (tooltipRule != RenderConfig.RenderTooltipRule.onlytooltip && null != this.icon)
        {
            final ImageIcon img = pdfContext.loadImage( icon );
            if ( img != null )
            {
                // The image's own size is stored in the fields. It stays in effect for later
                // renders of this instance, including HTML.
                if ( this.width == 0 )
                {
                    this.width = img.getIconWidth();
                }
                if ( this.height == 0 )
                {
                    this.height = img.getIconHeight();
                }
                try
                {
                    pdfContext.renderEmbedImage(img.getImage(), new JCUnit.Dimension(JCUnit.POINTS, width, height));
                }
                catch (EndOfFrameException eofe)
                {
                    // Running out of frame space is logged, and a localized error message takes
                    // the image's place.
                    LOG.warn("Error rendering: " + id, eofe);
                    final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
                    pdfContext.renderError(msg);
                }
            }
        }
        // Render text after
        if (tooltipRule != RenderConfig.RenderTooltipRule.onlytooltip && null != this.icon && this.showText == TextDisplayOptions.always && this.layout == TextPosition.iconThenText) 
        {
            renderPDFText(pdfContext, renderConfig, nameDP);
        }
    }

    /**
     * Renders the name, or the state if there is no name, to the PDF.
     * @param pdfContext The PDF render context.
     * @param renderConfig The render configuration.
     * @param nameDP The name or <code>null</code> if not need.
     * @throws IOException if an error occurs whilst rendering.
     */
    private void renderPDFText(RenderPDFContext pdfContext, RenderConfig renderConfig, DataPoint nameDP) throws IOException
    {
        if ( nameDP != null && ! nameDP.isNull())
        {
            nameDP.renderPDF( pdfContext, renderConfig );
        }
        else
        {
            try
            {
                pdfContext.renderText(this.state);
            }
            catch (EndOfFrameException eofe)
            {
                LOG.warn("Error rendering: " + id, eofe);
                final String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
                pdfContext.renderError(msg);
            }
        }
    }
}
