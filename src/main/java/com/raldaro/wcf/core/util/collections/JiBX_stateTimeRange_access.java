/*
 * Stands in for the abstract TimeRange mapping so that JiBX can read and write any TimeRange
 * subtype. On input, isPresent and unmarshal with a null target ask three concrete mappings in a
 * fixed order and give the element to the first one that accepts it. When a target already exists,
 * unmarshal fills its shared base content instead. On output, marshal writes that base content
 * under this binding's namespaces, and baseMarshal sends an object to the marshaller for its
 * runtime class.
 */
package com.raldaro.wcf.core.util.collections;

import com.raldaro.wcf.core.component.TimeRange;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_stateTimeRange_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {
    /**
     * True when at least one of the three concrete time-range unmarshallers recognizes the current
     * element; the checks stop at the first one that does.
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange").isPresent(ctx)) {
            return false;
        }
        return true;
    }
    
    /**
     * A null target means the concrete type is not known yet. CalendarAlignedTimeRange is tried
     * first, then LastNTimeRange, then CustomTimeRange, so an element accepted by two mappings
     * goes to the earlier one. An element accepted by none raises a JiBXException that names it.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        if (obj == null) {
            IUnmarshaller unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange");
            if (!unmarshaller.isPresent(ictx)) {
                unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange");
                if (!unmarshaller.isPresent(ictx)) {
                    unmarshaller = ictx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange");
                    if (!unmarshaller.isPresent(ictx)) {
                        throw new JiBXException("Element " + ((UnmarshallingContext)ictx).currentNameString() + " has no mapping that extends com.raldaro.wcf.core.component.TimeRange");
                    }
                }
            }
            return unmarshaller.unmarshal((Object)null, ictx);
        }
        final TimeRange timeRange = (TimeRange)obj;
        final UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        // Advances the parser past the current event before JiBX_componentMungeAdapter reads the
        // base content into the time range that already exists.
        ctx.next();
        return JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_2(timeRange, ctx);
    }
    
    public final void marshal(Object obj, IMarshallingContext octx) throws JiBXException {
        // The pop at the end balances this push, so all content written in between uses the
        // namespace declarations of the state factory.
        octx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_stateFactory");
        final TimeRange timeRange = (TimeRange)obj;
        final MarshallingContext ctx = (MarshallingContext)octx;
        ctx.closeStartContent();
        JiBX_componentMungeAdapter.JiBX_module_marshal_1_5(timeRange, ctx);
        octx.popNamespaces();
    }
    
    /**
     * Only the exact TimeRange mapping name counts as extended; any other name gives false.
     */
    public final boolean isExtension(String mapping) {
        if (!mapping.equals("com.raldaro.wcf.core.component.TimeRange")) {
            return false;
        }
        return true;
    }
    
    /**
     * Looks up the marshaller by the object's runtime class and refuses one whose mapping does not
     * extend TimeRange; a null object fails at getClass.
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        final IMarshaller marshaller = ictx.getMarshaller(obj.getClass().getName());
        if (!marshaller.isExtension("com.raldaro.wcf.core.component.TimeRange")) {
            throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type com.raldaro.wcf.core.component.TimeRange");
        }
        marshaller.marshal(obj, ictx);
    }
}
