/*
 * Builds a tree-table model of the views in each module, with columns for name, component and
 * purposes. Entities come from each module's view list. Views the current user is not allowed to
 * use are rejected before the inherited acceptance checks run. View rows are rendered through
 * DefinitionUtils, and other nodes show only their text. The filter-by choice is stored here and
 * also pushed into the supplied ViewFilter when there is one.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.core.module.view.filters.ViewFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.util.DefinitionUtils;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All views model.
 *
 */
public class AllViewsModel extends AllEntitiesModel<View>
{
    /**
     * getValueAt expects column indexes 0 to 2, in this order.
     */
    private static final String[] COLUMN_NAMES = {"name", "component", "purposes"};
    /**
     * Defaults to all and is kept even when no filter was given, so getFilterBy returns the last
     * value set.
     */
    private View.FilterBy filterBy = View.FilterBy.all;

    public AllViewsModel(@Nullable ViewFilter filter)
    {
        this(filter, false);
    }

    public AllViewsModel(@Nullable ViewFilter filter,
                         boolean allowNoSelection)
    {
        this(filter, allowNoSelection, null);
    }

    public AllViewsModel(EnumSet<AllModuleItemsModel.ModuleGroup> moduleGroups, @Nullable ViewFilter filter)
    {
        this(filter, false, moduleGroups);
    }

    /**
     * Every public constructor ends here, and moduleGroups is null unless the EnumSet constructor
     * is used. The ViewFilter is passed up as an EntityFilter, and setFilterBy later casts the
     * inherited filter field back to ViewFilter.
     */
    private AllViewsModel(@Nullable ViewFilter filter,
                          boolean allowNoSelection,
                          EnumSet<AllModuleItemsModel.ModuleGroup> moduleGroups)
    {
        super("Views", allowNoSelection, moduleGroups, COLUMN_NAMES, (EntityFilter) filter);
        setUseIdForNone(true);
    }

    public View.FilterBy getFilterBy()
    {
        return filterBy;
    }

    public void setFilterBy(View.FilterBy filterBy)
    {
        this.filterBy = filterBy;
        // With no filter the value is only remembered in this model.
        if (this.filter != null)
        {
            ((ViewFilter) this.filter).setFilterBy(filterBy);
        }
    }

    @Override
    protected Collection<View> getEntities(Module module)
    {
        return module.getViews();
    }

    @Override
    protected boolean accept(View view, @NotNull ComponentContext componentContext)
    {
        // The permission check runs first, so a view the user may not use is dropped before the
        // base class's acceptance logic is consulted.
        if (!view.isAllowed(componentContext.getUser(), componentContext.getUserModuleName()))
        {
            return false;
        }

        return super.accept(view, componentContext);
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column)
    {
        if (node instanceof EntityNode)
        {
            View view = (View) ((EntityNode) node).getEntity();
            return DefinitionUtils.getViewColumnValue(view, column, componentContext.getLocale());
        }
        else
        {
            // Non-entity nodes show text only in the first column, and columns 1 and 2 are blank.
            // The assert fires only with assertions enabled; otherwise any other index also yields
            // an empty string.
            if (column == 0)
            {
                return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
            }
            else
            {
                assert column == 1 || column == 2 : "invalid column index: " + column;
                return "";
            }
        }
    }
}
