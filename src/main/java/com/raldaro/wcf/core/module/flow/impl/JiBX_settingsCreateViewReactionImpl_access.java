/*
 * Reads and writes a CreateViewReactionImpl as a "create-view" element with no namespace.
 * isPresent checks whether the parser is on that element. unmarshal creates or reuses an object,
 * reads attributes from the start tag, then reads child content. marshal writes the same two parts
 * in the same order. The _2_0 static methods on CreateViewReactionImpl do the field work, and
 * marshal brackets everything with a push and pop of the namespace table named after
 * JiBX_settingsFactory.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsCreateViewReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "create-view");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        CreateViewReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // A null target makes a new instance through the class's factory method; a given target is
        // filled in place.
        if (obj == null) {
            inst = (CreateViewReactionImpl)CreateViewReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
        } else {
            inst = (CreateViewReactionImpl)obj;
        }
    
        // Halts on the start tag so the attribute reader can still see its attributes.
        ctx.parseToStartTag(null,"create-view");

        inst = (CreateViewReactionImpl)CreateViewReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);


        // Moves past the start tag only after the attributes are read, placing the parser at the
        // body.
        ctx.parsePastStartTag(null,"create-view");
        inst = (CreateViewReactionImpl)CreateViewReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
    
        // Steps over the closing "create-view" tag, which must come next after the body is read.
        ctx.parsePastCurrentEndTag(null,"create-view");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        CreateViewReactionImpl inst = (CreateViewReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // Attributes must be written before closeStartContent ends the start tag; the body can
        // follow only after that.
        ctx.startTagAttributes(0, "create-view");
        CreateViewReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartContent();
        CreateViewReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
        ctx.endTag(0, "create-view");
        ctx.popNamespaces();
    }

    /**
     * Accepts only the CreateViewReactionImpl and ReactionImpl mapping names.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.CreateViewReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
