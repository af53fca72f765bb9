/*
 * Converts a DwellReactionImpl to and from a "dwell" element with no namespace. isPresent tells
 * JiBX whether the parser is on that element. unmarshal takes attributes from the start tag first
 * and content second, and marshal writes them out in the same order. Field handling is delegated
 * to the _3_0 static methods on DwellReactionImpl, while this class places the parser or writer
 * around those calls and manages the namespace table named after JiBX_settingsFactory.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsDwellReactionImpl_access implements IUnmarshaller, IMarshaller 
{

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "dwell");
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {
        DwellReactionImpl inst;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        
        // A null argument gives a new instance from the class's factory method; otherwise the
        // given object is cast and filled.
        if (obj == null) {
            inst = (DwellReactionImpl)DwellReactionImpl.JiBX_module_newinstance_3_0(null, ctx);
        } else {
            inst = (DwellReactionImpl)obj;
        }
    
        // Keeps the parser on the start tag so that its attributes can be read next.
        ctx.parseToStartTag(null,"dwell");

        inst = (DwellReactionImpl)DwellReactionImpl.JiBX_module_unmarshalAttr_3_0(inst, ctx);


        // The parser enters the body only once the attributes are stored.
        ctx.parsePastStartTag(null,"dwell");
        inst = (DwellReactionImpl)DwellReactionImpl.JiBX_module_unmarshal_3_0(inst, ctx);
    
        // Consumes the closing "dwell" tag left by the content reader.
        ctx.parsePastCurrentEndTag(null,"dwell");
        return inst;
    
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        DwellReactionImpl inst = (DwellReactionImpl)obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
    
        // The attribute writer must run before closeStartContent, after which only content can be
        // written.
        ctx.startTagAttributes(0, "dwell");
        DwellReactionImpl.JiBX_module_marshalAttr_3_0(inst, ctx);
        ctx.closeStartContent();
        DwellReactionImpl.JiBX_module_marshal_3_0(inst, ctx);
        ctx.endTag(0, "dwell");
        ctx.popNamespaces();
    }

    /**
     * True only for the DwellReactionImpl or ReactionImpl mapping names.
     */
    public final boolean isExtension(String mapping) {
        return false
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.DwellReactionImpl")
             || mapping.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
    }

}
