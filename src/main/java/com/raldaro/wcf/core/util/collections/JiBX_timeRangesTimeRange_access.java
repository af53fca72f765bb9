/*
 * Reads and writes TimeRange values for JiBX under the time-ranges binding. isPresent and
 * unmarshal with no target probe the CalendarAlignedTimeRange, LastNTimeRange and CustomTimeRange
 * mappings in that order, and the first one that claims the element builds the object. Given an
 * existing object, unmarshal fills in the base content. marshal writes under the namespaces of
 * JiBX_timeRangesFactory, and baseMarshal defers to the mapping of the object's own class.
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

public class JiBX_timeRangesTimeRange_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {
    /**
     * Returns false only when none of the three concrete mappings sees its element at the current
     * position.
     */
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        if (!ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.LastNTimeRange").isPresent(ctx) && !ctx.getUnmarshaller("com.raldaro.wcf.core.timerange.CustomTimeRange").isPresent(ctx)) {
            return false;
        }
        return true;
    }
    
    /**
     * With no target, the order of the probes decides the type: the first mapping whose isPresent
     * is true creates the object. If no mapping matches, the exception reports the current element
     * name.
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
        // Moves to the next parse event so that the base content is read from the right position.
        ctx.next();
        return JiBX_componentMungeAdapter.JiBX_configTypes_unmarshal_1_2(timeRange, ctx);
    }
    
    public final void marshal(Object obj, IMarshallingContext octx) throws JiBXException {
        // Namespaces come from the time-ranges factory here, and each push is matched by the
        // popNamespaces call after the content.
        octx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
        final TimeRange timeRange = (TimeRange)obj;
        final MarshallingContext ctx = (MarshallingContext)octx;
        // Ends the start tag before the delegate writes child content.
        ctx.closeStartContent();
        JiBX_componentMungeAdapter.JiBX_module_marshal_1_5(timeRange, ctx);
        octx.popNamespaces();
    }
    
    public final boolean isExtension(String mapping) {
        if (!mapping.equals("com.raldaro.wcf.core.component.TimeRange")) {
            return false;
        }
        return true;
    }
    
    /**
     * A marshaller found for the runtime class is used only if it declares that it extends
     * TimeRange; otherwise a JiBXException names the class.
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        final IMarshaller marshaller = ictx.getMarshaller(obj.getClass().getName());
        if (!marshaller.isExtension("com.raldaro.wcf.core.component.TimeRange")) {
            throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type com.raldaro.wcf.core.component.TimeRange");
        }
        marshaller.marshal(obj, ictx);
    }
}
