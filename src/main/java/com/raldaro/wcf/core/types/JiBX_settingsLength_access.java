/*
 * Maps a Length to and from an attribute-only length element for the settings binding.
 * Unmarshalling creates a Length when needed and reads the attributes from the start tag.
 * Marshalling writes them under the namespaces of the settings factory and ends the element as
 * empty. isExtension lets the runtime check the type name this class handles.
 */
package com.raldaro.wcf.core.types;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

// Direct mapping access class for unmarshalling.
public class JiBX_settingsLength_access implements IUnmarshaller, IMarshaller {
    // Required field or property accessor method.
    public final boolean isPresent(IUnmarshallingContext ictx)
        throws JiBXException {
        return ictx.isAt(null, "length");
    }
    
    // Unmarshalling method from extension instance.
    public final Object unmarshal(Object inst, IUnmarshallingContext ictx)
        throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Null means no target object exists yet, so the configTypes factory helper supplies one.
        if (inst == null) {
            inst = Length.JiBX_configTypes_newinstance_1_0(null, ctx);
        }
        ctx.parseToStartTag(null, "length");
        inst = Length.JiBX_configTypes_unmarshalAttr_1_0((Length)inst, ctx);
        ctx.parsePastStartTag(null, "length");
        ctx.parsePastCurrentEndTag(null, "length");
        return inst;
    }
    
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    	MarshallingContext ctx = (MarshallingContext)ictx;
    	ctx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        Length object = (Length)obj;
        ctx.startTagAttributes(0, "length");
        Length.JiBX_module_marshalAttr_1_3(object, ctx);
        // Writes the start tag as self-closing, so no endTag call follows, unlike the rich-text
        // classes.
        ctx.closeStartEmpty();
        ctx.popNamespaces();
    }
    
    // Package access extension helper method.
    public final boolean isExtension(String type) {
        if (!type.equals("com.raldaro.wcf.core.types.Length")) {
            return false;
        } else {
            return true;
        }
    }
}
