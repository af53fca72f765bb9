package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * A named container of resolvable objects.
 */
public interface Namespace extends Resolvable, Structure {
    /**
     * @return the object held under the key, or null
     */
    <T> T getObject(@NotNull Object key);

    @NotNull
    ClassLoader getClassLoader();

    /**
     * Holds the object under its resolvable name, in place of any object of that name.
     */
    void addObject(@NotNull Resolvable object);

    /**
     * @return whether the namespace held the object
     */
    boolean removeObject(@NotNull Resolvable object);
}
