package com.raldaro.wcf.core.filter;

import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Dispatches reading and writing of any FilterValue to the mapping of its concrete type, for the
 * JiBX runtime. On write, baseMarshal looks up a marshaller by the object's class name and accepts
 * it only if that mapping extends FilterValue. On read, isPresent and unmarshal probe six concrete
 * unmarshallers in a fixed order and use the first whose element is at the parser. The base-class
 * marshal and unmarshal themselves only push and pop the object on the context's stack.
 */
public class JiBX_moduleFilterValue_access implements IUnmarshaller, IMarshaller, IAbstractMarshaller {

    /**
     * Interface method to get base marshaller for this abstract mapping.
     *
     * @param obj instance to be marshalled
     * @param ictx marshalling context being used
     */
    public final void baseMarshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Lookup uses the runtime class name, so for a DateValue the DateValue mapping is returned
        // and writes a date-value element.
        IMarshaller marsh = ictx.getMarshaller(obj.getClass().getName());
        // The isExtension check rejects a mapping that does not list FilterValue, such as the
        // FilterPath one, and turns that case into a JiBXException.
        if (marsh.isExtension("com.raldaro.wcf.core.filter.FilterValue")) {
            marsh.marshal(obj, ictx);
        } else {
            String msg = new StringBuffer("Mapping for type ")
                .append(obj.getClass().getName())
                .append(" must extend abstract mapping for type com.raldaro.wcf.core.filter.FilterValue")
                .toString();
            throw new JiBXException(msg);
        }
    }

    // ---- constructor ------------------------------------------------------

    public JiBX_moduleFilterValue_access() {
    }

    // ---- none abstract method implementations -----------------------------

    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // True if the parser is at any of the six subtype elements; any other element name gives
        // false.
        return (ictx.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue").isPresent(ictx)) || 
            (ictx.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue").isPresent(ictx)) || 
            (ictx.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue").isPresent(ictx)) || 
            (ictx.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue").isPresent(ictx)) || 
            (ictx.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue").isPresent(ictx)) || 
            (ictx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue").isPresent(ictx));
    }

    public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        if (obj == null) {
            IUnmarshaller extmap;
            // The branch bodies are empty because each condition assigns extmap as it tests it.
            // For a date-value element, the boolean test fails and the date test succeeds, leaving
            // extmap holding the DateValue unmarshaller.
            if ((extmap = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.BooleanValue")).isPresent(ictx)) {
            } else if ((extmap = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.DateValue")).isPresent(ictx)) {
            } else if ((extmap = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.EnumValue")).isPresent(ictx)) {
            } else if ((extmap = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.NumberValue")).isPresent(ictx)) {
            } else if ((extmap = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.StringValue")).isPresent(ictx)) {
            } else if ((extmap = ictx.getUnmarshaller("com.raldaro.wcf.core.filter.ListSizeValue")).isPresent(ictx)) {
            } else {
                String msg = new StringBuffer("Element ")
                    .append(((UnmarshallingContext)ictx).currentNameString())
                    .append(" has no mapping that extends com.raldaro.wcf.core.filter.FilterValue")
                    .toString();
                throw new JiBXException(msg);
            }
            // Passing null makes the chosen subtype mapping create its own instance through its
            // factory hook.
            return extmap.unmarshal(null, ictx);
            
        } else {
            // With an existing instance, the parser advances one event and the base hook only
            // tracks the object, so no fields are read here.
            FilterValue inst = (FilterValue)obj;
            ((UnmarshallingContext)ictx).next();
            inst = FilterValue.JiBX_module_unmarshal_1_0(inst, (UnmarshallingContext)ictx);
            return inst;
        }
    }

   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        ictx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");
        FilterValue inst = (FilterValue)obj;
        ((MarshallingContext)ictx).closeStartContent();
        FilterValue.JiBX_module_marshal_1_0(inst, (MarshallingContext)ictx);
        ictx.popNamespaces();
    }

    public final boolean isExtension(String mapname) {
        return mapname.equals("com.raldaro.wcf.core.filter.FilterValue");
    }

}
