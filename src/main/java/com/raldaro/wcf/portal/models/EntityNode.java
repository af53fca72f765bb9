package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The node of a definition (a view, an association and so on) in a tree of modules and their definitions: identified by the
 * definition's fully qualified id and labelled with its display name.
 */
public class EntityNode extends SimpleTreeTableNode {

    /** The definition. */
    @NotNull
    private final Entity entity;

    /**
     * Constructs the node.
     *
     * @param entity The definition.
     * @param locale The locale of the label.
     */
    public EntityNode(@NotNull Entity entity, @NotNull Locale locale) {
        super(((ModuleItem) entity).getFullyQualifiedId(), entity.getDisplayName(locale), entity.getContextHelp(locale), true);
        this.entity = entity;
    }

    /**
     * Returns the definition.
     *
     * @return The definition.
     */
    @NotNull
    public Entity getEntity() {
        return entity;
    }
}
