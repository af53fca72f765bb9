package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsFilterValue_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {


    public JiBX_settingsFilterValue_access() {
    }

    public final boolean isExtension(String mapName) {
        return mapName.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // True if any of the six concrete unmarshallers recognises the current element. The ||
        // stops at the first match, so later types are not checked once an earlier one answers
        // true.
        return ictx.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue").isPresent(ictx) ||
            ictx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue").isPresent(ictx);
    }

    /**
     * There are two paths. With obj null, the concrete type is chosen by element and the whole
     * element goes to that unmarshaller. With obj given, only FilterValue's own content is read
     * into it.
     */
    public final Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException
    {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        FilterValue inst = obj == null?null:(FilterValue)obj;
        if(inst == null) {
            // The nested ifs fall through in order until one isPresent succeeds. For example, at a
            // date-value element, the BooleanValue check fails, the DateValue check succeeds, and
            // the chain stops. An element that none of the six recognise raises a JiBXException
            // naming that element.
            IUnmarshaller unmar = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue");
        if(!unmar.isPresent(ictx)) {
            unmar = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue");
        if(!unmar.isPresent(ictx)) {
            unmar = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue");
        if(!unmar.isPresent(ictx)) {
            unmar = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue");
        if(!unmar.isPresent(ictx)) {
            unmar = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue");
        if(!unmar.isPresent(ictx)) {
            unmar = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue");
        if(!unmar.isPresent(ictx)) {
            throw new JiBXException("Element " + ctx.currentNameString() + " has no mapping that extends com.raldaro.wcf.core.filter.FilterValue");
        }}}}}}
            // The concrete unmarshaller gets null, so it builds its own instance, and its result
            // is returned directly.
            return unmar.unmarshal(null, ictx);
        }
        // The parser advances one event before FilterValue.JiBX_module_unmarshal_1_0 reads the
        // shared content into inst.
        ctx.next();
        inst = FilterValue.JiBX_module_unmarshal_1_0(inst, ctx);
        return inst;
    }

    public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {

        ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        FilterValue inst = (FilterValue)obj;
        // closeStartContent closes a start tag that must already be open on ctx. This method
        // therefore writes only FilterValue's content inside an element begun elsewhere.
        ctx.closeStartContent();
        FilterValue.JiBX_module_marshal_1_0(inst, ctx);
        ictx.popNamespaces();
    }

    /**
     * Finds the marshaller registered under the object's runtime class name and delegates to it
     * only if it declares itself an extension of FilterValue. For example, a StringValue object
     * resolves to a marshaller whose isExtension accepts FilterValue, so it writes a string-value
     * element. A class whose marshaller does not extend FilterValue causes a JiBXException.
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx)
            throws JiBXException
    {
        IMarshaller mar = ictx.getMarshaller(obj.getClass().getName());
        if(mar.isExtension("com.raldaro.wcf.core.filter.FilterValue"))
            ((IMarshaller)mar).marshal(obj, ictx);
        else
            throw new JiBXException("Mapping for type " + obj.getClass().getName() + " must extend abstract mapping for type com.raldaro.wcf.core.filter.FilterValue");
    }
}
