package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds objects by their resolvable path ("forge.lang.String") from the root namespace. The
 * language's standard types install the implementation when they are loaded.
 */
public abstract class NameRegistry {
    /**
     * The class whose loading installs the implementation.
     */
    private static final String STANDARD_TYPES = "com.raldaro.forge.ui.core.data.StandardType";

    protected static volatile NameRegistry implementation;

    /**
     * @return the object at the path, or null when a step of the path names nothing
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T getObject(@NotNull String path) {
        if (implementation == null) {
            try {
                Class.forName(STANDARD_TYPES, true, NameRegistry.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No name registry", e);
            }
        }
        Object object = implementation.getRoot();
        for (String name : path.split("\\.")) {
            if (!(object instanceof Namespace)) {
                return null;
            }
            object = ((Namespace) object).getObject(name);
        }
        return (T) object;
    }

    @NotNull
    protected abstract Namespace getRoot();
}
