package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.table2.RowTableViewComponent;
import com.raldaro.wcf.portal.Container;

import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a row table in the report builder, shown by the name of its view.
 */
public class RowTableReportDelegate extends DefaultReportDelegate<RowTableViewComponent> {

    public RowTableReportDelegate(@NotNull RowTableViewComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }
}
