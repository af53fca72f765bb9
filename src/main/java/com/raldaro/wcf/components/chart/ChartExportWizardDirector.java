package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.components.export.ExportWizardDirector;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The export wizard of a chart: the export wizard of its view, with the chart it exports and the
 * texts of the chart's export panels. Its first panel offers the chart image beside the view's outputs.
 */
public class ChartExportWizardDirector extends ExportWizardDirector {
  protected static final I18n CHART_I18N = I18n.getInstance("com.raldaro.wcf.components.chart");

  /**
   * The export type of the chart image, which the chart's AJAX delegate renders from the wizard.
   */
  public static final String EXPORT_CHART_IMAGE = "chartImage";

  protected final AbstractBaseChart chart;

  public ChartExportWizardDirector(@NotNull AbstractBaseChart chart, @NotNull AjaxDelegate ajax, @Nullable String defaultTitle) {
    super(ajax, defaultTitle);
    this.chart = chart;
    this.exportTypePanel = new ChartExportTypePanel();
  }

  /**
   * The export type panel of a chart: the chart image, then the types that the view's outputs support.
   */
  protected class ChartExportTypePanel extends ExportTypePanel {
    @Override
    protected void renderExportTypes(@NotNull RenderContext renderContext, @NotNull Writer out) throws IOException {
      out.append("<tr><td>");
      RenderUtils.renderRadio(out, "exportType", EXPORT_CHART_IMAGE, EXPORT_CHART_IMAGE.equals(exportType), false, (String[][]) null);
      RenderUtils.renderLabel(out, CHART_I18N, renderContext.getLocale(), "exportTypeChartImage");
      out.append("</td></tr>");
      super.renderExportTypes(renderContext, out);
    }
  }
}
