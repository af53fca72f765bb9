/*
 * Writes and reads the parameter list of a runtime value as a run of XML child elements.
 * Marshalling and unmarshalling both hand each item to AtomicTypeUtils, so the accepted value
 * types are decided there. Reading stops at the end of the enclosing element or at an "on-null"
 * element, so a sibling on-null element is left for the caller to parse.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import com.raldaro.wcf.core.context.marshaller.AtomicTypeUtils;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ParameterMarshaller implements IMarshaller, IUnmarshaller, IAliasable {

    private String uri = null;
    /**
     * Passed unchanged to AtomicTypeUtils.marshallValue for every parameter; nothing in this class
     * assigns it after initialisation.
     */
    private int index = 0;

    public ParameterMarshaller() {
    }

    /**
     * Never reports an extension, so no other mapping is treated as extending this one.
     */
    public boolean isExtension(String mapping) {
        return false;
    }

    public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        
        //check whether the |obj| is a List object 

        if (!(obj instanceof List)) {
            throw new JiBXException("Invalid object type for marshaller");
        }

        // The concrete MarshallingContext is required because AtomicTypeUtils.marshallValue takes
        // that type rather than the interface.
        if (!(ictx instanceof MarshallingContext)) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        List<Object> parameters = (List<Object>)obj;
        // An empty list writes nothing, so it reads back through unmarshal as an empty list.
        if (parameters.isEmpty()) {
            return;
        }
        MarshallingContext ctx = (MarshallingContext)ictx;
        for (Object parameter : parameters) {
            // A false return means AtomicTypeUtils has no writer for the item's type, and the
            // whole value is rejected rather than skipping that item.
            if (!AtomicTypeUtils.marshallValue(ctx, parameter, index)) {
                throw new JiBXException("unknown type of RuntimeValue parameter: " + obj);                
            }
        }
    }

    public boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        // Always claims presence, so unmarshal always runs; when there are no parameter elements
        // it just returns an empty or unchanged list.
        return true;
    }

    public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        // An existing list from the target is appended to rather than replaced, and a null one is
        // created here.
        List<Object> parameters = (List<Object>) obj;
        if (parameters == null) {
            parameters = new ArrayList<Object>();
        }
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;

        // With uri null, the on-null test matches the element without a namespace, which is the
        // form the query value writes it in.
        while (!ctx.isEnd() && !ctx.isAt(uri, "on-null")) {
            Object o = AtomicTypeUtils.unmarshallValue(ctx, uri);  
            // Items that AtomicTypeUtils returns as null are dropped, so the list can end up
            // shorter than the number of elements read.
            if (o != null) {
                parameters.add(o);
            }
        }
        return parameters; 
    }

}
