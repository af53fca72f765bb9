package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules and the queries each holds, as the filter accepts them.
 */
public class AllQueriesModel extends AllEntitiesModel<QueryEntity> {

    private static final String[] COLUMN_NAMES = {"name"};

    /**
     * @param filter The filter of the queries shown, or <code>null</code> for all.
     * @param allowNoSelection Set to <code>true</code> when the tree offers "(none)".
     * @param useIdForNone Set to <code>true</code> to label "(none)" with its identifier.
     */
    public AllQueriesModel(@Nullable EntityFilter<QueryEntity> filter, boolean allowNoSelection, boolean useIdForNone) {
        super("Queries", allowNoSelection, null, COLUMN_NAMES, filter);
        setUseIdForNone(useIdForNone);
    }

    @Override
    protected Collection<QueryEntity> getEntities(Module module) {
        return module.getQueries();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
