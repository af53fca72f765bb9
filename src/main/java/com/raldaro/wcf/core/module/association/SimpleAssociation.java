package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Simple association is the base non-abstract Association implementation.
 */
public class SimpleAssociation extends BaseAssociation implements IUnmarshallable, IMarshallable {

    /**
     * The Type of this association
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("Association");

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";


    /**
     * Initializes a Association with message usage
     */
    protected SimpleAssociation() {
        // This no-argument form is what JiBX_module_newinstance_7_0 uses. It sets no UUID and no
        // id, and uses message usage.
        this(false, null, Association.Usage.message);
    }


    /**
     * Initializes an Association with the given usage
     *
     * @param setUuid Whether to set the UUID
     * @param usage   The usage of the association
     */
    public SimpleAssociation(final boolean setUuid, final Association.Usage usage) {
        this(setUuid, null, usage);
    }


    /**
     * Initializes a Association with the given id and usage
     *
     * @param setUuid               Whether to set the UUID
     * @param externalValueString   The id of the association
     * @param usage                 The usage of the association
     */
    public SimpleAssociation(final boolean setUuid, final String externalValueString, final Association.Usage usage) {

        // Every instance shares the single TYPE looked up when the class is initialised.
        super(setUuid, externalValueString, TYPE, usage);

    }


    /**
     * The visitor has no visit method for the plain association, so none is called.
     */
    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
    }


    /**
     * Reuses the instance passed in and creates a new one only when it is null.
     */
    public static SimpleAssociation JiBX_module_newinstance_7_0(SimpleAssociation instance, UnmarshallingContext ctx)
        throws JiBXException {
        if (instance == null) {
            instance = new SimpleAssociation();
        }
        return instance;
    }


    public static SimpleAssociation JiBX_module_unmarshalAttr_7_0(SimpleAssociation instance, UnmarshallingContext ctx)
        throws JiBXException {
        // The attribute pass pushes the instance as tracked, and the content pass uses a plain
        // push. Each push is matched by a pop, so the context's object stack is left as found.
        ctx.pushTrackedObject(instance);
        // This level adds no fields of its own, so all reading is delegated to the BaseAssociation
        // level-6 methods.
        BaseAssociation.JiBX_module_unmarshalAttr_6_0(instance, ctx);
        ctx.popObject();
        return instance;
    }


    public static SimpleAssociation JiBX_module_unmarshal_7_0(SimpleAssociation instance, UnmarshallingContext ctx)
        throws JiBXException {
        ctx.pushObject(instance);
        BaseAssociation.JiBX_module_unmarshal_6_0(instance, ctx);
        ctx.popObject();
        return instance;
    }


    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.association.SimpleAssociation";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Passes this instance as the target, so the mapping fills it in place instead of creating
        // a new object.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.SimpleAssociation").unmarshal(this, ctx);
    }


    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.association.SimpleAssociation";
    }


    public static void JiBX_module_marshalAttr_7_0(SimpleAssociation instance, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(instance);
        // Same pattern as unmarshalling: push the instance, let BaseAssociation write its fields,
        // then pop.
        BaseAssociation.JiBX_module_marshalAttr_6_0(instance, ctx);
        ctx.popObject();
    }


    public static void JiBX_module_marshal_7_0(SimpleAssociation instance, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(instance);
        BaseAssociation.JiBX_module_marshal_6_0(instance, ctx);
        ctx.popObject();
    }


    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.association.SimpleAssociation").marshal(this, ctx);
    }

}
