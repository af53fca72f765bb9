package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic entity that represents a space between layout children.
 */
public class Spacer extends LayoutChild {
    /** The type associated with this entity */
    public static final Type TYPE = NamespaceLoader.getType("Spacer");

    /** Constructor */
    public Spacer() {
        // Unlike Separator, this extends LayoutChild directly, so it carries only a constraint and
        // no style.
        super(TYPE);
    }

    /**
     * Constructor.
     *
     * @param constraint the layout constraint associated with this layout child (if any)
     */
    public Spacer(@Nullable Writable constraint) {
        super(TYPE, constraint);
    }

    @Override
    public <T> T accept(@NotNull LayoutChildVisitor<T> visitor) {
        // Double dispatch picks visit(Spacer) on the visitor.
        return visitor.visit(this);
    }
}
