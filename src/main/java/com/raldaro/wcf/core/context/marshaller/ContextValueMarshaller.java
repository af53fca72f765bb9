/*
 * Binds a single value, rather than a map, to XML by delegating to AtomicTypeUtils, writing in
 * namespace index 0 and reading with a null namespace.
 */
package com.raldaro.wcf.core.context.marshaller;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ContextValueMarshaller implements IMarshaller, IUnmarshaller {

    @Override
    public boolean isExtension(final String s) {
        return false;
    }

    @Override
    public void marshal(final Object object, final IMarshallingContext ictx) throws JiBXException {
        AtomicTypeUtils.marshallValue((MarshallingContext) ictx, object, 0);
    }

    @Override
    public boolean isPresent(final IUnmarshallingContext ictx) throws JiBXException {
        // Reports a value whenever the parser is not at an end tag, so an element that matches no
        // known tag reaches ctx.unmarshalElement.
        return !ictx.isEnd();
    }

    @Override
    public Object unmarshal(final Object object, final IUnmarshallingContext ictx) throws JiBXException {
        return AtomicTypeUtils.unmarshallValue((UnmarshallingContext) ictx, null);
    }
}
