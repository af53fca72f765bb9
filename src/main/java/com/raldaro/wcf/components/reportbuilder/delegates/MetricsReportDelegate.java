package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.portal.wrapper.MetricsWrapper;
import com.raldaro.wcf.portal.Container;

import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a metrics reportlet in the report builder, shown by the name of its view.
 */
public class MetricsReportDelegate extends DefaultReportDelegate<MetricsWrapper> {

    public MetricsReportDelegate(@NotNull MetricsWrapper viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }
}
