package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RenderConfigImpl;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.component.ActionRendererUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseRenderer implements DataRenderer, HasLocalizedSummary
{
    private static final Log LOG = LogFactory.getLog(BaseRenderer.class);
    /**
     * Stays false until initialize has been called and has succeeded.
     */
    private boolean isInitialized;

    protected ConfigDataObject config;
    protected boolean rendersList;
    protected String id;
    protected I18n i18n;

    public void setConfiguration(@NotNull final ConfigDataObject config, final I18n i18n)
    {
        this.config = config;
        this.i18n = i18n;
    }

    public boolean initialize(@NotNull ComponentContext componentContext)
    {
        // The flag reflects only the most recent call to initialize.
        isInitialized = initializeWorker(componentContext);
        return isInitialized;
    }

    boolean initializeWorker(@NotNull ComponentContext componentContext)
    {
        // Without a configuration, the result is whatever isNullConfigurationAllowed returns, and
        // setPropertiesFromTreeConfigRoot is skipped. That is why its rootConfig is never null.
        if (null == config) {
            return isNullConfigurationAllowed();
        }

        setPropertiesFromTreeConfigRoot(componentContext, config);
        return true;
    }

    /**
     * Implementors: Modify this method to setup a component using the passed-in configuration root.
     * @param componentContext The context for this component at runtime.
     * @param rootConfig Always non-{@code null}.
     */
    protected void setPropertiesFromTreeConfigRoot(@NotNull final ComponentContext componentContext,
                                                   @NotNull ConfigDataObject rootConfig)
    {
        //Allow subclasses to override this method.
    }

    /**
     * Subclasses that can work without a configuration override this to return true. With the
     * default, initialize fails when no configuration was set.
     */
    protected boolean isNullConfigurationAllowed()
    {
        return false;
    }

    public boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * {@inheritDoc}
     */
    public final @NotNull
    String getRenderedText(@NotNull ComponentContext componentContext,
                            @Nullable Object value)
    {
        return getRenderedText(componentContext, value, null);
    }

    /**
     * {@inheritDoc}
     */
    public final @NotNull
    String getRenderedText(@NotNull ComponentContext componentContext,
                                          @Nullable Object value,
                                          @Nullable RenderConfig renderConfig)
    {
        // Every render entry point pushes a context holding the value under the key "value" before
        // calling the implementation. Code running inside the implementation can look the value up
        // there. The context is popped once the implementation returns.
        Context context = new SimpleContext();
        context.put("value", value);
        componentContext.pushContext(context);

        String text = getRenderedTextImpl(componentContext, value, renderConfig);
        
        componentContext.popContext();
        
        return text;
    }

    /**
     * Render formatted <code>String</code> representation of data value.
     *
     * @param componentContext The context for this component at runtime.
     * @param value Object to render, may be <code>null</code>.
     * @param renderConfig Rendering configuration for this renderer - see {@link com.raldaro.wcf.core.component.RenderConfig}.
     * @return Returns formatted <code>String</code> representation of data value.
     */
    protected abstract @NotNull
    String getRenderedTextImpl(@NotNull ComponentContext componentContext,
                               @Nullable Object value,
                               @Nullable RenderConfig renderConfig);

    /**
     * {@inheritDoc}
     */
    public final void renderHTML(@NotNull RenderContext renderContext,
                                 @NotNull Appendable out,
                                 @Nullable Object value)
                          throws IOException
    {
        renderHTML(renderContext, out, value, null);
    }

    /**
     * {@inheritDoc}
     */
    public final void renderHTML(@NotNull RenderContext renderContext,
                           @NotNull Appendable out,
                           @Nullable Object value,
                           @Nullable RenderConfig renderConfig)
                    throws IOException
    {
        Context context = new SimpleContext();
        context.put("value", value);
        renderContext.pushContext(context);

        renderHTMLImpl(renderContext, out, value, renderConfig);

        renderContext.popContext();
    }

    /**
     * {@inheritDoc}
     */
    public void renderAJAX(@NotNull RenderContext renderContext,
                           @Nullable Object value)
                    throws IOException
    {
        renderAJAX(renderContext, value, null);
    }

    /**
     * {@inheritDoc}
     */
    public void renderAJAX(@NotNull RenderContext renderContext,
                           @Nullable Object value,
                           @Nullable RenderConfig renderConfig)
                    throws IOException
    {
        Context context = new SimpleContext();
        context.put("value", value);
        renderContext.pushContext(context);

        renderAJAXImpl(renderContext, renderConfig, value);

        renderContext.popContext();
    }

    /**
     * Render HTML representation of the data value.<p/>
     * Called from the context of the <code>renderHTML</code> framework, between its pushing and popping
     * of the value context.
     *
     * @see #renderHTML(RenderContext, Appendable, Object)
     * @see #renderHTML(RenderContext, Appendable, Object, RenderConfig)
     *
     * @param renderContext Rendering context for this renderer - see {@link com.raldaro.wcf.core.component.RenderContext}.
     * @param out {@link Appendable} representing output document.
     * @param value Transformation object - may be <code>null</code>.
     * @param renderConfig Rendering configuration for this renderer - see {@link com.raldaro.wcf.core.component.RenderConfig}.
     * @throws IOException Thrown if an exception occurred whilst writing output.
     */
    protected void renderHTMLImpl(@NotNull RenderContext renderContext,
                                  @NotNull Appendable out,
                                  @Nullable Object value,
                                  @Nullable RenderConfig renderConfig)
                           throws IOException
    {
        String renderedText = getRenderedTextImpl(renderContext, value, renderConfig);
        if (StringUtils.isNotBlank(renderedText))
        {
            // The rendered text is HTML-escaped here, so getRenderedTextImpl must return plain
            // text. Any markup it returns shows up literally.
            out.append(StringEscapeUtils.escapeHtml(renderedText));
        }
        else
        {
            // Text that is empty or only whitespace is written as a non-breaking space, so the
            // HTML output is never empty.
            out.append("&nbsp;");
        }
    }

    /**
     * Render the component in response to an AJAX call.
     *
     * @see #renderAJAX(RenderContext, Object)
     * @see #renderAJAX(RenderContext, Object, RenderConfig)
     *
     * @param renderContext Rendering context for this renderer - see {@link com.raldaro.wcf.core.component.RenderContext}.
     * @param renderConfig Rendering configuration for this renderer - see {@link com.raldaro.wcf.core.component.RenderConfig}.
     * @param value Transformation object - may be <code>null</code>.
     * @throws java.io.IOException Thrown if an exception occurred whilst writing output.
     */
    protected void renderAJAXImpl(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig, @Nullable Object value)
            throws IOException
    {
        // The HTML rendering is wrapped in the element opened and closed by ActionRendererUtils.
        // It is written to the render context's own output rather than to a passed-in Appendable.
        ActionRendererUtils.renderOpenElement(renderContext, renderConfig);
        renderHTMLImpl(renderContext, renderContext.getOut(), value, renderConfig);
        ActionRendererUtils.renderCloseElement(renderContext, renderConfig);
    }

    /**
     * {@inheritDoc}
     */
    public final void renderPDF(@NotNull RenderPDFContext pdfContext, @Nullable Object value) throws IOException
    {
        renderPDF(pdfContext, value, null);
    }

    /**
     * {@inheritDoc}
     */
    public final void renderPDF(@NotNull RenderPDFContext pdfContext,
                                @Nullable Object value,
                                @Nullable RenderConfig renderConfig) throws IOException
    {
        final Context context = new SimpleContext();
        context.put("value", value);
        pdfContext.pushContext(context);

        renderPDFImpl(pdfContext, value, renderConfig);

        pdfContext.popContext();
    }

    /**
     * Render PDF representation of the data value.<p/>
     * Called from the context of the <code>renderPDF</code> framework, between its pushing and popping
     * of the value context.
     *
     * @see #renderPDF(RenderPDFContext, Object)
     * @see #renderPDF(RenderPDFContext, Object, RenderConfig)
     *
     * @param pdfContext Context for this renderer - see {@link com.raldaro.wcf.core.component.RenderPDFContext}.
     * @param value Transformation object - may be <code>null</code>.
     * @param renderConfig Rendering configuration for this renderer - see {@link com.raldaro.wcf.core.component.RenderConfig}.
     * @throws IOException Thrown if an exception occurred whilst writing output.
     */
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext,
                                 @Nullable Object value,
                                 @Nullable RenderConfig renderConfig) throws IOException
    {
        try
        {
            pdfContext.renderText(getRenderedTextImpl(pdfContext, value, renderConfig));
        }
        catch (EndOfFrameException eofe)
        {
            LOG.warn("Error rendering: " + id, eofe);
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
            pdfContext.renderError(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void renderExcel(@NotNull ExcelContext excelContext, @Nullable Object value)
    {
        // Defaults are no render configuration and a 1 x 1 span, which gives a plain single cell.
        renderExcel(excelContext, value, null, 1, 1);
    }

    /**
     * {@inheritDoc}
     */
    public void renderExcel(@NotNull ExcelContext excelContext,
                            @Nullable Object value,
                            @Nullable RenderConfig renderConfig,
                            int colspan, int rowspan)
    {
        Context context = new SimpleContext();
        context.put("value", value);
        excelContext.pushContext(context);

        renderExcelImpl(excelContext, value, renderConfig, colspan, rowspan);

        excelContext.popContext();
    }

    protected void renderExcelImpl(@NotNull ExcelContext excelContext, @Nullable Object value,
                                   @Nullable RenderConfig renderConfig,
                                   int colspan, int rowspan)
    {
        if(renderConfig == null)
        {
            renderConfig = new RenderConfigImpl();
        }
        // Excel cells always get the full text, so truncation is switched off before rendering.
        // When the caller passes a config, that same object is changed and keeps truncation off
        // for any later use of it.
        renderConfig.truncateText(false);
        final String text = getRenderedTextImpl(excelContext, value, renderConfig);

        // A span of 1 or less in both directions, including zero or negative values, uses the
        // single-cell form. A span above 1 in either direction uses the spanning form; for
        // example, colspan 2 and rowspan 1 spans two columns.
        if(colspan <= 1  && rowspan <= 1)
        {
            excelContext.addCell(text);
        }
        else
        {
            excelContext.addCell(text, colspan, rowspan);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void renderXML(@NotNull XmlContext xmlContext, @Nullable Object value) throws IOException
    {
        final Context context = new SimpleContext();
        context.put("value", value);
        xmlContext.pushContext(context);

        renderXMLImpl(xmlContext, value);

        xmlContext.popContext();

    }

    protected void renderXMLImpl(@NotNull XmlContext xmlContext, @Nullable Object value) throws IOException
    {
        Writer out = xmlContext.getOut();
        if (value == null)
        {
            // A null value becomes a fixed, self-closed element whose type is "null".
            out.append("<object type=\"null\" id=\"value\" label=\"value\"/>\n");
        }
        else if(value instanceof DataObject)
        {
            final DataObject dataObject = (DataObject)value;
            final String typeName = StringEscapeUtils.escapeXml(dataObject.getType().getQualifiedName());
            final String label = StringEscapeUtils.escapeXml(dataObject.getLabel(xmlContext.getLocale(), null));
            // Type name and label are XML-escaped because they come from the data object and may
            // contain quotes or angle brackets.
            out.append("<object type=\"").append(typeName).append("\" label=\"").append(label).append("\" id=\"\">\n"); //TODO: Need something better for the "id".

            //Only the "uniqueId" of the DataObject is written out.
            try
            {
                final String objId = StringEscapeUtils.escapeXml(dataObject.getUniqueId());
                final String propType = StringEscapeUtils.escapeXml(TypeRegistry.WCF_STRING.getQualifiedName());
                final String propName = StringEscapeUtils.escapeXml("uniqueId");
                out.append("<object type=\"").append(propType).append("\" label=\"").append(propName).append("\" id=\"").append(propName).append("\">")
                   .append(objId).append("</object>\n");
            }
            catch (IllegalArgumentException e)
            {
                //No uniqueId property.
            }
            out.append("</object>\n");
        }
        else
        {
            // Atomic values take their type name from the value metadata. The escaped name is
            // streamed straight to the writer, and dumpObject writes the element body.
            final ValueMetaData md = DataSupport.getAtomicObjectMetaData(value);
            assert  md != null;
            out.append("<object type=\"");
            Type dataObjectType = md.getDataObjectType();
              assert dataObjectType != null;
            StringEscapeUtils.escapeXml(out, dataObjectType.getQualifiedName());
            out.append("\" id=\"value\" label=\"value\">\n");
            xmlContext.dumpObject(value, null);
            out.append("</object>\n");
        }
    }

    /**
     * {@inheritDoc}
     */
    public @NotNull
    String getRenderedUnitText(@NotNull ComponentContext componentContext)
    {
        // By default a renderer has no unit text.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    public boolean rendersList(@NotNull ComponentContext componentContext)
    {
        return rendersList;
    }

    public boolean rendersOwnTooltip(@NotNull ComponentContext componentContext)
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public @NotNull
    String getId()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    public void setId(@NotNull final String id)
    {
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        return getClass().getName() + ':' +
               " id=" + id +
               ", config=" + config;
    }

    /**
     * Return <code>true</code> only if <code>rhs</code> is an instance of exactly this class and
     * both its <code>id</code> and <code>config</code> are equal to this instance's <code>id</code>
     * and <code>config</code>.
     */
    public boolean equals(Object rhs)
    {
        // Classes must match exactly, so a subclass instance never equals a base instance. This
        // keeps equals symmetric.
        if(null == rhs || getClass() != rhs.getClass())
        {
            return false;
        }

        final BaseRenderer brhs = (BaseRenderer)rhs;
        // Two null ids count as equal. A null id and a non-null id do not.
        if((null == this.id) != (null == brhs.id))
        {
            return false;
        }
        if(null != this.id && !this.id.equals(brhs.id))
        {
            return false;
        }
        if((null == this.config) != ((null == brhs.config)))
        {
            return false;
        }
        if(null == this.config)
        {
            return true;
        }
        // Configs of different classes are unequal even if their own equals would accept each
        // other.
        if(this.config.getClass() != brhs.config.getClass())
        {

            return false;
        }

        return this.config.equals(brhs.config);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same two fields as equals, with null counted as 0. For example, a null
        // config and id "a" give 31 * 0 + 97 = 97.
        int result = config != null ? config.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    public @NotNull
    String getShortSummary(@NotNull Locale locale)
    {
        // The short summary is the display name that ModuleManager holds for this renderer's id.
        return ModuleManager.getRendererDisplayName(getId(),locale);
    }

    public @NotNull
    String getLongSummary(@NotNull Locale locale)
    {
        // The long summary falls back to the short summary unless a subclass overrides it.
        return getShortSummary(locale);
    }
}
