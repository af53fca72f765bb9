/*
 * Makes the time-chart export wizard preview a metrics chart by chaining factory overrides. The
 * director builds a metrics preview panel, and that panel builds a metrics preview root component.
 * Before rendering, the root component checks whether the AJAX delegate is an AjaxMetrics. If so,
 * and the component it returns for the empty id is itself an AjaxDelegate, that component replaces
 * the delegate. All other behaviour comes from the time-chart classes.
 */
package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.chart.AbstractBaseChart;
import com.raldaro.wcf.components.chart.BaseTimeAjaxChart;
import com.raldaro.wcf.components.chart.TimeChartExportWizardDirector;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.components.export.ExportWizardDirector;
import com.raldaro.wcf.portal.portalcomponents.BaseRootComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Custom export for metrics charts
  */
public class MetricsChartExportWizardDirector extends TimeChartExportWizardDirector {

    public MetricsChartExportWizardDirector(@NotNull ComponentContext componentContext,
                                            @NotNull String parentPath,
                                            @NotNull String wizardId,
                                            @NotNull AbstractBaseChart chart,
                                            @NotNull BaseTimeAjaxChart<?> chartAjax,
                                            @Nullable String defaultTitle) {
        super(componentContext, parentPath, wizardId, chart, chartAjax, defaultTitle);
    }

    @Override
    @NotNull
    protected ExportWizardDirector.ReportPreviewPanel createNewReportPreviewPanel(final String path) {
        // Overrides the factory hook and passes the path on unchanged.
        return new MetricsChartReportPreviewPanel(path);
    }

    /**
     * Describes preview panel; uses a {@link MetricsChartPreviewRootComponent} as root component.
     */
    protected class MetricsChartReportPreviewPanel extends TimeChartExportWizardDirector.TimeChartReportPreviewPanel {
        protected MetricsChartReportPreviewPanel(@NotNull String wizardPath) {
            super(wizardPath);
        }

        @Override
        @NotNull
        protected TimeChartExportWizardDirector.PreviewRootComponent createPreviewRootComponent(@NotNull FragmentContext fragmentContext) {
            // The root takes id "root" and this panel as its container. The cast to
            // PortalComponentContext supplies the portal session and throws ClassCastException for
            // any other FragmentContext.
            return new MetricsChartPreviewRootComponent("root", this, viewWindow, ((PortalComponentContext) fragmentContext).getPortalSession(), getRootViewComponent(fragmentContext));
        }

    }

    /**
     * Root component for preview page
     */
    public static class MetricsChartPreviewRootComponent extends TimeChartExportWizardDirector.PreviewRootComponent {
        public MetricsChartPreviewRootComponent(@NotNull String id, @NotNull Container container, Window window, @NotNull PortalSession portalSession, @NotNull BaseRootComponent.RootViewComponentForAjax viewComponent) {
            super(id, container, window, portalSession, viewComponent);
        }

        @Override
        public void renderValid(@NotNull RenderContext renderContext, AjaxDelegate ajax) throws IOException {
            // If the delegate is not AjaxMetrics, or its "" component is not an AjaxDelegate, the
            // original delegate is passed on unchanged.
            if (ajax instanceof AjaxMetrics) {
                Component c = ((AjaxMetrics) ajax).getComponent("");
                if (c instanceof AjaxDelegate) {
                    ajax = (AjaxDelegate) c;
                }
            }
            super.renderValid(renderContext, ajax);
        }
    }
}
