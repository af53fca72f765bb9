/*
 * Acts as the JiBX marshaller and unmarshaller for the abstract TagAssociation mapping and hands
 * each element or object to a concrete subtype mapping. isPresent, and unmarshal when given no
 * object, probe the Tab, Action and Question association unmarshallers and use the first that
 * recognises the current element. Given an existing object, unmarshal fills it through
 * BaseAssociation's attribute and content routines. marshal writes attributes, closes the start
 * tag and writes content inside the binding's namespaces. baseMarshal first checks that the
 * runtime class's marshaller extends this abstract mapping.
 */
package com.raldaro.wcf.core.module.association;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX-generated class providing setup information for a class.
 */
public class JiBX_moduleTagAssociation_access implements IUnmarshaller,
    IMarshaller, IAbstractMarshaller {


    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // True when any of the three subtype mappings accepts the current element; evaluation
        // stops at the first match.
        if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.TabAssociation").isPresent(ctx) ||
            ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.ActionAssociation").isPresent(ctx) ||
            ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.QuestionAssociation").isPresent(ctx)) {
            return true;
        }
        return false;
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
        throws JiBXException {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        IUnmarshaller um;
        // select appropriate mapping based on element name
        if (obj == null) {
            // Each assignment to um happens before its isPresent test, so when the condition holds
            // um is the unmarshaller whose check passed; a Tab match wins over Action and
            // Question.
            if ((um=ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.TabAssociation")).isPresent(ctx) ||
                (um=ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.ActionAssociation")).isPresent(ctx) ||
                (um=ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.QuestionAssociation")).isPresent(ctx)) {
                return um.unmarshal(null, ctx);
            }
            // No subtype recognises the element, so there is no concrete class to create.
            throw new JiBXException("Element " + ctx.currentNameString() +
                " has no mapping that extends " + "com.raldaro.wcf.core.module.association.TagAssociation");
        }
        // unmarshal attributes and content into the supplied instance
        TagAssociation inst = (TagAssociation) BaseAssociation.JiBX_module_unmarshalAttr_6_0((TagAssociation)obj, ctx);
        // Moves the parser past the start tag so the content routine reads what follows the
        // attributes just consumed.
        ctx.next();
        return (TagAssociation) BaseAssociation.JiBX_module_unmarshal_6_0(inst, ctx);
    }

    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException {

        // Pushed before any output and popped only after the content, so nested elements share the
        // binding's namespace declarations.
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        TagAssociation inst = (TagAssociation)obj;
        BaseAssociation.JiBX_module_marshalAttr_6_0(inst, ctx);
        // Must come after every attribute and before any content, because attributes cannot be
        // written once the start tag is closed.
        ctx.closeStartContent();
        BaseAssociation.JiBX_module_marshal_6_0(inst, ctx);
        ictx.popNamespaces();
    }

    public final boolean isExtension(String type) {

        // Answers true for this type and the two base types above it, so a check against any of
        // these succeeds.
        if (type.equals("com.raldaro.wcf.core.module.association.TagAssociation") ||
            type.equals("com.raldaro.wcf.core.module.association.BaseAssociation") ||
            type.equals("com.raldaro.wcf.core.module.base.BaseEntity")) {
            return true;
        }
        return false;
    }

    public final void baseMarshal(Object obj, IMarshallingContext ictx)
        throws JiBXException {

        // The lookup uses the concrete class name, so a TabAssociation instance gets the
        // TabAssociation marshaller.
        IMarshaller m = ictx.getMarshaller(obj.getClass().getName());
        if (!m.isExtension("com.raldaro.wcf.core.module.association.TagAssociation")) {
            throw new JiBXException("Mapping for type " + obj.getClass().getName() +
                " must extend abstract mapping for type " +
                "com.raldaro.wcf.core.module.association.TagAssociation");
        }
        m.marshal(obj, ictx);
    }
}
