package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A virtual node used to represent items in a collection value.
 */
public class ListItemNode extends BaseTableNode<Object> {
    // *** Static and Instance Members ***
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ListItemNode");

    /**
     * The index of this object within the collection.
     */
    private final int index;

    // *** Constructors ***

    /**
     * Creates a new virtual node for an collection item.
     *
     * @param object     The object contained in the node.
     * @param index      The index within the collection of this object.
     * @param parentNode The parent node of this object.
     */
    protected ListItemNode(@Nullable Object object, int index, @NotNull GenericPropertyNode parentNode) {
        super(TYPE, object, parentNode);
        this.index = index;
    }

    // *** Getters and Setters ***

    /**
     * Uses the value editor of the parent node.
     */
    public Type getValueEditor() {
        return parentNode.getValueEditor();
    }

    /**
     * Resolves the text and value type of this item from the parent property node.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale locale) {
        // The parent must be a GenericPropertyNode, since the item's value type comes from the
        // parent's property.
        final Type valueType = ((GenericPropertyNode) parentNode).getValueType();
        if ("text".equals(pName)) {
            if (object != null) {
                return object.toString();
            } else {
                // A null item is displayed as the name of its value type.
                return valueType.getResolvableName();
            }
        } else if ("valueType".equals(pName)) {
            return valueType;
        } else {
            return super.getImpl(property, pName, locale);
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * Two nodes are equal when they share the parent's property and index, whatever object they
     * hold. Nodes for the same slot therefore match even after the value changes.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ListItemNode)) {
            return false;
        }

        final ListItemNode that = (ListItemNode) o;

        if (!((GenericPropertyNode) parentNode).getProp().equals(((GenericPropertyNode) that.parentNode).getProp())) {
            return false;
        }
        if (index != that.index) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        result = (parentNode != null ? parentNode.hashCode() : 0);
        // Standard 31-multiplier combination of the parent's hash and the index.
        result = 31 * result + index;
        return result;
    }
}
