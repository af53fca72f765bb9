/*
 * Maps any QueryEntityImpl to and from XML, working only through the query subtypes. When no
 * instance is supplied, unmarshal asks the NormalQueryEntityImpl mapping and then the
 * DerivedQueryEntityImpl mapping whether it recognises the current element, and hands the work to
 * the first that does. When an instance is supplied, it fills that instance using the inherited
 * attribute step and then the inherited content step. marshal writes the inherited attributes,
 * closes the start tag and writes the content, with the module factory's namespaces pushed for the
 * duration. baseMarshal finds the concrete marshaller by the object's runtime class and refuses
 * any mapping that does not extend QueryEntityImpl.
 */
package com.raldaro.wcf.core.module.query;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/** Wrapper class to access unmarshalling for mapping in unmarshalled class and superclasses/interfaces. */
public class JiBX_moduleQueryEntityImpl_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller
{

    /**
     * True when either concrete mapping recognises the current element; Normal is asked first, and
     * the short-circuit means Derived is not consulted once Normal matches.
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.getUnmarshaller("com.raldaro.wcf.core.module.query.NormalQueryEntityImpl").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl").isPresent(ictx);
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        
        QueryEntityImpl inst = (QueryEntityImpl)obj;
        // With no instance given, the subtype is chosen by which element is present, so if both
        // mappings could match, Normal wins because it is tried first.
        if (inst == null) {
            IUnmarshaller dum;
            dum = ictx.getUnmarshaller("com.raldaro.wcf.core.module.query.NormalQueryEntityImpl");
            if (dum.isPresent(ictx)) {
                return dum.unmarshal(null, ictx);
            } // end if
            dum = ictx.getUnmarshaller("com.raldaro.wcf.core.module.query.DerivedQueryEntityImpl");
            if (dum.isPresent(ictx)) {
                return dum.unmarshal(null, ictx);
            } // end if
            // Reached only when neither concrete mapping recognises the current element; the
            // message carries that element's name.
            throw new JiBXException("Element " + ((UnmarshallingContext)ictx).currentNameString() + 
                " has no mapping that extends com.raldaro.wcf.core.module.query.QueryEntityImpl");
        } // end if
        // The cast assumes the runtime context is the UnmarshallingContext implementation, which
        // the static helpers require.
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        // attribute unmarshalling using inherited mapping
        inst = QueryEntityImpl.JiBX_module_unmarshalAttr_6_0(inst, ctx);
        
        // content unmarshalling using inherited mapping
        ctx.next();
        // Attributes are read before ctx.next() moves the parser on, because they belong to the
        // current start tag; content is read only after that.
        inst = QueryEntityImpl.JiBX_module_unmarshal_6_0(inst, ctx);
        return (Object)inst;
    }
    
    /**
     * No start tag is opened here, so the caller must already have one open; closeStartContent
     * below only finishes it.
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        
        MarshallingContext ctx = (MarshallingContext)ictx;
        QueryEntityImpl inst = (QueryEntityImpl)obj;
        // attribute marshalling using inherited mapping
        QueryEntityImpl.JiBX_module_marshalAttr_6_0(inst, ctx);
        // Must follow every attribute write, because nothing can be added to the tag once it is
        // closed.
        ctx.closeStartContent();
        
        // content marshalling using inherited mapping
        QueryEntityImpl.JiBX_module_marshal_6_0(inst, ctx);
        ictx.popNamespaces();
    }
    
    /**
     * Answers true for both QueryEntityImpl and BaseEntity, so a check against either type accepts
     * this mapping.
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.module.query.QueryEntityImpl") ||
            type.equals("com.raldaro.wcf.core.module.base.BaseEntity");
    }
    
    /**
     * For example, a NormalQueryEntityImpl object resolves the marshaller registered under that
     * class name, which must report that it extends QueryEntityImpl or an exception is thrown.
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        IMarshaller msh = ictx.getMarshaller(obj.getClass().getName());
        if (msh.isExtension("com.raldaro.wcf.core.module.query.QueryEntityImpl")) {
            msh.marshal(obj, ictx);
        } else {
            throw new JiBXException("Mapping for type " + obj.getClass().getName() +
                " must extend abstract mapping for type com.raldaro.wcf.core.module.query.QueryEntityImpl");
        }
    }
    
}
