package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple/basic layout.
 */
@ConstructorRequiresType
public class Layout extends ConcreteLayoutChild {

    /**
     * Constructor
     *
     * @param type the type represented by this instance
     */
    public Layout(@NotNull Type type) {
        // Children start null, so getChildren returns an empty list and isSet reports false.
        super(type);
    }

    /**
     * Constructor
     *
     * @param type the type represented by this instance
     * @param children the children of this layout
     */
    public Layout(@NotNull Type type, @NotNull List<? extends LayoutChild> children) {
        super(type);
        // The list is stored as given, not copied.
        this.children = children;
    }

    /**
     * Constructor
     *
     * @param type the type represented by this instance
     * @param staticStyle the static style associated with this layout child (if any)
     * @param constraint the constraint associated with this layout child
     * @param children the children of this layout
     */
    public Layout(
        @NotNull Type type,
        @Nullable KeyedObject staticStyle,
        @NotNull Writable constraint,
        @NotNull List<? extends LayoutChild> children) {

        super(type, staticStyle, constraint);
        this.children = children;
    }

    /**
     * Get the children of this layout.
     *
     * @return the children of this layout. Will not be null but may be empty.
     */
    public @NotNull List<? extends LayoutChild> getChildren() {
        // Never returns null. The shared empty list cannot be modified.
        return children != null ? children : Collections.<LayoutChild>emptyList();
    }

    @Override
    public <T> T accept(@NotNull LayoutChildVisitor<T> visitor) {
        // Double dispatch picks visit(Layout) on the visitor.
        return visitor.visit(this);
    }

    /**
     * @see ConcreteLayoutChild#isSet(Property)
     */
    @Override
    public boolean isSet(@NotNull Property property) {
        String name = property.getName();
        if ("children".equals(name)) {
            // An empty children list counts as unset.
            return children != null && !children.isEmpty();
        } else {
            return super.isSet(property);
        }
    }

    @Override
    protected @Nullable Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        if ("children".equals(name)) {
            // Returns the raw field, which may be null, unlike getChildren.
            return children;
        } else {
            return super.getImpl(property, name, locale);
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value) {
        if ("children".equals(name)) {
            // The unchecked cast does not check element types. A non-List value throws
            // ClassCastException.
            List<? extends LayoutChild> tmp = (List<? extends LayoutChild>) value;
            children = tmp;
        } else {
            super.setImpl(property, name, value);
        }
    }

    private List<? extends LayoutChild> children;
}
