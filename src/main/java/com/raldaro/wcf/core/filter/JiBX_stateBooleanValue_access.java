/*
 * Reads and writes a BooleanValue as an empty boolean-value element, using BooleanValue's static
 * attribute helpers. The unmarshal steps match the settings BooleanValue mapper exactly.
 * Marshalling pushes the namespace set of the state factory named below, so the same object can be
 * written under a different namespace context.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateBooleanValue_access implements IUnmarshaller, IMarshaller {


    public JiBX_stateBooleanValue_access() {
    }

    /**
     * Answers true for BooleanValue and FilterValue. This lets a FilterValue lookup accept this
     * marshaller.
     */
    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.BooleanValue") ||
            mapName.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "boolean-value");
    }

    /**
     * A null obj gets a new BooleanValue before parsing, and a given obj is filled and returned.
     * Attributes are read before the parser moves past the start tag.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        BooleanValue inst = obj == null?null:(BooleanValue)obj;
        if(inst == null) {
            inst = BooleanValue.JiBX_module_newinstance_2_0(null, ctx);
        }
        ctx.parseToStartTag(null, "boolean-value");
        inst = BooleanValue.JiBX_module_unmarshalAttr_2_0(inst, ctx);
        ctx.parsePastStartTag(null, "boolean-value");
        ctx.parsePastCurrentEndTag(null, "boolean-value");
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        BooleanValue inst = (BooleanValue)obj;
        // The element is written with attributes only and then closed as empty.
        ctx.startTagAttributes(0, "boolean-value");
        BooleanValue.JiBX_module_marshalAttr_2_0(inst, ctx);
        ctx.closeStartEmpty();
        // Balances the push above so that namespaces from the state factory do not leak into later
        // output.
        ictx.popNamespaces();
    }
}
