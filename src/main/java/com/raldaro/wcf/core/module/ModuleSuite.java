package com.raldaro.wcf.core.module;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the suites holding module items, so that the suite implementation can be replaced.
 *
 */
public interface ModuleSuite {
    /**
     * Gets a suite for a given item type
     *
     * @param module   The name of the module that owns the item.
     * @param itemType The type of the item the suite will contain. Can't be {@code null}.
     * @return A suite appropriate for given request. Can't be {@code null}.
     */
    @NotNull
    Suite getSuite(String module, ModuleItemType itemType);

    /**
     * Indicates whether the contents of this suite can be stored.
     *
     * @param locale The locale.
     * @return {@code true} if the contents of this suite can be stored.
     */
    boolean canStore(Locale locale);

    /**
     * Stores the suite to the {@link com.raldaro.wcf.services.PersistenceService}.
     *
     * @throws java.io.IOException if the suite can't be stored
     */
    void store() throws IOException;
}
