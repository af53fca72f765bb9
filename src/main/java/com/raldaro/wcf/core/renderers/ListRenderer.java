/*
 * Renders a list of values as text, HTML or PDF in one of four styles: comma-separated, vertical,
 * bulleted or numbered. When a value runtime value is configured, its data points replace whatever
 * value the caller passes. Each element is then rendered by its own DataPoint or by the renderer
 * RendererManager picks for it. The show-special-count option collapses the list to its single
 * element, or to a count followed by the configured suffix. Style, suffix and the count flag are
 * instance fields set by setPropertiesFromTreeConfigRoot, so they only apply once it has run.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCTab;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The renderer for list objects.  Supported values include the value types:
 * <code>Object</code> and <code>List</code> objects.
 */
public class ListRenderer extends BaseRenderer {
  private static final Log LOG = LogFactory.getLog(ListRenderer.class);

  /** The valid configuration property keys for list */
  private static final String VALUE            = "value";
  /**
   * Starts with the field defaults: comma-separated style, no runtime value, no special count and
   * an empty suffix.
   */
  private static final ListRenderer DEFAULT_INSTANCE = new ListRenderer();

  //**************************************************************************
  // Variables
  //**************************************************************************

  private boolean showSpecialCount;
  private String  suffix = "";

  /**
   * The runtime value used to get the list of values.
   */
  protected @Nullable RuntimeValue listRV;

  private Style style = Style.commaSeparated;

  //**************************************************************************
  // Class Methods
  //**************************************************************************

  public static ListRenderer getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  //**************************************************************************
  // Override Methods
  //**************************************************************************

  @Override protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig) {

    // RuntimeValue/DataPoint
    if (rootConfig.isSet(VALUE)) {
      // Only replaced when set, so a runtime value from an earlier configuration stays if a later
      // one omits value.
      listRV = (RuntimeValue)rootConfig.get(VALUE);
    }

    // Unlike value, these two are assigned every time, so what getBoolean and getEnumValue return
    // for an unset key becomes the setting.
    showSpecialCount = rootConfig.getBoolean("show-special-count");
    style = rootConfig.getEnumValue("style", Style.class);

    try {
      // If the suffix property cannot be evaluated, the failure is only logged and suffix keeps
      // its previous value, initially the empty string.
      suffix = PropertyAccessor.getString(componentContext, rootConfig, "suffix");
    } catch (RuntimeValueException e) {
      LOG.warn("Error accessing property: "+"suffix", e);
    }
  }

  @Override public boolean rendersList(@NotNull ComponentContext componentContext) {
    return true;
  }

  @Override @NotNull protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
    // A configured runtime value overrides the passed value, and its data points are wrapped as a
    // fixed-size List so the list branch applies.
    if (listRV != null) {
      value = Arrays.asList(listRV.getDataPoints(componentContext));
    }
    return getListText(componentContext, value, renderConfig);
  }

  @Override protected void renderHTMLImpl(@NotNull RenderContext renderContext, @NotNull Appendable out, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {

    if (listRV != null) {
      value = Arrays.asList(listRV.getDataPoints(renderContext));
    }

    if (value instanceof List) {
      List<?> list = (List<?>)value;
      Locale locale = renderContext.getLocale();
      // In this branch a single value is rendered through renderHtmlValue in place of the list, so
      // no list markup or separators are written.
      if (showSpecialCount) {
        renderHtmlValue(getSpecialCount(list), renderContext, out, renderConfig);
      } else {

        // Opens ol or ul only for numbered or bullet styles and only for a non-empty list,
        // matching the closing call after the loop.
        renderHtmlStyleTag(out, list, true);

        int listIndex = 0;
        for (Object obj : list) {
          // Comma-separated and vertical styles put a separator before every element but the
          // first: a br tag for vertical, otherwise the localized separatedChar plus a space.
          // Numbered and bullet items are wrapped in li instead. The listIndex < list.size() test
          // always holds inside this loop.
          if (!style.equals(Style.numbered) && !style.equals(Style.bullets)) {
            if (listIndex != 0 && listIndex < list.size()) {
              if (style.equals(Style.vertical)) {
                out.append("<br/>");
              } else {
                out.append(Constants.I18N.getHtmlString(locale, "separatedChar")).append(" ");
              }
            }
          } else {
            out.append("<li>");
          }
          renderHtmlValue(obj, renderContext, out, renderConfig);

          if (style.equals(Style.numbered) || style.equals(Style.bullets)) {
            out.append("</li>");
          }

          listIndex++;
        }

        renderHtmlStyleTag(out, list, false);
      }
    } else if (value != null) {
      // A non-list value is HTML-escaped and written as plain text, without going through any
      // element renderer.
      out.append(StringEscapeUtils.escapeHtml(value.toString()));
    }
  }

  @Override protected void renderPDFImpl(@NotNull RenderPDFContext pdfContext, @Nullable Object value, @Nullable RenderConfig renderConfig) throws IOException {

    if (listRV != null) {
      value = Arrays.asList(listRV.getDataPoints(pdfContext));
    }

    if (value instanceof List) {
      if (showSpecialCount) {
        // For PDF the special count is handed to the base renderer with the whole list, unlike
        // HTML, which renders getSpecialCount's result.
        super.renderPDFImpl(pdfContext, value, renderConfig);
      } else if (!((List<?>)value).isEmpty()) {

        int i = 1;
        boolean first = true;
        JCTextStyle textStyle = pdfContext.getPDFTextStyle();
        JCFrame jcFrame = pdfContext.getPDFCurrentFrame();

        // A tab stop 30 points in is added to the current text style, and numbered and bullet
        // items tab to it before their marker; nothing here removes it afterwards.
        JCTab tab = new JCTab(new JCUnit.Measure(JCUnit.POINTS, 30));
        tab.setTabAlignment(4);
        textStyle.addTab(tab);

        for (Object obj : (List<?>)value) {
          // An EndOfFrameException for one item is logged, a localized error message is rendered,
          // and the loop goes on to the next item. i advances only after a successful item, so the
          // next item takes the failed one's number.
          try {
            if (first) {
              first = false;
            } else {
              // Only comma-separated items share a line; in every other style each item after the
              // first starts a new line.
              if (style.equals(Style.commaSeparated)) {
                pdfContext.renderText(", ");
              } else {
                jcFrame.newLine(textStyle);
              }
            }
            renderListItemToPDF(pdfContext, renderConfig, obj, i);
            i++;
          } catch (EndOfFrameException e) {
            LOG.warn("Error rendering: " + id, e);
            String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
            pdfContext.renderError(msg);
          }
        }
      }
    } else if (value != null) {
      try {
        pdfContext.renderText(value.toString());
      } catch (EndOfFrameException e) {
        LOG.warn("Error rendering: " + id, e);
        String msg = Constants.I18N.getString(pdfContext.getLocale(), "rendererPDFError");
        pdfContext.renderError(msg);
      }
    }
  }

  //**************************************************************************
  // Private Methods
  //**************************************************************************

  private void renderListItemToPDF(RenderPDFContext pdfContext, RenderConfig renderConfig, Object value, int index)
      throws IOException, EndOfFrameException {

    JCFrame jcFrame = pdfContext.getPDFCurrentFrame();
    JCTextStyle textStyle = pdfContext.getPDFTextStyle();

    // Numbered items show their 1-based index after the tab, e.g. "2. " for the second item.
    if (style.equals(Style.numbered)) {
      jcFrame.tab(textStyle);
      pdfContext.renderText(index + ". ");
    } else if (style.equals(Style.bullets)) {
      jcFrame.tab(textStyle);
      // The bullet is a filled black circle drawn in its own frame and embedded inline. It uses a
      // clone of the draw style, so setting the fill colour leaves the context's draw style
      // unchanged.
      JCFrame frame = new JCFrame();
      JCDrawStyle drawStyle = (JCDrawStyle)pdfContext.getPDFDrawStyle().clone();
      drawStyle.setFillForegroundColor(Color.BLACK);
      frame.fillCircle(drawStyle, new JCUnit.Point(0, 0), new JCUnit.Measure(JCUnit.POINTS, 2));

      pdfContext.setPDFEmbedAlignment(4);
      jcFrame.embedFrame(textStyle, frame);

      pdfContext.renderText("  ");
    }

    renderPDFValue(value, pdfContext, renderConfig);
  }

  /**
   * A one-element list yields that element itself. Otherwise the result is the size and the
   * suffix, e.g. 3 elements with suffix "items" give "3 items", and an empty list with an empty
   * suffix gives "0 ".
   */
  private Object getSpecialCount(List<?> list) {
    return list.size() == 1 ? list.get(0) : list.size() + " " + suffix;
  }

  private void renderHtmlStyleTag(Appendable out, List<?> list, boolean start) throws IOException {
    if (!list.isEmpty()) {
      if (style.equals(Style.numbered)) {
        out.append(start ? "<ol>" : "</ol>");
      } else if (style.equals(Style.bullets)) {
        out.append(start ? "<ul>" : "</ul>");
      }
    }
  }

  /**
   * Builds bracketed text such as [a, b] from each element's rendered text, or [] for an empty
   * list. A non-list value gives its toString and null gives an empty string.
   */
  @NotNull private String getListText(@NotNull ComponentContext componentContext, @Nullable Object value, @Nullable RenderConfig renderConfig) {
    String sValue;

    if (value instanceof List) {
      if (showSpecialCount) {
        sValue = getSpecialCount((List<?>)value).toString();
      } else {
        StringBuilder listSB = new StringBuilder(256);

        boolean first = true;
        listSB.append("[");
        for (Object listValue : (List<?>)value) {
          if (first) {
            first = false;
          } else {
            listSB.append(", ");
          }
          listSB.append(getTextValue(listValue, componentContext, renderConfig));
        }
        listSB.append("]");

        sValue = listSB.toString();
      }
    } else if (value != null) {
      sValue = value.toString();
    } else {
      sValue = "";
    }
    return sValue;
  }

  private static void renderHtmlValue(@Nullable Object                                               value,
                                      @NotNull RenderContext renderContext,
                                      @NotNull Appendable out,
                                      @Nullable RenderConfig renderConfig
                                      ) throws IOException {

    // If a DataPoint's real value is itself a DataPoint, the inner one renders instead; only one
    // level is unwrapped. If evaluating the real value fails, that is logged and the outer data
    // point renders.
    if (value instanceof DataPoint) {
      DataPoint dp = (DataPoint)value;
      try {
        // render the nested data point if the real value is one
        Object v = dp.getRealValue(renderContext);
        if (v instanceof DataPoint) {
          dp = (DataPoint) v;
        }
      } catch (RuntimeValueException e) {
        LOG.warn("error evaluating datapoint value : " + dp.toString());
      }
      dp.renderHTML(renderContext, out, renderConfig);
    } else {
      // Any other value, null included, goes to whichever renderer RendererManager returns for it
      // and the context.
      RendererManager.getRenderer(value, renderContext)
              .renderHTML(renderContext, out, value, renderConfig);
    }
  }

  @NotNull private static String getTextValue(@Nullable Object value, @NotNull ComponentContext componentContext, @Nullable RenderConfig renderConfig) {
    if (value instanceof DataPoint) {
      return ((DataPoint)value).getRenderedText(componentContext, renderConfig);
    } else {
      return RendererManager.getRenderer(value, componentContext)
          .getRenderedText(componentContext, value, renderConfig);
    }
  }

  private static void renderPDFValue(
      @Nullable Object            value,
      @NotNull RenderPDFContext   pdfContext,
      @Nullable RenderConfig renderConfig
  ) throws IOException {
    if (value instanceof DataPoint) {
      ((DataPoint)value).renderPDF(pdfContext, renderConfig);
    } else {
      RendererManager.getRenderer(value, pdfContext)
          .renderPDF(pdfContext, value, renderConfig);
    }
  }

  /**
   * Style is an renderer's attribute that describe how he render it
   */
  private enum Style {
    commaSeparated, vertical, bullets, numbered
  }
}
