package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller and unmarshaller for the &lt;custom-time-range&gt;
 * element, a concrete extension of the abstract TimeRange mapping.
 */
public class JiBX_timeRangesCustomTimeRange_access implements IUnmarshaller, IMarshaller {
    /**
     * Check whether the parser is positioned at a custom-time-range element.
     *
     * @param ictx
     * @return true if the element is present
     * @throws org.jibx.runtime.JiBXException
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "custom-time-range");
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
            // A new instance is made only when no object is passed in; a caller-supplied object is
            // filled in place.
            obj = CustomTimeRange.JiBX_configTypes_newinstance_3_0(null, (UnmarshallingContext) ictx);
        }
        ((UnmarshallingContext) ictx).parseToStartTag(null, "custom-time-range");
        // Attributes must be read before parsePastStartTag, since the element has no child content
        // and all its state lives in the start tag.
        obj = CustomTimeRange.JiBX_configTypes_unmarshalAttr_3_0((CustomTimeRange) obj, (UnmarshallingContext) ictx);
        ((UnmarshallingContext) ictx).parsePastStartTag(null, "custom-time-range");
        ((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "custom-time-range");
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
        // The namespace push here is matched by the pop below, after the empty start tag is
        // closed.
        ictx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
        CustomTimeRange range = (CustomTimeRange) obj;
        ((MarshallingContext) ictx).startTagAttributes(0, "custom-time-range");
        CustomTimeRange.JiBX_module_marshalAttr_3_0(range, (MarshallingContext) ictx);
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
        // Returns true for the CustomTimeRange mapping itself and for the abstract TimeRange
        // mapping; every other mapping name gives false.
        return mapname.equals("com.raldaro.wcf.core.timerange.CustomTimeRange") || mapname.equals("com.raldaro.wcf.core.component.TimeRange");
    }

}
