package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.DefaultHeaderRenderer;
import com.raldaro.wcf.portal.components.table.Table;

import org.jetbrains.annotations.NotNull;

/**
 * The header renderer of a configured table: a header with a dwell action shows the dwell in
 * place of the header's own tooltip.
 */
public class DefaultComponentHeaderRenderer extends DefaultHeaderRenderer {
    protected final BaseRowTable viewComponent;

    public DefaultComponentHeaderRenderer(@NotNull Table table, @NotNull BaseRowTable viewComponent) {
        super(table);
        this.viewComponent = viewComponent;
    }

    @Override
    protected boolean shouldRenderToolTip(@NotNull ComponentContext componentContext, @NotNull String headerId,
                                          boolean lastHeaderLevel) {
        return !viewComponent.shouldCreateControlForHeader(componentContext, "dwell_header", headerId, lastHeaderLevel);
    }
}
