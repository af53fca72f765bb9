/*
 * Reads and writes single argument values of a map through JiBX, handing the actual type handling
 * to AtomicTypeUtils. A null value writes nothing, and reading at an element end gives null.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.context.marshaller.AtomicTypeUtils;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Marshaller for Maps of arguments.
 */
public class MapEntryMarshaller implements IMarshaller, IUnmarshaller, IAliasable {

    /**
     * Nothing in this class assigns these, so reading always passes a null namespace and writing
     * always passes index 0.
     */
    private String uri = null;
    private int index = 0;

    @Override
    public boolean isExtension(final String param) {
        return false;
    }

    @Override
    public void marshal(final Object obj, final IMarshallingContext ictx) throws JiBXException {
        // Only the concrete marshalling context is accepted, because AtomicTypeUtils takes that
        // type.
        if (!(ictx instanceof MarshallingContext)) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        final MarshallingContext ctx = ((MarshallingContext) ictx);
        if (obj != null) {
            // A non-null value of a type AtomicTypeUtils cannot write stops marshalling with an
            // error.
            if (!AtomicTypeUtils.marshallValue(ctx, obj, index)) {
                throw new JiBXException("unknown type of Map Function entry: " + obj);
            }
        }
    }

    @Override
    public boolean isPresent(final IUnmarshallingContext ctx) throws JiBXException {
        // Because this always reports presence, unmarshal itself must deal with an empty position.
        return true;
    }

    @Override
    public Object unmarshal(final Object obj, final IUnmarshallingContext ictx) throws JiBXException {
        final UnmarshallingContext ctx = ((UnmarshallingContext) ictx);
        // At an end tag there is no value to read, so null is returned.
        if (ctx.isEnd()) {
            return null;
        }
        return AtomicTypeUtils.unmarshallValue(ctx, uri);
    }

}
