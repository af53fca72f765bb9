package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Called as {@link ContextManagingEntity ContextManagingEntities} are being constructed. The intent of this interface
 * is to provide post-processing capabilities as they are constructed.
 */
public interface ContextManagingEntityFilter <T extends ContextManagingEntity> {
    /**
     * Sets the entity being constructed.
     */
    void setEntity(@NotNull T entity);

    /**
     * Sets the Module currently being loaded.
     *
     * @param newModule the new Module that is about to be initialized; may be <code>null</code>.
     */
    void setCurrentModule(@Nullable Module newModule);
}
