package com.raldaro.forge.data;

import org.jetbrains.annotations.NotNull;

/**
 * An object that is told when it is added to its namespace, stored, removed from it, and when
 * the namespace is unloaded.
 */
public interface NamespaceAware {
    void objectAdded(@NotNull Namespace namespace);

    void objectStored();

    void objectRemoved();

    void namespaceUnloaded();
}
