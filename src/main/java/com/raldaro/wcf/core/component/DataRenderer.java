package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts one data value into each output form: text, HTML, AJAX, PDF, Excel and XML. The
 * configuration comes from setConfiguration, and initialize prepares the renderer for first use;
 * isInitialized lets callers avoid repeating that. Each overload without a RenderConfig
 * corresponds to one that takes a nullable RenderConfig, where null means the default
 * configuration. The Excel overload with row and column writes to an explicit cell, and that row
 * differs when a list is rendered. ErrorRenderer and NullRenderer are marker subtypes that switch
 * BWDataComponent from the "Not Available" scheme to error or empty output.
 */
public interface DataRenderer
{
    /**
     * Implicitly public static final. As a String constant it is inlined into classes that read
     * it, so changing it requires recompiling them.
     */
    String VALUE_KEY = "value";

    /**
     * Set the render configuration for this class.
     *
     * @param configuration The configuration to use with this renderer
     * @param i18n          The localization to use when rendering the information
     */
    void setConfiguration(@NotNull ConfigDataObject configuration, I18n i18n);

    /**
     * Initializes this object for first use.
     *
     * @param context The context for this process
     * @return true if initialization was successful
     */
    boolean initialize(@NotNull ComponentContext context);

    /**
     * @return true if this renderer been initialized
     */
    boolean isInitialized();

    /**
     * @return The rendered text using the default text configuration
     * @param runningContext The runningContext for this process
     * @param data           The data to render.
     */
    @NotNull
    String getRenderedText(@NotNull ComponentContext runningContext, @Nullable Object data);

    /**
     * @param runningContext The runningContext for this process
     * @param data           The data to render.
     * @param renderConfig   The RenderConfig to use, if null the default will be used
     * @return The rendered text using the passed in render config.
     */
    @NotNull
    String getRenderedText(@NotNull ComponentContext runningContext, @Nullable Object data, @Nullable RenderConfig renderConfig);

    /**
     * Render this rendered data to the Writer.
     *
     * @param renderContext The render context to render to
     * @param data          The data to render.
     * @throws IOException if error writing
     */
    void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable output, @Nullable Object data) throws IOException;

    /**
     * Render this rendered data to the Writer.
     *
     * @param renderContext The renderContext to render to
     * @param data          The data to render.
     * @param size          The config to use for rendering
     * @throws IOException if error writing
     */
    void renderHTML(@NotNull RenderContext renderContext, @NotNull Appendable output, @Nullable Object data, @Nullable RenderConfig size) throws IOException;

    /**
     * Renders the data as JSON.
     *
     * @param renderContext The renderContext to render to
     * @param data          The data to render.
     * @throws IOException if error writing
     */
    void renderAJAX(@NotNull RenderContext renderContext, @Nullable Object data) throws IOException;

    /**
     * Renders the data as JSON.
     *
     * @param renderContext The renderContext to render to
     * @param data          The data to render.
     * @param renderConfig  The config to use for rendering; can be {@code null}.
     * @throws IOException if error writing
     */
    void renderAJAX(@NotNull RenderContext renderContext, @Nullable Object data, @Nullable RenderConfig renderConfig) throws IOException;

    /**
     * Renders the data as PDF.
     *
     * @param renderPDFContext  The render context
     * @param data              The data to render.
     * @throws IOException if error writing
     */
    void renderPDF(@NotNull RenderPDFContext renderPDFContext, @Nullable Object data) throws IOException;

    /**
     * Renders the data as PDF.
     *
     * @param renderPDFContext  The RenderPDFContext to render to
     * @param data          The data to render.
     * @param renderConfig  The RenderConfig to use for rendering
     * @throws IOException if error writing
     */
    void renderPDF(@NotNull RenderPDFContext renderPDFContext, @Nullable Object data, @Nullable RenderConfig renderConfig) throws IOException;

    /**
     * @param data to render
     */
    void renderExcel(@NotNull ExcelContext excelContext, @Nullable Object data);

    /**
     * @param excelContext  The excel context to render to
     * @param data          The data to render
     * @param renderConfig  The config to use for rendering
     * @param row           The row to render into (note this is different when render list)
     * @param column        The column to render into
     */
    void renderExcel(@NotNull ExcelContext excelContext, @Nullable Object data, @Nullable RenderConfig renderConfig, int row, int column);

    /**
     * Renders the data as XML.
     *
     * @param xmlContext    The XML Context to render to
     * @param data          The data to render
     * @throws IOException if error writing
     */
    void renderXML(@NotNull XmlContext xmlContext, @Nullable Object data) throws IOException;


    /**
     * Returns the unit text if possible
     *
     * @param context  The context to render into
     */
    @NotNull
    String getRenderedUnitText(@NotNull ComponentContext context);
    /**
     * Returns if this renderer is a IRenderList helper renderer.
     * @param context The running context
     * @return true if the renderer is a IRenderList aware.
     */
    boolean rendersList(@NotNull ComponentContext context);

    /**
     * Returns true if this data renderer renders its own tooltip given a passed in reference.
     * @param context The running context
     * @return true if the renderer renders its own tooltip
     */
    boolean rendersOwnTooltip(@NotNull ComponentContext context);

    /**
     * @return The renderer ID
     */
    @NotNull
    String getId();

    /**
     * Set the renderer ID
     * @param id the renderer ID
     */
    void setId(@NotNull String id);


}
