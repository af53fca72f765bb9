package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A namespace whose objects can be listed.
 */
public interface BrowsableNamespace extends Namespace {
    /**
     * @param filter keeps an object when it returns Boolean.TRUE for it; null keeps every object
     */
    @NotNull
    DataList<? extends Resolvable> getObjects(@Nullable Function filter);
}
