package com.raldaro.wcf.core.component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider of meta data for a given context key.
 */
public interface ContextKeyMetaDataProvider
{
    /**
     * Provides meta data for a given name.
     *
     * @param name      the name to provide meta data for.
     * @param context   the context.
     *
     * @return the meta data, never {@code null}
     */
    @NotNull
    ValueMetaData getMetaData(String name, @NotNull ComponentContext context);

    /**
     * @return The parent meta data provider, could be {@code null} if there is no parent.
     */
    @Nullable
    ContextKeyMetaDataProvider getParent();
}
