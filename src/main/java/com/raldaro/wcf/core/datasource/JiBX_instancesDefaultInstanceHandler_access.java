/*
 * Maps DefaultInstanceHandler to an instances root element. unmarshal gets a handler from the
 * newinstance hook if none is given, steps inside the element, lets the handler's unmarshal hook
 * read the instance elements, then expects the instances end tag. marshal writes the instances
 * element around the handler's map output, under the namespaces of the binding factory.
 */
package com.raldaro.wcf.core.datasource;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_instancesDefaultInstanceHandler_access implements IUnmarshaller, IMarshaller
{
    
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException
    {
        // Matches an element named instances in any namespace.
        return ctx.isAt(null, "instances");
    }
    
    
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException
    {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        if (obj == null) {
            // The newinstance hook takes the data source type from the context stack, so that type
            // must have been pushed before unmarshalling starts.
            obj = DefaultInstanceHandler.JiBX_instances_newinstance_1_0(null, ctx);
        }
        DefaultInstanceHandler instance = (DefaultInstanceHandler)obj;
        ctx.parsePastStartTag(null, "instances");
        instance = DefaultInstanceHandler.JiBX_instances_unmarshal_1_0(instance, ctx);
        // Expects the instances end tag once the handler's content has been read.
        ctx.parsePastCurrentEndTag(null, "instances");
        return instance;
    }
    
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException
    {
        // Namespaces are pushed before the start tag and popped after the end tag, so they cover
        // everything written inside.
        ictx.pushNamespaces("com.raldaro.wcf.core.datasource.JiBX_instancesFactory");
        DefaultInstanceHandler instance = (DefaultInstanceHandler)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTag(0, "instances");
        DefaultInstanceHandler.JiBX_instances_marshal_1_0(instance, ctx);
        ctx.endTag(0, "instances");
        ictx.popNamespaces();
    }
    
    
    public final boolean isExtension(String mapping)
    {
        // True only for the DefaultInstanceHandler mapping name.
        if (!mapping.equals("com.raldaro.wcf.core.datasource.DefaultInstanceHandler")) {
            return false;
        }
        return true;
    }
}
