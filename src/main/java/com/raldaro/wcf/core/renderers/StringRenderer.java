/*
 * Renders string-like values as text, HTML or PDF, taking font, colors, wrapping, tooltips and
 * list handling from the renderer's tree configuration. Each output path accepts a RuntimeValue
 * (rendered through its data point), a List (each element rendered and joined with ", "), or a
 * single value. HTML output then goes through getHtmlOutput, which decides escaping, truncation,
 * whitespace breaking and rich-text error replacement. It passes both the processed text and the
 * raw text to the styled-output helper.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.ColorAccessor;
import com.raldaro.wcf.core.module.renderer.StyleAccessor;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.types.FontSize;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.core.types.RichText;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringRenderer extends BaseStringRenderer implements ColorAccessor, StyleAccessor
{
  public static final String ID = "wcf.string";

  private static final Log LOG = LogFactory.getLog(StringRenderer.class);

  private static final String FOR_HTML = "for-html";
  private static final String SHOW_TOOLTIP = "show-tooltip";
  private static final String RENDER_LIST = "renders-list";

  private FontSize fontSize;
  private FontStyle fontStyle;

  /**
   * When true, text is escaped unless it looks like valid HTML, and long unbroken runs may get
   * break points. When false, rich text is checked in addErrorMessages instead.
   */
  protected boolean forHTML;
  private boolean showTooltip;

  @Override
  public boolean isNowrap(@Nullable RenderConfig renderConfig)
  {
    // A render config's own no-wrap flag overrides the configured one. If the config or its flag
    // is null, the configured value is used.
    Boolean noWrapBool;
    if (renderConfig != null && (noWrapBool = renderConfig.isNoWrapText()) != null)
    {
      return noWrapBool;
    }
    return noWrap;
  }

  @Nullable
  @Override
  public Color getBackgroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException
  {
    // The value is ignored; the color comes only from configuration.
    return PropertyAccessor.getBackgroundColor(componentContext, config, "background-color");
  }

  @Nullable
  @Override
  public Color getForegroundColor(@NotNull ComponentContext componentContext, @Nullable Object value) throws RuntimeValueException
  {
    return PropertyAccessor.getColor(componentContext, config, "color");
  }

  @Override
  protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
  {
    super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);

    forHTML = rootConfig.getBoolean(FOR_HTML);
    showTooltip = rootConfig.getBoolean(SHOW_TOOLTIP);
    this.rendersList = rootConfig.getBoolean(RENDER_LIST);

    // tooltips require HTML output
    if (showTooltip)
    {
      forHTML = true;
    }
    fontSize = rootConfig.getEnumValue("font-size", FontSize.class);
    fontStyle = rootConfig.getEnumValue("font-style", FontStyle.class);
    noWrap = rootConfig.getBoolean("no-wrap");
  }

  @Override
  protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
  {
    // Starts empty, so a null data point or an empty list renders as empty text.
    String use_value = "";

    if (value instanceof RuntimeValue)
    {
      RuntimeValue rv = (RuntimeValue) value;
      DataPoint dp = rv.getDataPoint(renderContext);
      if (!dp.isNull())
      {
        StringBuilder sb = new StringBuilder(64);
        dp.renderHTML(renderContext, sb, renderConfig);
        use_value = sb.toString();
      }
    }
    else
    if (value instanceof List)
    {
      // A separator goes before every element except the first, so three elements a, b and c give
      // "a, b, c".
      StringBuilder listSB = new StringBuilder(256);
      boolean first = true;
      for (Object listValue : (List) value)
      {
        if (first)
        {
          first = false;
        }
        else
        {
          listSB.append(", ");
        }
        listSB.append(renderOneTextElement(listValue, renderContext));
      }
      use_value = listSB.toString();
    }
    else
    {
      use_value = renderOneTextElement(value, renderContext);
    }

    // Data-point HTML and list text both pass through getHtmlOutput, so they are escaped there
    // whenever its forHTML rules require it.
    out.append(getHtmlOutput(renderContext, renderConfig, use_value));
  }

  @Override
  protected String getHtmlOutput(@NotNull RenderContext renderContext, @Nullable RenderConfig renderConfig, @NotNull String text) throws IOException
  {
    Set<String> classes = new HashSet<String>();
    addClasses(classes);
    String escapedText = text;

    // Escaping happens only when forHTML is set, and then only if the text lacks the containsHTML
    // markers or fails RichText validation. For example, "a < b" has no marker and is escaped,
    // while a valid fragment containing "<div" is kept as is.
    if (forHTML && (!containsHTML(text) || RichText.validate(text, renderContext.getLocale()) != null))
    {
      escapedText = StringEscapeUtils.escapeHtml(text);
    }

    RenderConfig.RenderTooltipRule rule = getRenderTooltipRule(renderConfig);
    // For onlytooltip, truncation and whitespace fixing are skipped. The error check applies to
    // the raw text, which becomes the second text argument, and escapedText is passed unchanged.
    if (rule == RenderConfig.RenderTooltipRule.onlytooltip)
    {
      text = addErrorMessages(renderContext, classes, text);
      return outputStyledTextWithClasses(renderContext, renderConfig, classes, escapedText, text, fontSize, fontStyle);
    }

    // Truncation acts on the already escaped text and is told whether the output is HTML.
    if (shouldTruncate(renderConfig))
    {
      escapedText = truncateString(escapedText, forHTML);
    }

    // Break points are added only for HTML output without the markers, when wrapping is allowed
    // and a positive maxCharsNoWhitespace is exceeded. A zero or negative limit turns this off.
    // The user agent decides whether zero-width spaces are used.
    if (forHTML && !containsHTML(escapedText) && !isNowrap(renderConfig) && escapedText.length() > maxCharsNoWhitespace && maxCharsNoWhitespace > 0)
    {
      escapedText = fixWhitespace(escapedText, renderContext.getUserAgent().supports(UserAgent.Feature.zeroWidthSpace));
    }

    // Runs last, so the localized replacement for invalid rich text is neither truncated nor
    // escaped.
    escapedText = addErrorMessages(renderContext, classes, escapedText);
    return outputStyledTextWithClasses(renderContext, renderConfig, classes, escapedText, text, fontSize, fontStyle);
  }

  @NotNull
  @Override
  protected RenderConfig.RenderTooltipRule getRenderTooltipRule(@Nullable RenderConfig renderConfig)
  {
    RenderConfig.RenderTooltipRule tooltipRule;
    // A rule in the render config wins; otherwise show-tooltip chooses all or notooltip.
    if (renderConfig != null && (tooltipRule = renderConfig.getRenderTooltipRule()) != null)
    {
      return tooltipRule;
    }
    if (showTooltip)
    {
      return RenderConfig.RenderTooltipRule.all;
    }
    else
    {
      return RenderConfig.RenderTooltipRule.notooltip;
    }
  }

  @Override
  protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException
  {
    // The current style is cloned before the font settings are applied. The original style and
    // render config are put back after rendering.
    JCTextStyle oldStyle = pdfContext.getPDFTextStyle();
    setPDFContext(pdfContext, renderConfig, (JCTextStyle) oldStyle.clone(), fontSize, fontStyle);

    RenderConfig oldRenderConfig = pdfContext.getRenderConfig();
    pdfContext.setRenderConfig(renderConfig);

    if (value instanceof RuntimeValue)
    {
      RuntimeValue rv = (RuntimeValue) value;
      DataPoint dp = rv.getDataPoint(pdfContext);

      dp.renderPDF(pdfContext);
    }
    else
    if (value instanceof List)
    {
      // Only the list path catches a full frame. The warning is logged, and the items that do not
      // fit are dropped.
      try
      {
        boolean first = true;
        for (Object listValue : (List) value)
        {
          if (first)
          {
            first = false;
          }
          else
          {
            pdfContext.renderText(", ");
          }
          String item_val = renderOneTextElement(listValue, pdfContext);
          pdfContext.renderText(item_val);
        }
      }
      catch (EndOfFrameException eofe)
      {
        LOG.warn("Error rendering text to PDF: \"" + value + "\".", eofe);
      }
    }
    else
    {
      renderTextPDF(pdfContext, value);
    }

    pdfContext.setRenderConfig(oldRenderConfig);
    pdfContext.setPDFTextStyle(oldStyle);
  }

  @NotNull
  @Override
  protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig)
  {
    String text;
    if (value instanceof RuntimeValue)
    {
      RuntimeValue rv = (RuntimeValue) value;
      DataPoint dp = rv.getDataPoint(componentContext);

      text = dp.getRenderedText(componentContext);
    }
    else
    if (value instanceof List)
    {
      StringBuilder listSB = new StringBuilder(256);
      boolean first = true;
      for (Object listValue : (List) value)
      {
        if (first)
        {
          first = false;
        }
        else
        {
          listSB.append(", ");
        }
        listSB.append(renderOneTextElement(listValue, componentContext));
      }

      text = listSB.toString();
    }
    else
    {
      text = renderOneTextElement(value, componentContext);
    }

    // Text output always truncates as non-HTML, whatever forHTML is set to.
    if (shouldTruncate(renderConfig))
    {
      text = truncateString(text, false);
    }

    return text;
  }

  protected boolean containsHTML(String s)
  {
    // A substring test for three markers, not a parse, so text holding only "<b>" does not count
    // as HTML.
    return (s.contains("<img src=") || s.contains("<div") || s.contains("&quot;"));
  }

  private String addErrorMessages(RenderContext renderContext, Set<String> classes, String stringValue)
  {
    // Runs only when forHTML is off. Invalid rich text is logged, gets the errorMessage class, and
    // is replaced by a localized message.
    if (!forHTML)
    {
      Locale locale = renderContext.getLocale();
      String error = RichText.validate(stringValue, locale);
      if (error != null)
      {
        LOG.error(error);
        classes.add("errorMessage");
        stringValue = Constants.I18N.getHtmlString(locale, "invalidRichText");
      }
    }
    return stringValue;
  }

}
