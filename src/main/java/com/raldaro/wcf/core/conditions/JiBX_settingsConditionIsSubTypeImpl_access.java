/*
 * Converts ConditionIsSubTypeImpl to and from an element named is-sub-type that carries only
 * attributes, using the namespace set of the JiBX_settingsFactory binding when writing. Reading
 * goes through isPresent and then unmarshal, which reads the attributes while the parser is still
 * on the start tag and then consumes the whole element. Writing emits the attributes and closes
 * the tag as empty, for example <is-sub-type .../>, so this class never writes or reads child
 * content.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsConditionIsSubTypeImpl_access
 implements IUnmarshaller, IMarshaller
{
    
    
    /**
     * Returns true only for the exact names of the condition class and the Condition type; a null
     * argument throws NullPointerException because equals is called on it.
     */
    public final boolean isExtension(String type) {
        return type.equals("com.raldaro.wcf.core.conditions.ConditionIsSubTypeImpl")
            || type.equals("com.raldaro.wcf.data.query.Condition");
    }
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Only tests for a start tag named is-sub-type with no namespace; it does not move the
        // parser.
        return ctx.isAt(null, "is-sub-type");
    }
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // Get unmarshalling context:
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Create a new object if object is null:
        if(obj==null) obj = ConditionIsSubTypeImpl.JiBX_configTypes_newinstance_1_0(null,ctx);
        ConditionIsSubTypeImpl thisObject = (ConditionIsSubTypeImpl)obj;
        // The attributes belong to the start tag, so they are read here, before parsePastStartTag
        // moves beyond it.
        ctx.parseToStartTag(null, "is-sub-type");
        thisObject = ConditionIsSubTypeImpl.JiBX_configTypes_unmarshalAttr_1_0(thisObject, ctx);
        ctx.parsePastStartTag(null, "is-sub-type");
        ctx.parsePastCurrentEndTag(null, "is-sub-type");
        return thisObject;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ConditionIsSubTypeImpl thisObject = (ConditionIsSubTypeImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTagAttributes(0, "is-sub-type");
        ConditionIsSubTypeImpl.JiBX_module_marshalAttr_1_0(thisObject, ctx);
        // Writes the start tag as an empty element. popNamespaces must follow each pushNamespaces
        // so the namespace stack stays balanced for the writer that called this one.
        ctx.closeStartEmpty();
        ictx.popNamespaces();
    }
}
