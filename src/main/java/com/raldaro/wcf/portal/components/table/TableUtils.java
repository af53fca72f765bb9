/*
 * Static helpers shared by table rendering. renderHTML writes one cell, sending null and failed
 * values to the null and error renderers that the table's TableState picks per column, letting a
 * DataPoint render itself, and escaping any other value as text. Other helpers draw the
 * running-process and customizer icons as images with tooltip and click scripts, turn a runtime
 * value into a list, and evaluate a column's visible setting, defaulting to visible on null or on
 * failure.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.Constants;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableUtils {
  private static final Log LOG = LogFactory.getLog(TableUtils.class);

  // attributes for the customizer and running process icons
  private static final String[] STYLE_ATTRS = {"style", "cursor: pointer; vertical-align: middle"};
  private static final String[] MOUSE_OUT_ATTRS = {"onmouseout", "ImageHover.mouseOut(event)"};
  private static final String[] DISABLED_STYLE = {"style", "vertical-align: middle"};
  private static final String[] EMPTY_ON_CLICK = {"onclick", ""};
  /**
   * HIDDEN_STYLE keeps the icon's layout space while hiding it; NONE_DISPLAYED_STYLE removes it
   * from layout.
   */
  private static final String[] HIDDEN_STYLE = {"style", "visibility: hidden; cursor: pointer"};
  private static final String[] NONE_DISPLAYED_STYLE = {"style", "display: none; cursor: pointer"};

  private TableUtils() {
  }

  /**
   * Cases in order: null is sent to the null renderer only when useNullRenderer is set, otherwise
   * nothing is written; a DataPoint with an exception always goes to the error renderer; a
   * DataPoint holding null is treated like null; a DataPoint with a value renders itself; anything
   * else is written as escaped text.
   */
  public static void renderHTML(@NotNull Table table, @NotNull Appendable out, @NotNull RenderContext renderContext, @Nullable Object value, int column, @Nullable RenderConfig renderConfig, boolean useNullRenderer) throws IOException {
    if (value == null) {
      if (useNullRenderer) {
        outputNullValue(out, table, renderContext, column, renderConfig);
      }
    } else if (value instanceof DataPoint) {
      DataPoint dataPoint = (DataPoint) value;
      RuntimeValueException exception = dataPoint.getException();
      if (exception == null) {
        if (!dataPoint.isNull()) {
          // On the AJAX path out is not passed on, so this method writes nothing to it.
          if (renderConfig instanceof Table.TableRenderConfig && (((Table.TableRenderConfig) renderConfig).isRenderToAjax())) {
            ((DataPoint) value).renderAJAX(renderContext, renderConfig);
          } else {
            ((DataPoint) value).renderHTML(renderContext, out, renderConfig);
          }
        } else if (useNullRenderer) {
          outputNullValue(out, table, renderContext, column, renderConfig);
        }
      } else {
        outputErrorRenderer(out, table, renderContext, exception, column, renderConfig);
      }
    } else {
      // HTML-escaped, e.g. "a<b" becomes "a&lt;b".
      out.append(StringEscapeUtils.escapeHtml(value.toString()));
    }
  }

  // Common error handler when a RuntimeValueException occurs within a Table.
  public static void outputErrorRenderer(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, @NotNull RuntimeValueException exception, int column, @Nullable RenderConfig renderConfig) throws IOException {
    // This overload always logs the stack trace and leaves out the view and user details.
    outputErrorRenderer(out, table, renderContext, exception, column, renderConfig, true, false);
  }

  public static void outputErrorRenderer(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, @NotNull Exception exception, int column, @Nullable RenderConfig renderConfig, boolean logStackTrace) throws IOException {
    // This overload always adds view and user details; the caller decides whether the stack trace
    // is logged.
    outputErrorRenderer(out, table, renderContext, exception, column, renderConfig, logStackTrace, true);
  }

  // addExtraLogInfo adds the view and user to the logged message
  private static void outputErrorRenderer(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, @NotNull Exception exception, int column, @Nullable RenderConfig renderConfig, boolean logStackTrace, boolean addExtraLogInfo) throws IOException {
    // The cell output is written before logging, so if rendering throws IOException nothing is
    // logged.
    ErrorRenderer errorRenderer = table.getTableState().getCellErrorRenderer(renderContext, column);
    errorRenderer.renderHTML(renderContext, out, exception, renderConfig);
    // With a stack trace the exception goes to the logger; without one only its toString() is put
    // into the message.
    if (logStackTrace) {
      String msg = "Error renderering cell";
      if (addExtraLogInfo) {
        msg = LogUtils.addViewAndUserToMessage(msg);
      }
      LOG.warn(msg, exception);
    } else {
      String msg = "Error rendering cell " + exception.toString();
      if (addExtraLogInfo) {
        msg = LogUtils.addViewAndUserToMessage(msg);
      }
      LOG.warn(msg);
    }
  }

  // Common null value handler, when data point is not available.
  public static void outputNullValue(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, int column, @Nullable RenderConfig renderConfig) throws IOException {
    // The null renderer is always handed a null value.
    NullRenderer nullRenderer = table.getTableState().getCellNullRenderer(renderContext, column);
    nullRenderer.renderHTML(renderContext, out, null, renderConfig);
  }

  /**
   * isDisplayed picks the style: true gives visibility: hidden, false gives display: none.
   * Clicking calls stopProcessTimer on the component whose id is tableId.
   */
  public static void renderRunningProcessIcon(@NotNull Appendable out, @NotNull RenderContext renderContext, @Nullable String imageId, @NotNull String tableId, @NotNull String width, @NotNull String height, boolean isDisplayed) throws IOException {
    StringBuilder sb = new StringBuilder("Tooltip.setupFromText(this, '");
    String title = Constants.I18N.getString(renderContext.getLocale(), "runningProcess");
    // The title is escaped for JavaScript because it sits inside a single-quoted string in the
    // onmouseover handler.
    sb.append(StringEscapeUtils.escapeJavaScript(title));
    sb.append("', true);");
    final String[] style;
    if (isDisplayed) {
      style = HIDDEN_STYLE;
    } else {
      style = NONE_DISPLAYED_STYLE;
    }
    // Each inner array is one attribute name followed by its value.
    String[][] attrs = new String[][]{
        style,
        {"onmouseover", sb.toString()},
        {"onclick", "return Component.invoke('" + tableId + "','stopProcessTimer');"},
    };
    String themeUrl = renderContext.getTheme().getRequestUrl();
    String iconUrl = themeUrl + "/images/busy/medium.gif";
    RenderUtils.renderImage(out, renderContext.getContextPath(), null, renderContext.getLocale(), iconUrl, null, imageId, width, height, attrs);
  }

  /**
   * Writes to the context's own writer rather than a passed Appendable; the image id is guid plus
   * "_TableCustomizer" and the size is fixed at 10 by 10. Disabled icons drop the pointer cursor
   * and get an empty onclick, but keep the tooltip and hover handlers.
   */
  public static void renderCustomizerIcon(@NotNull RenderContext renderContext, @NotNull String guid, boolean disabled) throws IOException {
    Writer out = renderContext.getOut();
    StringBuilder sb;
    String themeUrl = renderContext.getTheme().getRequestUrl();
    String iconUrl = themeUrl + "/images/window-decorations/edit" + renderContext.getUserAgent().getImageExt();
    sb = new StringBuilder("Tooltip.setupFromText(this, '");
    String title = Constants.I18N.getHtmlString(renderContext.getLocale(), "customizer");
    sb.append(StringEscapeUtils.escapeJavaScript(title));
    sb.append("'); ImageHover.mouseOver(event)");
    String[][] attrs;
    String[] style;
    String[] onClick;
    if (disabled) {
      style = DISABLED_STYLE;
      onClick = EMPTY_ON_CLICK;
    } else {
      style = STYLE_ATTRS;
      onClick = new String[]{"onclick", "Table.invokeCustomizer(event, '" + guid + "');"};
    }
    attrs = new String[][]{style, {"onmouseover", sb.toString()}, MOUSE_OUT_ATTRS, onClick};
    RenderUtils.renderImage(out, renderContext.getContextPath(), null, renderContext.getLocale(), iconUrl, null, guid + "_TableCustomizer", "10", "10", attrs);
  }

  /**
   * A List value is returned as the same instance; another Collection is copied into a new
   * ArrayList in its iteration order; a single non-null value becomes a one-element list and null
   * an empty list, both unmodifiable. For example, "x" gives [x].
   */
  @NotNull
  public static List<Object> convertToList(@NotNull RuntimeValue rv, @NotNull ComponentContext componentContext) throws RuntimeValueException {
    Object value = rv.getValue(componentContext);
    final List<Object> resultList;
    if (value instanceof List) {
      List<Object> list = (List) value;
      resultList = list;
    } else if (value instanceof Collection) {
      resultList = new ArrayList<Object>((Collection) value);
    } else if (value != null) {
      resultList = Collections.singletonList(value);
    } else {
      resultList = Collections.emptyList();
    }
    return resultList;
  }

  /**
   * Visible unless the value converts to false: null is visible, and a value that conversion
   * rejects with IllegalArgumentException is logged and treated as visible.
   */
  public static boolean evaluateColumnVisibility(@Nullable Object value, @NotNull ComponentContext componentContext) {
    if (value instanceof RuntimeValue) {
      try {
        value = ((RuntimeValue) value).getValue(componentContext);
      } catch (RuntimeValueException e) {
        // If evaluation fails, value is still the RuntimeValue object itself, and that is what
        // reaches the conversion below.
        LOG.error(LogUtils.addViewAndUserToMessage("failed to evaluate 'visible' property"), e);
      }
    }
    if (value == null) {
      // To be visible
      return true;
    }
    try {
      return ConversionUtils.convertToBoolean(value);
    } catch (IllegalArgumentException e) {
      LOG.error(LogUtils.addViewAndUserToMessage(e.getMessage()), e);
    }
    return true;
  }
}
