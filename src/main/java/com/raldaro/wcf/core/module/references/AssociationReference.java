package com.raldaro.wcf.core.module.references;

import com.raldaro.wcf.core.module.Association;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to an {@link com.raldaro.wcf.core.module.Association Association} by its id.
 */
public interface AssociationReference extends EntityReference<Association>
{
    /**
     * Id of the referenced association; never null.
     */
    @NotNull
    String getAssociationId();

    /**
     * The id must not be null.
     */
    void setAssociationId( @NotNull String associationId );
}
