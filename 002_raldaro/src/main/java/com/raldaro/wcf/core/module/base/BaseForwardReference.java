package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Takes over the id, uuid and display name of the entity it replaces, and records the fully
 * qualified id of the entity it points to.
 */
public abstract class BaseForwardReference<T extends Entity> extends BaseEntity implements EntityForwardReference {

    private String forwardReferenceId;  // qualified id of entity being referenced

    protected BaseForwardReference(@NotNull final ModuleItemType itemType, @NotNull final Type type) {
        super(itemType, type, false);
    }

    @SuppressWarnings( { "unchecked" } )
    protected BaseForwardReference(@NotNull final Type type, @NotNull final T entityToReplace,
                                   @NotNull final T entityToReference) {
        // The item type comes from the replaced entity, so both entities are of the same kind.
        super(entityToReplace.getItemType(), type, entityToReplace.getId(), false);
        setUuid( entityToReplace.getUuid() );
        setDisplayName( entityToReplace.getDisplayName() );
        this.forwardReferenceId = entityToReference.getFullyQualifiedId();
    }

    @NotNull
    public String getForwardReferenceId() {
        return forwardReferenceId;
    }

    public void setForwardReferenceId(@NotNull final String forwardReferenceId) {
        this.forwardReferenceId = forwardReferenceId;
    }
}
