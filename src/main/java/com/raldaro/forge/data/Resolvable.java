package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * An object that lives in a namespace under a name, and so can be found by its path.
 */
public interface Resolvable extends TypedObject {
    @NotNull
    String getResolvableName();

    @NotNull
    Namespace getNamespace();

    @NotNull
    String getResolvablePath();
}
