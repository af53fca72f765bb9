package com.raldaro.forge.ui.core.module.viewdefinitions;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to represent the type 'Insets'.
 */
public class Insets extends BaseWritable {
    /**
     * Resolved once, when the class is loaded, from the namespace loader by name.
     */
    private static final Type TYPE = NamespaceLoader.getType("Insets");

    /**
     * Boxed so that null means unset. isSet reports null, and getImpl falls back to the property
     * default.
     */
    private Integer left;
    private Integer right;
    private Integer top;
    private Integer bottom;

    /**
     * Default constructor
     */
    public Insets() {
        super(TYPE);
    }

    /**
     * Constructor
     *
     * @param left the value of the left property
     * @param right the value of the right property
     * @param top the value of the top property
     * @param bottom the value of the bottom property
     */
    public Insets(
        int left,
        int right,
        int top,
        int bottom) {
        // This constructor sets all four sides, so every property reports as set.
        super(TYPE);
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * Get the insets in a client friendly format where the key is the field name and the value is the value of the field
     *
     * @return the insets in a client specific format (Map(String->Integer))
     */
    public @NotNull Map<String, Integer> getClientSpec() {
        // With the default constructor the values can be null, and HashMap keeps them. Key order
        // is unspecified.
        Map<String, Integer> clientSpec = new HashMap<String, Integer>();
        clientSpec.put("left", left);
        clientSpec.put("right", right);
        clientSpec.put("top", top);
        clientSpec.put("bottom", bottom);
        return clientSpec;
    }

    /**
     * @see com.raldaro.forge.data.Writable#isSet(com.raldaro.forge.data.Property)
     */
    @Override
    public boolean isSet(@NotNull Property property) {
        String name = property.getName();
        // Only the four side names are known. Any other name throws IllegalArgumentException.
        if ("left".equals(name)) {
            return left != null;
        } else if ("right".equals(name)) {
            return right != null;
        } else if ("top".equals(name)) {
            return top != null;
        } else if ("bottom".equals(name)) {
            return bottom != null;
        } else {
            throw new IllegalArgumentException(
                "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
        }
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        // An unset side falls back to the property's default value.
        Object value = property.getDefaultValue();
        if ("left".equals(name)) {
            return left != null ? left : value;
        } else if ("right".equals(name)) {
            return right != null ? right : value;
        } else if ("top".equals(name)) {
            return top != null ? top : value;
        } else if ("bottom".equals(name)) {
            return bottom != null ? bottom : value;
        } else {
            throw new IllegalArgumentException(
                "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value) {
        // A non-Integer value throws ClassCastException. Null clears the side back to unset.
        if ("left".equals(name)) {
            left = (Integer) value;
        } else if ("right".equals(name)) {
            right = (Integer) value;
        } else if ("top".equals(name)) {
            top = (Integer) value;
        } else if ("bottom".equals(name)) {
            bottom = (Integer) value;
        } else {
            throw new IllegalArgumentException(
                "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
        }
    }
}
