package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.filter.EntityFilter;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree of the modules and the definitions of one kind each holds, as the filter accepts them.
 *
 * @param <T> The kind of definitions.
 */
public abstract class AllEntitiesModel<T extends Entity> extends AllModuleItemsModel {

    /** The filter of the definitions shown, or <code>null</code> for all. */
    @Nullable
    protected final EntityFilter<T> filter;

    /**
     * Constructs the model over all modules, without "(none)".
     *
     * @param keySuffix The kind of definitions shown.
     * @param columnNames The keys of the column headers.
     * @param filter The filter of the definitions shown, or <code>null</code> for all.
     */
    protected AllEntitiesModel(@NotNull String keySuffix, @NotNull String[] columnNames, @Nullable EntityFilter<T> filter) {
        this(keySuffix, false, null, columnNames, filter);
    }

    /**
     * Constructs the model.
     *
     * @param keySuffix The kind of definitions shown.
     * @param allowNoSelection Set to <code>true</code> when the tree offers "(none)".
     * @param moduleGroups The groups of modules shown, or <code>null</code> for all.
     * @param columnNames The keys of the column headers.
     * @param filter The filter of the definitions shown, or <code>null</code> for all.
     */
    protected AllEntitiesModel(@NotNull String keySuffix, boolean allowNoSelection, @Nullable EnumSet<ModuleGroup> moduleGroups,
            @NotNull String[] columnNames, @Nullable EntityFilter<T> filter) {
        super(keySuffix, allowNoSelection, moduleGroups, columnNames);
        this.filter = filter;
    }

    /**
     * Returns the module's definitions of the kind shown.
     *
     * @param module The module.
     *
     * @return The definitions.
     */
    protected abstract Collection<T> getEntities(Module module);

    /**
     * Returns whether a definition is shown.
     *
     * @param entity The definition.
     * @param componentContext The context of the request.
     *
     * @return <code>true</code> when the filter accepts the definition.
     */
    protected boolean accept(T entity, @NotNull ComponentContext componentContext) {
        return filter == null || filter.accept(entity, componentContext);
    }

    /**
     * Creates the node of a definition.
     *
     * @param entity The definition.
     * @param locale The locale of the label.
     *
     * @return The node.
     */
    protected EntityNode createEntityNode(T entity, Locale locale) {
        return new EntityNode(entity, locale);
    }

    /**
     * Returns the order of the definitions under a module.
     *
     * @param locale The locale of the labels.
     *
     * @return The order.
     */
    protected Comparator<SimpleTreeNode> getChildNodeComparator(@NotNull Locale locale) {
        return new TreeNodeByText(locale);
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
        if (filter != null) {
            filter.init(componentContext);
        }
        super.refresh(componentContext);
    }

    @Override
    protected void addItems(@NotNull ComponentContext componentContext, @NotNull Module module, @NotNull SimpleTreeTableNode moduleNode) {
        Locale locale = componentContext.getLocale();
        Collection<T> entities = getEntities(module);
        if (entities == null) {
            return;
        }
        for (T entity : entities) {
            if (entity instanceof ModuleItem && accept(entity, componentContext)) {
                moduleNode.addChild(createEntityNode(entity, locale));
            }
        }
        moduleNode.sortChildren(getChildNodeComparator(locale));
    }
}
