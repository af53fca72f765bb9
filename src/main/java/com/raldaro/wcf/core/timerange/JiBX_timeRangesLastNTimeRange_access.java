package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller and unmarshaller for the &lt;lastn-time-range&gt;
 * element, a concrete extension of the abstract TimeRange mapping.
 */
public class JiBX_timeRangesLastNTimeRange_access implements IUnmarshaller, IMarshaller {
    /**
     * Check whether the parser is positioned at a lastn-time-range element.
     *
     * @param ictx
     * @return true if the element is present
     * @throws org.jibx.runtime.JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "lastn-time-range");
    }

    /**
     * Unmarshal direct-mapped object.
     *
     * @param obj
     * @param ictx
     * @return object being unmarshalled
     * @throws org.jibx.runtime.JiBXException
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        if (obj == null) {
            // A new LastNTimeRange is made only when the caller supplies none; a passed object is
            // reused and filled.
            obj = LastNTimeRange.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext) ictx);
        }
        ((UnmarshallingContext) ictx).parseToStartTag(null, "lastn-time-range");
        // Attributes are read and validated while on the start tag; an invalid unit or count
        // throws JiBXException here.
        obj = LastNTimeRange.JiBX_configTypes_unmarshalAttr_3_0((LastNTimeRange) obj, (UnmarshallingContext) ictx);
        ((UnmarshallingContext) ictx).parsePastStartTag(null, "lastn-time-range");
        ((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "lastn-time-range");
        return obj;
    }

    /**
     * Marshal direct-mapped object.
     *
     * @param obj
     * @param ictx
     * @throws org.jibx.runtime.JiBXException
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
        LastNTimeRange range = (LastNTimeRange) obj;
        ((MarshallingContext) ictx).startTagAttributes(0, "lastn-time-range");
        // Writes unit, num-units and granularity as attributes, then the element is closed as
        // empty, since it has no child content.
        LastNTimeRange.JiBX_module_marshalAttr_3_0(range, (MarshallingContext) ictx);
        ((MarshallingContext) ictx).closeStartEmpty();
        ictx.popNamespaces();
    }

    /**
     * Check for concrete mapping extended directly by current type.
     *
     * @param mapname name of the mapping
     * @return true if extended by concrete mapping, false if not
     */
    public final boolean isExtension(String mapname) {
        // Returns true for this mapping and for the abstract TimeRange mapping it extends; other
        // names give false.
        return mapname.equals("com.raldaro.wcf.core.timerange.LastNTimeRange") || mapname.equals("com.raldaro.wcf.core.component.TimeRange");
    }

}
