package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.label.Label;
import com.raldaro.wcf.portal.Container;

import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a label in the report builder, shown by the name of its view.
 */
public class LabelReportDelegate extends DefaultReportDelegate<Label> {

    public LabelReportDelegate(@NotNull Label viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }
}
