/*
 * Stands in for an entity and carries the qualified id of another entity it points to. It keeps
 * the replaced entity's item type, id, uuid and display name. The static marshalling methods read
 * and write the reference id as an attribute and hand everything else to the entity base class.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public abstract class BaseForwardReference<T extends Entity> extends BaseEntity implements EntityForwardReference {

    private String forwardReferenceId;  // qualified id of entity being referenced

    protected BaseForwardReference(@NotNull final ModuleItemType itemType, @NotNull final Type type) {
        // Passes false so the base constructor sets no uuid; the value comes later from
        // unmarshalling or setUuid.
        super(itemType, type, false);
    }

    @SuppressWarnings( { "unchecked" } )
    protected BaseForwardReference(@NotNull final Type type, @NotNull final T entityToReplace,
                                   @NotNull final T entityToReference) {
        // Identity fields are taken from the replaced entity. The referenced entity is kept only
        // as its qualified id, not as an object.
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

    // JiBX marshalling code: the qualified id of the referenced entity is the
    // "forward-reference-id" attribute, after the base entity's attributes and content.

    public static BaseForwardReference JiBX_module_unmarshalAttr_5_0(BaseForwardReference reference,
                                                                     UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(reference);
        reference.forwardReferenceId = ctx.attributeText(null, "forward-reference-id");
        BaseEntity.JiBX_module_unmarshalAttr_4_0(reference, ctx);
        // Each push is matched by a pop, so the context's object stack stays balanced for the
        // enclosing element.
        ctx.popObject();
        return reference;
    }

    public static BaseForwardReference JiBX_module_unmarshal_5_0(BaseForwardReference reference,
                                                                 UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(reference);
        BaseEntity.JiBX_module_unmarshal_4_0(reference, ctx);
        ctx.popObject();
        return reference;
    }

    public static void JiBX_module_marshalAttr_5_0(BaseForwardReference reference, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reference);
        // The reference id is written before the base entity's attributes, in the same order the
        // attribute unmarshaller reads them.
        ctx.attribute(0, "forward-reference-id", reference.forwardReferenceId);
        BaseEntity.JiBX_module_marshalAttr_4_0(reference, ctx);
        ctx.popObject();
    }

    public static void JiBX_module_marshal_5_0(BaseForwardReference reference, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(reference);
        BaseEntity.JiBX_module_marshal_4_0(reference, ctx);
        ctx.popObject();
    }
}
