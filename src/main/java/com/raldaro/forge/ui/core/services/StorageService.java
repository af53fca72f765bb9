/*
 * Supplies data namespaces: one for the current user and one per site, where the site id may be
 * null.
 */
package com.raldaro.forge.ui.core.services;

import com.raldaro.forge.data.Namespace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StorageService {
    public @NotNull Namespace getUserNamespace();

    public @NotNull Namespace getSiteNamespace(@Nullable String id);
}
