/*
 * Renders one value as plain text, HTML or PDF, replacing the incoming value with the configured
 * "text" runtime value when one exists. In all three paths a null result from that runtime value
 * goes to the null renderer and an evaluation error goes to the error renderer, so the result is
 * rendered output rather than a thrown RuntimeValueException. HTML output is escaped, optionally
 * broken up with whitespace and truncated, then styled with a font size and style read from
 * config, each defaulting to normal. The only per-instance state is the runtime value taken from
 * the root config.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.StyleAccessor;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextRenderer extends BaseStringRenderer implements ColorAccessor, StyleAccessor {
    public static final String ID = "wcf.text";
    private static final Log LOG = LogFactory.getLog(TextRenderer.class);
    private static final String TEXT = "text";
    /**
     * Null unless the root config sets "text"; when set, every render path evaluates it against
     * the current context and discards the value argument.
     */
    private RuntimeValue textRV;

    @Override
    protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig) {
        // The base class sets its properties first, then this class adds the "text" runtime value
        // if that key is set.
        super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
        if (rootConfig.isSet(TEXT)) {
            textRV = (RuntimeValue) rootConfig.get(TEXT);
        }
    }

    @Override
    @Nullable
    public Color getForegroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException {
        // The value argument is ignored: the color comes only from the "color" config property and
        // may be null.
        return PropertyAccessor.getColor(componentContext, config, "color");
    }

    @Override
    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
        if (textRV != null) {
            try {
                value = textRV.getValue(componentContext);
                // A null evaluation result is handed to the null renderer with a null value
                // instead of being turned into text.
                if (value == null) {
                    NullRenderer nullRenderer = RendererManager.getNullRenderer(componentContext, null, true, false);
                    return nullRenderer.getRenderedText(componentContext, null);
                }
            } catch (RuntimeValueException e) {
                //renderError
                ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(componentContext, null, true);
                // The exception becomes the error renderer's text, so callers of this method never
                // see the evaluation failure.
                return errorRenderer.getRenderedText(componentContext, e);
            }
        }
        String text = renderOneTextElement(value, componentContext);

        // Plain-text truncation runs on the unescaped text with false as the flag; the HTML path
        // passes true on escaped text.
        if (shouldTruncate(renderConfig)) {
            text = truncateString(text, false);
        }

        return text;
    }

    @Override
    protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {
        if (textRV != null) {
            try {
                value = textRV.getValue(renderContext);
                if (value == null) {
                    NullRenderer nullRenderer = RendererManager.getNullRenderer(renderContext, null, true, false);
                    nullRenderer.renderHTML(renderContext, out, null);
                    return;
                }
            } catch (RuntimeValueException e) {
                //renderError
                ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(renderContext, null, true);
                errorRenderer.renderHTML(renderContext, out, e);
                return;
            }
        }
        String text = renderOneTextElement(value, renderContext);
        // Escaping, whitespace breaking, truncation and styling all happen in getHtmlOutput.
        out.append(getHtmlOutput(renderContext, renderConfig, text));
    }

    @Override
    protected String getHtmlOutput(@NotNull RenderContext renderContext,
                                   @Nullable RenderConfig renderConfig,
                                   @NotNull String text) throws IOException {
        Set<String> classes = new HashSet<String>();
        addClasses(classes);
        FontSize fontSize = getFontSize(renderContext);
        FontStyle fontStyle = getFontStyle(renderContext);
        RenderConfig.RenderTooltipRule rule = getRenderTooltipRule(renderConfig);
        // Both forms travel on: escapedText is what gets broken up and truncated, while the raw
        // text is passed alongside it to outputStyledTextWithClasses.
        String escapedText = StringEscapeUtils.escapeHtml(text);
        // With onlytooltip the escaped text is styled at once, skipping whitespace insertion and
        // truncation.
        if (rule == RenderConfig.RenderTooltipRule.onlytooltip) {
            return outputStyledTextWithClasses(renderContext, renderConfig, classes, escapedText, text, fontSize, fontStyle);
        }

        if (!isNowrap(renderConfig)) {
            // Make sure we can fit any super long strings on a cell by inserting spaces (if the UA doesn't support ZWS) every so often.
            if (escapedText.length() > maxCharsNoWhitespace && maxCharsNoWhitespace > 0) {
                // Runs only when the escaped text is longer than maxCharsNoWhitespace and that
                // limit is positive, so zero or a negative limit turns this off; e.g. a limit of
                // 40 and a 100-character string call fixWhitespace, told whether the user agent
                // supports the zero-width space.
                escapedText = fixWhitespace(escapedText, renderContext.getUserAgent().supports(UserAgent.Feature.zeroWidthSpace));
            }
        }

        if (shouldTruncate(renderConfig)) {
            // Truncation comes after escaping and whitespace insertion, so it works on escaped
            // characters, where an entity such as &amp; is several characters long.
            escapedText = truncateString(escapedText, true);
        }
        // A blank enum name or an evaluation failure keeps the fontSize and fontStyle already read
        // by getFontSize and getFontStyle.
        try {
            String enumName = PropertyAccessor.getEnumValue(renderContext, config, "font-size");
            if (!StringUtils.isEmpty(enumName)) {
                fontSize = FontSize.valueOf(enumName);
            }
            enumName = PropertyAccessor.getEnumValue(renderContext, config, "font-style");
            if (!StringUtils.isEmpty(enumName)) {
                fontStyle = FontStyle.valueOf(enumName);
            }
        } catch (RuntimeValueException e) {
            LOG.error("Error evaluating runtime value");
        }
        escapedText = outputStyledTextWithClasses(renderContext, renderConfig, classes, escapedText, text, fontSize, fontStyle);
        return escapedText;
    }

    @Override
    protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {
        JCTextStyle oldStyle = pdfContext.getPDFTextStyle();
        FontSize fontSize = getFontSize(pdfContext);
        FontStyle fontStyle = getFontStyle(pdfContext);
        // setPDFContext works on a clone, and oldStyle itself is the one put back in the finally
        // block.
        setPDFContext(pdfContext, renderConfig, (JCTextStyle) oldStyle.clone(), fontSize, fontStyle);
        RenderConfig oldRenderConfig = pdfContext.getRenderConfig();
        pdfContext.setRenderConfig(renderConfig);
        try {
            if (textRV != null) {
                try {
                    value = textRV.getValue(pdfContext);
                    if (value == null) {
                        NullRenderer nullRenderer = RendererManager.getNullRenderer(pdfContext, null, true, false);
                        nullRenderer.renderPDF(pdfContext, null);
                        // Returning here still runs the finally block, so the context is restored
                        // on the null and error paths too.
                        return;
                    }
                } catch (RuntimeValueException e) {
                    //renderError
                    ErrorRenderer errorRenderer = RendererManager.getErrorRenderer(pdfContext, null, true);
                    errorRenderer.renderPDF(pdfContext, e);
                    return;
                }
            }
            String text = renderOneTextElement(value, pdfContext);
            renderTextPDF(pdfContext, text);
        } finally {
            // However rendering ends, the caller's render config and text style are put back on the
            // shared PDF context.
            pdfContext.setRenderConfig(oldRenderConfig);
            pdfContext.setPDFTextStyle(oldStyle);
        }
    }

    @Override
    @NotNull
    protected RenderConfig.RenderTooltipRule getRenderTooltipRule(@Nullable RenderConfig renderConfig) {
        RenderConfig.RenderTooltipRule tooltipRule;
        // Precedence: a non-null rule from renderConfig, then all when truncation applies, else
        // notooltip; e.g. a null renderConfig with truncation on gives all.
        if (renderConfig != null && (tooltipRule = renderConfig.getRenderTooltipRule()) != null) {
            return tooltipRule;
        } else if (shouldTruncate(renderConfig)) {
            return RenderConfig.RenderTooltipRule.all;
        } else {
            return RenderConfig.RenderTooltipRule.notooltip;
        }
    }

    /**
     * Null or empty names and evaluation errors fall back to normal; a name that is not a FontSize
     * constant makes valueOf throw IllegalArgumentException, which is not caught here.
     */
    @NotNull
    private FontSize getFontSize(@NotNull ComponentContext componentContext) {
        try {
            String enumName = PropertyAccessor.getEnumValue(componentContext, config, "font-size");
            if (!StringUtils.isEmpty(enumName)) {
                return FontSize.valueOf(enumName);
            }
        } catch (RuntimeValueException e) {
            LOG.error("Error evaluating runtime value");
        }
        return FontSize.normal;
    }

    /**
     * Same fallback as getFontSize, reading "font-style" and defaulting to FontStyle.normal.
     */
    @NotNull
    private FontStyle getFontStyle(@NotNull ComponentContext componentContext) {
        try {
            String enumName = PropertyAccessor.getEnumValue(componentContext, config, "font-style");
            if (!StringUtils.isEmpty(enumName)) {
                return FontStyle.valueOf(enumName);
            }
        } catch (RuntimeValueException e) {
            LOG.error("Error evaluating runtime value");
        }
        return FontStyle.normal;
    }
}
