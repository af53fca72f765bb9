/*
 * Stands in for a DataRenderer identified by id. Every rendering, unit, list and tooltip call
 * first asks the subclass's getRenderer for the real renderer for the given context and forwards
 * the call with the same arguments, so the choice can differ from one context or call to the next.
 * Summaries resolve against ContextManager's current context and fall back to the module display
 * name for the id when the resolved renderer offers none. Configuration and initialization calls
 * throw IllegalStateException, and the JiBX hooks read and write the id as a "value" attribute.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public abstract class RendererReference implements DataRenderer, HasLocalizedSummary {
    /**
     * The only state; it holds the referenced renderer id and is the field the JiBX hooks read and
     * write.
     */
    protected String rendererId;

    protected RendererReference(final String id) {
        rendererId = id;
    }

    @Override
    @NotNull
    public String getId() {
        return rendererId;
    }

    @Override
    public void setId(@NotNull final String id) {
        rendererId = id;
    }

    @Override
    @NotNull
    public String getRenderedText(@NotNull final ComponentContext componentContext, @Nullable final Object value, @Nullable final RenderConfig renderConfig) {
        // The renderer is resolved again on every call rather than cached, so a subclass may
        // return different renderers for different contexts.
        final DataRenderer rendererToUse = getRenderer(componentContext);
        return rendererToUse.getRenderedText(componentContext, value, renderConfig);
    }

    @Override
    @NotNull
    public String getRenderedText(@NotNull final ComponentContext componentContext, @Nullable final Object value) {
        final DataRenderer rendererToUse = getRenderer(componentContext);
        return rendererToUse.getRenderedText(componentContext, value);
    }

    @Override
    public void renderHTML(@NotNull final RenderContext renderContext, @NotNull final Appendable out, @Nullable final Object value) throws IOException {
        final DataRenderer rendererToUse = getRenderer(renderContext);
        rendererToUse.renderHTML(renderContext, out, value);
    }

    @Override
    public void renderHTML(@NotNull final RenderContext renderContext, @NotNull final Appendable out, @Nullable final Object value, @Nullable RenderConfig renderConfig)
            throws IOException {
        final DataRenderer rendererToUse = getRenderer(renderContext);
        rendererToUse.renderHTML(renderContext, out, value, renderConfig);
    }

    @Override
    public void renderAJAX(@NotNull final RenderContext renderContext, @Nullable final Object value) throws IOException {
        // The two-argument form passes a null RenderConfig to the resolved renderer's
        // three-argument form.
        getRenderer(renderContext).renderAJAX(renderContext, value, null);
    }

    @Override
    public void renderAJAX(@NotNull final RenderContext renderContext, @Nullable final Object value, @Nullable final RenderConfig renderConfig)
            throws IOException {
        getRenderer(renderContext).renderAJAX(renderContext, value, renderConfig);
    }

    @Override
    public void renderPDF(@NotNull final RenderPDFContext pdfContext, @Nullable final Object value) throws IOException {
        final DataRenderer rendererToUse = getRenderer(pdfContext);
        rendererToUse.renderPDF(pdfContext, value);
    }

    @Override
    public void renderPDF(@NotNull final RenderPDFContext pdfContext, @Nullable final Object value, @Nullable final RenderConfig renderConfig)
            throws IOException {
        final DataRenderer rendererToUse = getRenderer(pdfContext);
        rendererToUse.renderPDF(pdfContext, value, renderConfig);
    }

    @Override
    public void renderExcel(@NotNull final ExcelContext excelContext, final Object value) {
        getRenderer(excelContext).renderExcel(excelContext, value);
    }

    @Override
    public void renderExcel(@NotNull final ExcelContext excelContext, final Object value, @Nullable final RenderConfig renderConfig, final int colspan,
            final int rowspan) {
        // colspan and rowspan are forwarded unchanged.
        getRenderer(excelContext).renderExcel(excelContext, value, renderConfig, colspan, rowspan);
    }

    @Override
    public void renderXML(@NotNull final XmlContext xmlContext, final Object value) throws IOException {
        getRenderer(xmlContext).renderXML(xmlContext, value);
    }

    @Override
    @NotNull
    public String getRenderedUnitText(@NotNull final ComponentContext componentContext) {
        final DataRenderer rendererToUse = getRenderer(componentContext);
        return rendererToUse.getRenderedUnitText(componentContext);
    }

    @Override
    public boolean rendersList(@NotNull final ComponentContext componentContext) {
        final DataRenderer rendererToUse = getRenderer(componentContext);
        return rendererToUse.rendersList(componentContext);
    }

    @Override
    public boolean rendersOwnTooltip(@NotNull final ComponentContext componentContext) {
        final DataRenderer rendererToUse = getRenderer(componentContext);
        return rendererToUse.rendersOwnTooltip(componentContext);
    }

    /**
     * Subclasses pick the concrete renderer for the context. The result must not be null, because
     * every delegating method calls into it directly.
     */
    @NotNull
    public abstract DataRenderer getRenderer(@NotNull ComponentContext componentContext);

    @Override
    public void setConfiguration(@NotNull final ConfigDataObject config, @Nullable final I18n i18n) {
        // Unlike the render calls, configuring, initializing and the initialization query are not
        // forwarded; all three throw IllegalStateException.
        throw new IllegalStateException("this method should not be called for DeferredRenderer");
    }

    @Override
    public boolean initialize(@NotNull final ComponentContext componentContext) {
        throw new IllegalStateException("this method should not be called for DeferredRenderer");
    }

    @Override
    public boolean isInitialized() {
        throw new IllegalStateException("this method should not be called for DeferredRenderer");
    }

    @Override
    public @NotNull
    String getShortSummary(@NotNull final Locale locale) {
        // No context is passed in, so the renderer is resolved against ContextManager's current
        // context. If that renderer has no localized summary, the module display name for the id
        // is used.
        final DataRenderer renderer = getRenderer(ContextManager.getContext());
        if (renderer instanceof HasLocalizedSummary) {
            return ((HasLocalizedSummary) renderer).getShortSummary(locale);
        } else {
            return ModuleManager.getRendererDisplayName(rendererId, locale);
        }
    }

    @Override
    public @NotNull
    String getLongSummary(@NotNull final Locale locale) {
        // Uses the same resolution and fallback as the short summary, so without a localized
        // summary both return the same display name.
        final DataRenderer renderer = getRenderer(ContextManager.getContext());
        if (renderer instanceof HasLocalizedSummary) {
            return ((HasLocalizedSummary) renderer).getLongSummary(locale);
        } else {
            return ModuleManager.getRendererDisplayName(rendererId, locale);
        }
    }

    public static RendererReference JiBX_configTypes_unmarshalAttr_1_0(final RendererReference inst, final UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(inst);
        // The "value" attribute becomes the renderer id.
        inst.rendererId = ctx.attributeText(null, "value");
        ctx.popObject();
        return inst;
    }

    public static RendererReference JiBX_configTypes_newinstance_1_0(final RendererReference inst, final UnmarshallingContext ctx) throws JiBXException {
        // An abstract class cannot be created here, so the caller must supply a concrete instance;
        // null fails with JiBXException.
        if (inst == null) {
            throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.renderer.RendererReference");
        }
        return inst;
    }

    public static boolean JiBX_configTypes_attrTest_1_0(final UnmarshallingContext ctx) throws JiBXException {
        // True when the current element carries a "value" attribute.
        return ctx.hasAttribute(null, "value");
    }

    public static void JiBX_module_marshalAttr_1_0(final RendererReference obj, final MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(obj);
        // Writes the id back as the "value" attribute, matching what the unmarshal hook reads.
        ctx.attribute(0, "value", obj.rendererId);
        ctx.popObject();
    }
    // JiBX generated code to bind this class
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|"
            +"com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|"
            +"com.raldaro.wcf.core.util.JiBX_reportFactory|"
            +"com.raldaro.wcf.core.settings.JiBX_settingsFactory|"
            +"com.raldaro.wcf.core.settings.JiBX_stateFactory|"
            +"com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";
}
