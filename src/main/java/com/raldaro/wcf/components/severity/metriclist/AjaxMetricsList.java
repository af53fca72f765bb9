/*
 * Writes the metrics list view as one HTML table, with a row for each metric item in list order.
 * renderComponent refreshes the configuration, then writes each row's label, an optional sparkline
 * cell, the value and the severity icon. renderRowActions adds the row's click and hover handlers,
 * tagged with the row's position.
 */
package com.raldaro.wcf.components.severity.metriclist;

import com.raldaro.wcf.components.renderer.other.TimePlotRenderer;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Renders each item as a table row, as PDFMetricsList prints it: label, optional sparkline, value
 * and severity icon. A row answers the view's selection and dwell actions with its rowIndex.
 */
public class AjaxMetricsList extends BaseAjaxDelegate<MetricsListComponent> {

  public AjaxMetricsList(@NotNull MetricsListComponent viewComponent, @NotNull Container container) {
    super(viewComponent, container);
  }

  @Override
  protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
    try {
      viewComponent.refreshConfig(renderContext);
    }
    catch (RuntimeValueException rve) {
      outputErrorRenderer(renderContext, rve, false);
      return;
    }

    // An empty item list shows the null renderer instead of an empty table.
    if (viewComponent.getMetricItems().isEmpty()) {
      outputNullRenderer(renderContext, false);
      return;
    }

    Writer out = renderContext.getOut();
    out.append("<table class=\"metricsList\">");
    int rowIndex = 0;
    for (MetricsListComponent.MetricItem metricItem : viewComponent.getMetricItems()) {
      out.append("<tr");
      // Runs while the <tr tag is still open, so the handlers land as attributes of the row.
      renderRowActions(renderContext, rowIndex);
      out.append("><td>");
      metricItem.getLabel(renderContext, viewComponent.grouping).renderHTML(renderContext, out);
      out.append("</td>");

      // When history is shown, every row gets this cell, left empty for an item without a metric,
      // so the columns stay aligned.
      if (viewComponent.showHistory()) {
        out.append("<td>");
        DataObject metric = metricItem.getMetric();
        if (metric != null) {
          TimePlotRenderer.getInstance(100, 18, true, "property").renderHTML(renderContext, out, metric);
        }
        out.append("</td>");
      }

      out.append("<td>");
      metricItem.getValue().renderHTML(renderContext, out);
      out.append("</td><td><img src=\"").append(metricItem.getSeverity().getIconURL(renderContext))
         .append("\" alt=\"").append(metricItem.getAlt(renderContext.getLocale())).append("\"/></td></tr>");
      // rowIndex counts items from 0 in the order getMetricItems returns them; it is the index
      // sent with the row's actions.
      rowIndex++;
    }
    out.append("</table>");
  }

  private void renderRowActions(@NotNull RenderContext renderContext, int rowIndex) throws IOException {
    Writer out = renderContext.getOut();
    if (viewComponent.isActionDefined("selection")) {
      // Each attribute here opens and closes its own quote, since no attribute is left open around
      // the tag.
      out.append(" style=\"cursor: pointer;\" onclick=\"");
      getActionScriptHandler(ActionScriptHandler.Type.normal, "selection").setParameter("rowIndex", String.valueOf(rowIndex)).render(out);
      out.append("\"");
    }
    if (viewComponent.isActionDefined("dwell")) {
      out.append(" onmouseover=\"");
      getActionScriptHandler(ActionScriptHandler.Type.dwell, "dwell").setParameter("rowIndex", String.valueOf(rowIndex)).render(out);
      out.append("\"");
    }
  }
}
