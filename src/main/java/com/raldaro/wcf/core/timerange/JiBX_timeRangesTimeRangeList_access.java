package com.raldaro.wcf.core.timerange;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Direct-mapped ArrayList/List mapping access methods.
 */
public class JiBX_timeRangesTimeRangeList_access implements IUnmarshaller, IMarshaller {

    /**
     * Check if element is present for access by marshaller or another object.
     *
     * @param ictx unmarshalling context
     * @return <code>true</code> if element present, <code>false</code> if not
     * @throws org.jibx.runtime.JiBXException on unmarshalling error
     */
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "time-ranges");
    }

    /**
     * Unmarshal to a newly instantiated or supplied object.
     *
     * @param obj the object instance to use, or <code>null</code> to create a new instance
     * @param ictx unmarshalling context
     * @return the Object holding the unmarshalled data
     * @throws org.jibx.runtime.JiBXException on unmarshalling error
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {

        // check if we need to create a new object instance
        if (obj == null) {
            // A new list is created only when none is supplied; a passed list is appended to, not
            // cleared.
            obj = TimeRangeList.JiBX_timeRanges_newinstance_4_0(null, (UnmarshallingContext) ictx);
        }

        // unmarshal basic element properties
        ((UnmarshallingContext) ictx).parsePastStartTag(null, "time-ranges");
        // This element has no attributes, so the parser moves past the start tag first and then
        // reads the nested time-range children until a non-range element or the end tag.
        obj = TimeRangeList.JiBX_timeRanges_unmarshal_4_0((TimeRangeList) obj, (UnmarshallingContext) ictx);
        ((UnmarshallingContext) ictx).parsePastCurrentEndTag(null, "time-ranges");
        return obj;
    }

    /**
     * Marshal to the context document.
     *
     * @param obj Object containing data
     * @param ictx marshalling context
     * @throws org.jibx.runtime.JiBXException on marshalling error
     */
    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        // push namespaces and basic element properties
        ictx.pushNamespaces("com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory");
        TimeRangeList list = (TimeRangeList) obj;
        ((MarshallingContext) ictx).startTag(0, "time-ranges");
        // Children are written between startTag and endTag, so an empty list still produces a
        // time-ranges element, just with no children.
        TimeRangeList.JiBX_timeRanges_marshal_4_0(list, (MarshallingContext) ictx);

        // marshal element end
        ((MarshallingContext) ictx).endTag(0, "time-ranges");
        ictx.popNamespaces();

    }

    /**
     * Check for object extended from current type.
     *
     * @param mapname name of the mapping
     * @return <code>true</code> if object extended from current type,
     * <code>false</code> if not
     */
    public final boolean isExtension(String mapname) {
        // Only the TimeRangeList mapping name matches; this list type extends no other mapping.
        return mapname.equals("com.raldaro.wcf.core.timerange.TimeRangeList");
    }

}
