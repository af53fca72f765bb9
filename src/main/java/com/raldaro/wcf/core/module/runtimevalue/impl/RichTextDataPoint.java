package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.types.RichText;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * RichTextDataPoint is a {@link DataPoint} that handles string data that is rich text as defined by {@link RichText}.
 * The value is written to HTML output without escaping; values containing "javascript:" are replaced by an error message.
 */
public class RichTextDataPoint extends StringDataPoint {

    public RichTextDataPoint( @Nullable final String value, @Nullable final List<DataPoint> params ) {
        super( value, params );
    }

    /**
     * Creates a new RichTextDataPoint with the given glob of text.
     *
     * @param value    The value to represent as rich text.
     * @param renderer The {@link DataRenderer} to use to render the given data value.
     * @param params   The parameters to resolve as data points.
     */
    RichTextDataPoint( @Nullable final String value, @Nullable final DataRenderer renderer, final List<DataPoint> params ) {
        super( value, params, renderer );
    }

    RichTextDataPoint( @Nullable final String value, @Nullable final DataRenderer renderer, @Nullable final RuntimeValueException exception ) {
        super( value, renderer, exception );
    }

    /**
     * Same behavior as parent, except we don't HTML escape the text.
     *
     * @param renderContext the rendering state. Includes where to render the data to and who is rendering it
     * @param out           renderer HTML to this appendable.
     * @param renderConfig  options for how to render (the base template, how to render links, etc)
     * @throws IOException if the appendable throws an error
     * @see StringDataPoint#renderHTML
     */
    @Override
    public void renderHTML( @NotNull final RenderContext renderContext, @NotNull final Appendable out, @Nullable final RenderConfig renderConfig )
        throws IOException {
        if (!containsScripts(renderContext, renderConfig, out)) {
            if ( !hasParams ) {
                out.append( value );
            } else {
                String mode = null;
                if ( canInsertWBR( renderConfig, null ) ) {
                    mode = getVirtualSpaceBreak(renderContext);
                }

                for ( Iterator<DataPoint> it = tokens.iterator(); it.hasNext(); ) {
                    final DataPoint tok = it.next();
                    tok.renderHTML( renderContext, out, renderConfig );
                    if ( mode != null && it.hasNext() ) { out.append( mode ); }
                }
            }
        }
    }

    /**
     * Same behavior as parent, except we don't HTML escape the text.
     *
     * @param renderContext the rendering state. Includes where to render the data to and who is rendering it
     * @param renderConfig  options for how to render (the base template, how to render links, etc)
     * @throws IOException if the appendable throws an error
     * @see StringDataPoint#renderAJAX
     */
    @Override
    public void renderAJAX( @NotNull final RenderContext renderContext, @Nullable final RenderConfig renderConfig )
        throws IOException {
        final Writer out = renderContext.getOut();
        if (!containsScripts(renderContext, renderConfig, out)) {
            ActionRendererUtils.renderOpenElement( renderContext, renderConfig );

            if ( !hasParams ) {
                out.append( value );
            } else {
                final RenderConfig tmp = new RenderConfigImpl( renderConfig ).clickRenderer( null ).dwellRenderer( null );

                String mode = null;
                if ( canInsertWBR(renderConfig, null) ) {
                    mode = getVirtualSpaceBreak(renderContext);
                }

                for ( Iterator<DataPoint> it = tokens.iterator(); it.hasNext(); ) {
                    final DataPoint tok = it.next();
                    tok.renderAJAX( renderContext, tmp );
                    if ( mode != null && it.hasNext() ) { out.append( mode ); }
                }
            }

            ActionRendererUtils.renderCloseElement( renderContext, renderConfig );
        }
    }

    /**
     * Without parameters, returns the value with its tags stripped; otherwise the rendered text of all tokens
     * appended together.
     *
     * @param componentContext the context that defines the core aspects of the component, the key, option, and data.
     * @param renderConfig     options for how content is rendered.
     * @return The concatenated values of this RichTextDataPoint and all of its internal parameters.
     * @see StringDataPoint#getRenderedText(ComponentContext, RenderConfig)
     */
    @NotNull
    @Override
    public String getRenderedText( @NotNull final ComponentContext componentContext, @Nullable final RenderConfig renderConfig ) {
        if ( !hasParams ) {
            return RichText.stripTags(value);
        } else {
            final StringBuilder sb = new StringBuilder( 64 );
            for ( final DataPoint tok : tokens ) {
                sb.append( tok.getRenderedText( componentContext, renderConfig ) );
            }

            return sb.toString();
        }
    }

    @Override
    public void renderPDF(@NotNull final RenderPDFContext pdfContext, @Nullable final RenderConfig renderConfig) throws IOException {
        // Render the text as a string
        String computed_value = getRenderedText(pdfContext, renderConfig);

        // Strip out any html tags
        computed_value = RichText.stripTags(computed_value);

        // Lookup the renderer for this dataPoint
        DataRenderer myRenderer = getRenderer(pdfContext);

        myRenderer.renderPDF(pdfContext, computed_value, renderConfig);
    }

    /**
     * Creates a new data point of this type.
     *
     * @param val Non-null string value.
     * @param ren Renderer, may be null.
     * @param ex  Exception, may be null.
     * @return A new RichTextDataPoint.
     * @see StringDataPoint#createDataPoint
     */
    @Override
    protected RichTextDataPoint createDataPoint( @NotNull final String val, @Nullable final DataRenderer ren, @Nullable final RuntimeValueException ex ) {
        return new RichTextDataPoint( val, ren, ex );
    }

    private boolean containsScripts(RenderContext renderContext, RenderConfig renderConfig, Appendable out) throws IOException {
        boolean flag = hasParams ?
                getRenderedText(renderContext, renderConfig).toLowerCase(Locale.ROOT).contains("javascript:") :
                value.toLowerCase(Locale.ROOT).contains("javascript:");

        if (flag) {
            out.append("<span class=\"errorMessage\">");
            out.append(Constants.I18N.getHtmlString(renderContext.getLocale(), "javascriptNotAllowed"));
            out.append("</span>");
        }

        return flag;
    }
}
