package com.raldaro.wcf.components.chart;

import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.components.export.ExportWizardDirector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The export wizard of a chart: the export wizard of its view, with the chart it exports and the
 * texts of the chart's export panels.
 */
public class ChartExportWizardDirector extends ExportWizardDirector {
  protected static final I18n CHART_I18N = I18n.getInstance("com.raldaro.wcf.components.chart");

  protected final AbstractBaseChart chart;

  public ChartExportWizardDirector(@NotNull AbstractBaseChart chart, @NotNull AjaxDelegate ajax, @Nullable String defaultTitle) {
    super(ajax, defaultTitle);
    this.chart = chart;
  }
}
