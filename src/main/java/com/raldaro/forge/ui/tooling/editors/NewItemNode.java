package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node used when editing lists of items.
 */
public class NewItemNode<T> extends BaseTableNode<T> {
    // *** Static and Instance Members ***
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("NewItemNode");

    // *** Constructors ***
    /**
     * Creates a new instance of the node as used in a list.
     */
    public NewItemNode() {
        // Placeholder with no object, kept as the last row of a list so a new entry can be added.
        super(TYPE, null);
    }

    /**
     * Placeholder row nested under the given parent node.
     */
    public NewItemNode(@NotNull BaseTableNode<?> parentNode) {
        super(TYPE, null, parentNode);
    }

    // *** Getters and Setters ***
    @Override
    @Nullable
    protected Object getPropertyValue(@NotNull String property, @NotNull Locale locale) {
        // Every property reads as null, so the placeholder row shows empty cells.
        return null;
    }
}
