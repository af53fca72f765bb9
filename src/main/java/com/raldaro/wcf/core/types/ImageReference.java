/*
 * Holds an image reference string with an optional width and height, all fixed at construction.
 * Equality compares all three values, with two null sizes counting as equal. The hash uses only
 * the reference string, so references that differ only in size share a hash but stay unequal.
 */
package com.raldaro.wcf.core.types;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to an image (a URL or a WCFMODULE/WCFTHEME path), with an optional width and height
 * for the img tag.
 */
public class ImageReference {
    private final String imageString;
    private final String width;
    private final String height;

    public ImageReference(@NotNull String imageString) {
        // Leaves width and height null, so this equals a reference built with the same string and
        // explicit null sizes.
        this(imageString, null, null);
    }

    public ImageReference(@NotNull String imageString, @Nullable String width, @Nullable String height) {
        this.imageString = imageString;
        this.width = width;
        this.height = height;
    }

    @NotNull
    public String getImageString() {
        return imageString;
    }

    /**
     * Returns the brief text that names the image: its reference.
     */
    @NotNull
    public String getShortSummary(@NotNull Locale locale) {
        // The locale is not used, so every locale gets the same text.
        return imageString;
    }

    @Nullable
    public String getWidth() {
        return width;
    }

    @Nullable
    public String getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageReference)) {
            return false;
        }
        ImageReference that = (ImageReference) o;
        return imageString.equals(that.imageString) && equal(width, that.width) && equal(height, that.height);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashing only the string keeps equal objects with equal hashes, because equals requires
        // equal strings.
        return imageString.hashCode();
    }

    @Override
    public String toString() {
        return imageString;
    }
}
