/*
 * Lists the functions of every module, system and user alike, grouped under their modules, with an
 * optional "(none)" leaf. AllEntitiesModel builds the tree and applies the filter; this class only
 * supplies each module's functions and the single name column.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules and the functions each holds, as the filter accepts them.
 */
public class AllFunctionsModel extends AllEntitiesModel<Function> {

    private static final String[] COLUMN_NAMES = {"name"};

    public AllFunctionsModel(@Nullable EntityFilter<Function> filter, boolean allowNoSelection) {
        super("Functions", allowNoSelection, null, COLUMN_NAMES, filter);
    }

    @Override
    protected Collection<Function> getEntities(Module module) {
        return module.getFunctions();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // There is only one column, so column is ignored and every node, whether module or
        // function, shows its text in the request's locale.
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
