package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic entity that represents a separator between layout children.
 */
public class Separator extends ConcreteLayoutChild {
    /** The type associated with this entity */
    public static final Type TYPE = NamespaceLoader.getType("Separator");

    /** Constructor */
    public Separator() {
        // Every separator shares one type, resolved by name when the class loads.
        super(TYPE);
    }

    /**
     * Constructor.
     *
     * @param style the static style associated with this layout child (if any)
     * @param constraint the layout constraint associated with this layout child (if any)
     */
    public Separator(@Nullable KeyedObject style, @Nullable Writable constraint) {
        super(TYPE, style, constraint);
    }

    @Override
    public <T> T accept(@NotNull LayoutChildVisitor<T> visitor) {
        // Double dispatch picks visit(Separator) on the visitor.
        return visitor.visit(this);
    }
}
