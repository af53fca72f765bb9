/*
 * Wraps one value, an optional renderer and an optional stored exception, and hands each output
 * format (plain text, HTML, AJAX, PDF, Excel, XML) to a DataRenderer. The renderer is looked up
 * from the value on first use and then kept in its field, so later calls reuse it. getRealValue
 * throws any stored exception before returning, and reports null or an empty List as null. The
 * results and metric accessors return null here, and getMetricNumberRenderer builds a number
 * renderer from whatever they return.
 */
package com.raldaro.wcf.core.module.runtimevalue.datapoint;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.DataRenderer;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.StyleAccessor;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation of <code>DataPoint</code> that takes care of the common code to render a data point.  In general
 * most of the implementations of <code>DataPoint</code> probably don't need to change the implementation of the methods
 * in this class.
 *
 */
public class BaseDataPoint<T> implements DataPoint {
    /**
     * Line-break hint markup; getVirtualSpaceBreak picks this one when the user agent lacks
     * zero-width space support.
     */
    public static final String WBR = "<wbr/>";
    public static final String ZERO_WIDTH_SPACE = "&#x200B;";

    /**
     * The render methods pass this field straight to the renderer rather than calling getValue,
     * while getRenderer looks up the renderer through getValue.
     */
    protected final T value;
    /**
     * Not final: stays null until getRenderer fills it, and after that it is reused for every
     * context.
     */
    protected DataRenderer renderer;
    @Nullable
    protected RuntimeValueException exception;

    /**
     * Renderer and exception stay null, so the renderer is resolved from the value on first
     * render.
     */
    public BaseDataPoint(@Nullable T value) {
        this.value = value;
    }

    public BaseDataPoint(@Nullable T value, @Nullable DataRenderer renderer) {
        this.value = value;
        this.renderer = renderer;
    }

    public BaseDataPoint(@Nullable T value,
                    @Nullable DataRenderer renderer,
                    @Nullable RuntimeValueException exception) {
        this.value = value;
        this.renderer = renderer;
        this.exception = exception;
    }

    @Nullable
    public Object getValue(@NotNull ComponentContext componentContext) {
        return value;
    }

    @Nullable
    public Object getRealValue(@NotNull ComponentContext componentContext) throws RuntimeValueException {
        RuntimeValueException e = getException();
        if (e != null) {
            throw e;
        }

        // An empty List returns null here even though getValue would return the list itself.
        if (isNull()) {
            return null;
        } else {
            return getValue(componentContext);
        }
    }

    @NotNull
    public DataRenderer getRenderer(@NotNull ComponentContext componentContext) {
        // Lookup happens once; the first context passed decides the renderer for all later calls.
        if (renderer == null) {
            renderer = RendererManager.getRenderer(getValue(componentContext), componentContext);
        }
        return renderer;
    }

    @NotNull
    public DataRenderer getMetricNumberRenderer(@NotNull ComponentContext componentContext, @Nullable String rendererId) {
        // No value is passed, and the metric properties are read at index -1; in this class those
        // accessors and getResultsUnit return null, so only the context, rendererId and the number
        // type carry information.
        return RendererManager.getRenderer(null,
                        componentContext, rendererId,
                        null, getResultsMetricProperty(-1),
                        null, null,
                        getResultsUnit(componentContext),
                        getResultsMetricParentProperty(-1),
                        null, null, TypeRegistry.WCF_NUMBER);
    }

    public boolean isNull() {
        // True for a null value or an empty List; see the static isNull.
        return isNull(value);
    }

    @Nullable
    public RuntimeValueException getException() {
        return exception;
    }

    @NotNull
    public String getRenderedText(@NotNull ComponentContext componentContext) {
        return getRenderedText(componentContext, null);
    }

    @NotNull
    public String getRenderedText(@NotNull ComponentContext componentContext, @Nullable RenderConfig renderConfig) {
        // Text rendering goes through the same cached renderer as every other output format.
        DataRenderer myRenderer = getRenderer(componentContext);
        return myRenderer.getRenderedText(componentContext, value, renderConfig);
    }

    public void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable out) throws IOException {
        renderHTML(renderContext, out, null);
    }

    public void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable RenderConfig renderConfig)
            throws IOException {
        DataRenderer myRenderer = getRenderer(renderContext);
        myRenderer.renderHTML(renderContext, out, value, renderConfig);
    }

    public void renderAJAX(@NotNull RenderContext renderContext) throws IOException {
        renderAJAX(renderContext, null);
    }

    public void renderAJAX(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig) throws IOException {
        getRenderer(renderContext).renderAJAX(renderContext, value, renderConfig);
    }

    public void renderPDF(@NotNull RenderPDFContext pdfContext) throws IOException {
        renderPDF(pdfContext, null);
    }

    public void renderPDF(@NotNull RenderPDFContext pdfContext, @Nullable RenderConfig renderConfig) throws IOException {
        DataRenderer myRenderer = getRenderer(pdfContext);
        myRenderer.renderPDF(pdfContext, value, renderConfig);
    }

    /**
     * Passes neither a RenderConfig nor any spans to the renderer; the four-argument overload
     * supplies all three.
     */
    public void renderExcel(@NotNull ExcelContext excelContext) {
        getRenderer(excelContext).renderExcel(excelContext, value);
    }

    public void renderExcel(@NotNull ExcelContext excelContext, @Nullable RenderConfig renderConfig, int colspan, int rowspan) {
        getRenderer(excelContext).renderExcel(excelContext, value, renderConfig, colspan, rowspan);
    }

    public void renderXML(@NotNull XmlContext xmlContext) throws IOException {
        getRenderer(xmlContext).renderXML(xmlContext, value);
    }

    /**
     * Returns null in this class; getMetricNumberRenderer uses the result as the unit.
     */
    @Nullable
    public DataObject getResultsUnit(@NotNull ComponentContext componentContext) {
        return null;
    }

    @Nullable
    public String getResultsLabel(@NotNull ComponentContext componentContext) {
        return null;
    }

    @Nullable
    public Property getResultsProperty(int index) {
        return null;
    }

    @Nullable
    public DataObject getResultsParent(int index) {
        return null;
    }

    @Nullable
    public Property getResultsMetricProperty(int index) {
        return null;
    }

    @Nullable
    public Property getResultsMetricParentProperty(int index) {
        return null;
    }

    @Nullable
    public DataObject getResultsMetricObject(int index) {
        return null;
    }

    @NotNull
    public String toString() {
        return value != null ? value.toString() : "null";
    }

    protected String getVirtualSpaceBreak(@NotNull ComponentContext componentContext) {
        // Chooses the zero-width space entity when the user agent supports it, and the wbr tag
        // otherwise.
        return componentContext.getUserAgent().supports(UserAgent.Feature.zeroWidthSpace) ? ZERO_WIDTH_SPACE : WBR;
    }

    /**
     * An explicit noWrap setting in the config wins: TRUE gives false and FALSE gives true. If
     * that setting is absent, a StyleAccessor renderer decides through isNowrap, which receives
     * the config even when it is null. Any other renderer gives true.
     */
    protected static boolean canInsertWBR(RenderConfig renderConfig, DataRenderer renderer) {
        boolean insertWBR = true;
        Boolean noWrapBool;
        if (renderConfig != null && ((noWrapBool = renderConfig.isNoWrapText()) != null)) {
            insertWBR = !noWrapBool.booleanValue();
        } else if (renderer instanceof StyleAccessor) {
            insertWBR = !((StyleAccessor) renderer).isNowrap(renderConfig);
        }
        return insertWBR;
    }

    /**
     * Only null and empty Lists count as null. An empty string or an empty array returns false, so
     * EMPTY_STRING is not a null point.
     */
    public static boolean isNull(@Nullable Object result) {
        if (result == null) {
            return true;
        } else if (result instanceof List) {
            List<?> list = (List<?>) result;
            return list.isEmpty();
        }
        return false;
    }
}
