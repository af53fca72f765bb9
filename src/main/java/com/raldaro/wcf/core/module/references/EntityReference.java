package com.raldaro.wcf.core.module.references;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;

import org.jetbrains.annotations.NotNull;

/**
 * A cross-reference from one definition to another entity.
 *
 * @param <T> the type of entity referenced.
 */
public interface EntityReference<T extends Entity>
{
    /**
     * Returns the type of object expected by the reference.
     *
     * @return the expected module item type.
     */
    ModuleItemType getItemType();

    /**
     * @return the referenced entity
     */
    @NotNull
    T getEntity() throws DefinitionNotFoundException;
}
