package com.raldaro.wcf.core.module.references;

import org.jetbrains.annotations.NotNull;

/**
 * Allows entities to reference an Association by canonical name rather than by
 * {@link com.raldaro.wcf.core.module.Association#getGuid()}.
 */
public interface AssociationCanonicalNameReference
{
    /**
     * @see com.raldaro.wcf.core.module.references.AssociationReference
     * @return the canonical name of the referenced association
     */
    @NotNull
    String getCanonicalName();

}
