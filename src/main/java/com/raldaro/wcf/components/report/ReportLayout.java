package com.raldaro.wcf.components.report;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The report view: its windows are the report's parts, one under another, headers and footers
 * among them; the report's title is handed to the headers and footers as "reportTitle".
 */
public class ReportLayout extends BaseContainerViewComponent {
    /** The title of the report, as of the last time the context was set up. */
    String titleText;

    public ReportLayout(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        super.initContext(componentContext);
        titleText = getTitleText(componentContext);
    }
}
