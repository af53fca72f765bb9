/*
 * Wraps a metrics view's Ajax rendering around one time-chart delegate created with the view and
 * this delegate as its container. Lookups by an empty id or the chart's id resolve to that chart,
 * other ids go to the base lookup, and rendering is wholly handed to it. Export builds a
 * metrics-specific wizard director from the view's chart, the chart delegate and the view's title
 * text.
 */
package com.raldaro.wcf.components.metrics.component;

import com.raldaro.wcf.components.chart.TimeAjaxChart;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.BaseAjaxDelegate;
import com.raldaro.wcf.portal.components.export.ExportWizardDirector;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The ajax delegate of a metrics chart: it holds the chart's own delegate, under the empty identifier and
 * under the component's, renders through it, and exports through a {@link MetricsChartExportWizardDirector}.
 */
public class AjaxMetrics extends BaseAjaxDelegate<MetricsComponent> {
    @NotNull
    private final TimeAjaxChart chartAjax;

    public AjaxMetrics(@NotNull MetricsComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
        // Created once per delegate, so lookups, rendering and export all share the same chart
        // instance.
        chartAjax = new TimeAjaxChart(viewComponent, this);
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        if (componentId.isEmpty() || componentId.equals(chartAjax.getId())) {
            return chartAjax;
        }
        return super.getComponent(componentId);
    }

    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        chartAjax.render(renderContext);
    }

    @Override
    protected ExportWizardDirector getExportWizardDirector(@NotNull ComponentContext componentContext) {
        return new MetricsChartExportWizardDirector(componentContext, getPath(), EXPORT_WIZARD_ID, viewComponent.getChart(), chartAjax,
                viewComponent.getTitleText(componentContext));
    }
}
