/*
 * Lists the icons of every module under their modules, filtered by an optional entity filter, with
 * no "(none)" leaf. The constructor is private, so instances come only from the nested Builder.
 * Its filter stays null, meaning all icons are shown, unless filter is called before build.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modules and the icons each holds, as the filter accepts them.
 */
public class AllIconsModel extends AllEntitiesModel<Icon> {

    private static final String[] COLUMN_NAMES = {"name"};

    private AllIconsModel(@Nullable EntityFilter<Icon> filter) {
        super("Icons", COLUMN_NAMES, filter);
    }

    /**
     * Builds the model.
     */
    public static class Builder {

        private EntityFilter<Icon> filter;

        /**
         * Returns this builder so calls can be chained; a later call replaces the filter set by an
         * earlier one.
         */
        public Builder filter(@Nullable EntityFilter<Icon> filter) {
            this.filter = filter;
            return this;
        }

        public AllIconsModel build() {
            return new AllIconsModel(filter);
        }
    }

    @Override
    protected Collection<Icon> getEntities(Module module) {
        return module.getIcons();
    }

    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        // There is a single column, so each node's localized text is returned whatever column is
        // asked for.
        return ((SimpleTreeTableNode) node).getText(componentContext.getLocale());
    }
}
