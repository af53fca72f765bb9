/*
 * Lists every module's tasks under their modules, filtered by the given filter, or unfiltered when
 * it is null. It offers no "(none)" leaf, because it uses the short AllEntitiesModel constructor;
 * this class only defines where the tasks come from and the single text column.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules and the tasks each holds, as the filter accepts them.
 */
public class AllTasksModel extends AllEntitiesModel<Task> {

    private static final String[] COLUMN_NAMES = {"name"};

    public AllTasksModel(@Nullable EntityFilter<Task> filter) {
        super("Tasks", COLUMN_NAMES, filter);
    }

    @Override
    protected Collection<Task> getEntities(Module module) {
        return module.getTasks();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // column is ignored; the one column shows the node's localized text.
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
