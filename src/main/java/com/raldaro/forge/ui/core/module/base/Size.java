/*
 * Holds a fixed pixel width and height as a structure of the Size type, serving them by name
 * through getImpl and comparing by value.
 */
package com.raldaro.forge.ui.core.module.base;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to represent the type 'Size': the pixel width and height of an image. Its text form is
 * "&lt;width&gt;x&lt;height&gt;", the form that {@link Image#processResourceName} reads back.
 */
public class Size extends BaseStructure {
    /**
     * Looked up once when the class loads and passed to every instance's super constructor.
     */
    public static final Type TYPE = NamespaceLoader.getType("Size");

    private final int width;
    private final int height;

    public Size(int width, int height) {
        super(TYPE);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        if ("width".equals(name)) {
            return width;
        } else if ("height".equals(name)) {
            return height;
        } else {
            // Any property name other than "width" and "height" fails here.
            throw new IllegalArgumentException(
                "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the two dimensions, so any two Size objects of equal width and height are
        // equal.
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        // Matches equals: 640x480 hashes to 31 * 640 + 480 = 20320.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // String.valueOf makes this string concatenation, because width + 'x' alone would add the
        // char code to width as an int.
        return String.valueOf(width) + 'x' + height;
    }
}
