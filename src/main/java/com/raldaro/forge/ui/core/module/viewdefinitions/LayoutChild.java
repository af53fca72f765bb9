/*
 * Base for the elements of a view layout: it holds an optional constraint and an identifier fixed
 * at construction, and exposes the constraint as a named property through isSet, getImpl and
 * setImpl. Subclasses handle their own property names first and pass any other name down to these
 * methods. Each subclass implements accept to call the matching visitor overload.
 */
package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.BaseWritable;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LayoutChild extends BaseWritable {
    protected Writable constraint;
    private final String guid;

    protected LayoutChild(@NotNull Type type) {
        this(type, null);
    }

    protected LayoutChild(@NotNull Type type, @Nullable Writable constraint) {
        super(type);
        this.constraint = constraint;
        // Computed once from hashCode while constructing, so an instance with hashCode 12345 keeps
        // "lc12345" for its whole life.
        this.guid = "lc" + hashCode();
    }

    public @NotNull String getGuid() {
        return guid;
    }

    public @Nullable Writable getConstraint() {
        return constraint;
    }

    /**
     * Accept a visitor to this child.
     *
     * @param  <T> the type returned by this visitor
     * @param  visitor the visitor for this child
     * @return a value of type parameter T
     */
    public abstract @Nullable<T> T accept(@NotNull LayoutChildVisitor<T> visitor);

    /**
     * @see Writable#isSet(com.raldaro.forge.data.Property)
     */
    @Override
    public boolean isSet(@NotNull Property property) {
        String name = property.getName();
        if ("constraint".equals(name)) {
            return constraint != null;
        } else {
            // Only "constraint" is known at this level, so any name a subclass did not handle ends
            // here as an error.
            throw new IllegalArgumentException(
                "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
        }
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        if ("constraint".equals(name)) {
            return constraint;
        }

        throw new IllegalArgumentException(
            "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value) {
        // Names other than constraint are ignored here rather than rejected.
        if ("constraint".equals(name)) {
            // A null value clears the constraint, and a value that is not a Writable throws
            // ClassCastException.
            constraint = (Writable) value;
        }
    }
}
