/*
 * Binds the abstract FilterValue type, which has no element of its own, by handing the work to the
 * mappings of its concrete kinds. Reading a new value picks the first kind whose element is at the
 * parser's position and lets that mapping build the object. Reading into an existing object fills
 * only the shared base content. Writing a value of unknown runtime type goes through baseMarshal,
 * which finds the marshaller registered for the object's class and checks that it extends this
 * mapping before delegating.
 */
package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateFilterValue_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {

    /**
     * True if any of the six concrete mappings sees its element at the current position, so
     * callers can test for an optional FilterValue without knowing its kind.
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // present if any extending mapping is present
        return ctx.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue").isPresent(ctx)
               || ctx.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue").isPresent(ctx)
               || ctx.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue").isPresent(ctx)
               || ctx.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue").isPresent(ctx)
               || ctx.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue").isPresent(ctx)
               || ctx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue").isPresent(ctx);
    }

    public final Object unmarshal(Object obj,
                                  IUnmarshallingContext ictx) throws JiBXException {
        FilterValue instance = (FilterValue) obj;
        UnmarshallingContext uctx = (UnmarshallingContext) ictx;
        // With no instance supplied the concrete type is unknown, so the element name at the
        // current position decides which mapping creates the object.
        if (instance == null) {
            // dispatch to first available unmarshaller for type
            IUnmarshaller dum = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue");
            if (!dum.isPresent(ictx)) {
                dum = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue");
                if (!dum.isPresent(ictx)) {
                    dum = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue");
                    if (!dum.isPresent(ictx)) {
                        dum = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue");
                        if (!dum.isPresent(ictx)) {
                            dum = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue");
                            if (!dum.isPresent(ictx)) {
                                dum = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue");
                                // None of the six kinds matched, so the current element is
                                // reported by name instead of being skipped.
                                if (!dum.isPresent(ictx)) throw new JiBXException(
                                        "Element " + uctx.currentNameString()
                                        + " has no mapping that extends com.raldaro.wcf.core.filter.FilterValue");
                            }
                        }
                    }
                }
            }
            return dum.unmarshal(null, ictx);
        } else {
            // With an instance supplied, the parser advances one event and only FilterValue's
            // shared content is read into it; no subclass data is read on this path.
            uctx.next();
            instance = FilterValue.JiBX_module_unmarshal_1_0(instance, (UnmarshallingContext) uctx);
        }
        return instance;
    }

    public final void marshal(Object obj,
                              IMarshallingContext ictx) throws JiBXException {
        // bind root component
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        FilterValue inst = (FilterValue) obj;
        MarshallingContext ctx = (MarshallingContext) ictx;
        // Closes a start tag left open by the caller, then writes the shared content inside it; no
        // element name is written here.
        ctx.closeStartContent();
        FilterValue.JiBX_module_marshal_1_0(inst, ctx);
        ictx.popNamespaces();
    }

    public final boolean isExtension(final String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final void baseMarshal(Object obj,
                                  IMarshallingContext ictx) throws JiBXException {
        // Example: for a ListSizeValue the lookup key is
        // com.raldaro.wcf.core.filter.ListSizeValue, whose marshaller accepts FilterValue in
        // isExtension and then writes a list-size-value element.
        IMarshaller dum = ictx.getMarshaller(obj.getClass().getName());
        if (!dum.isExtension("com.raldaro.wcf.core.filter.FilterValue")) {
            throw new JiBXException(
                    "Mapping for type " + obj.getClass().getName()
                    + " must extend abstract mapping for type com.raldaro.wcf.core.filter.FilterValue");
        }
        dum.marshal(obj, ictx);
    }

}
