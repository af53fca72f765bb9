package com.raldaro.forge.ui.core.util;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluation and text form of property paths over structures.
 */
public class PathUtils {

    private PathUtils() {
    }

    /**
     * Reads each property of the path in turn, starting at the object. A null along the path gives
     * null; an empty path gives the object itself.
     *
     * @throws PathException if a value before the end of the path is not a structure
     */
    @Nullable
    public static Object evaluate(@NotNull List<Property> path, @Nullable Object object, @Nullable Locale locale) throws PathException {
        for (int i = 0; i < path.size() && object != null; i++) {
            if (!(object instanceof Structure)) {
                throw new PathException("Leaf element found in element " + (i + 1) + " of path " + toString(path) + ", which is before the end of the path");
            }
            Structure structure = (Structure) object;
            object = locale == null ? structure.get(path.get(i)) : structure.get(path.get(i), locale);
        }
        return object;
    }

    /**
     * @return the property names joined by '.', for example "a.b.c"
     */
    @NotNull
    public static String toString(@NotNull List<Property> path) {
        StringBuilder s = new StringBuilder();
        for (Property property : path) {
            if (s.length() > 0) {
                s.append('.');
            }
            s.append(property.getName());
        }
        return s.toString();
    }
}
