/*
 * Maps ConditionComparisonImpl to and from a "comparison" element for the settings binding. Its
 * steps match the report-side comparison handling: attributes are read or written at the start tag
 * before the child content. Only the pushed namespace table differs, naming the settings factory.
 */
package com.raldaro.wcf.core.conditions;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsConditionComparisonImpl_access implements IUnmarshaller, IMarshaller {
   
    public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "comparison");
    }

    /**
     * A non-null old is reused and must be a ConditionComparisonImpl.
     */
    public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
        ConditionComparisonImpl obj = null;
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        
        if (old == null) {
            obj = ConditionComparisonImpl.JiBX_configTypes_newinstance_1_0(obj, ctx);
        } else {
            obj = (ConditionComparisonImpl)old;
        }
        // Stops on the start tag without passing it, which keeps its attributes readable for the
        // next call.
        ctx.parseToStartTag(null, "comparison");
        obj = ConditionComparisonImpl.JiBX_configTypes_unmarshalAttr_1_0(obj, ctx);
        ctx.parsePastStartTag(null, "comparison");
        obj = ConditionComparisonImpl.JiBX_configTypes_unmarshal_1_0(obj, ctx);
        ctx.parsePastCurrentEndTag(null, "comparison");
        return obj;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Selects the settings factory's namespace table until the pop at the end of this method.
        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        ConditionComparisonImpl mobj = (ConditionComparisonImpl)obj;
        MarshallingContext ctx = (MarshallingContext)ictx;
        ctx.startTagAttributes(0, "comparison");
        ConditionComparisonImpl.JiBX_module_marshalAttr_1_0(mobj, ctx);
        // Closes the start tag only after every attribute is written, which leaves the element
        // open for child content.
        ctx.closeStartContent();
        ConditionComparisonImpl.JiBX_module_marshal_1_0(mobj, ctx);
        ctx.endTag(0, "comparison");
        ictx.popNamespaces();
    }

    public final boolean isExtension(String uri) {
        return (uri.equals("com.raldaro.wcf.core.conditions.ConditionComparisonImpl") ||
            uri.equals("com.raldaro.wcf.data.query.Condition"));
    }

}
