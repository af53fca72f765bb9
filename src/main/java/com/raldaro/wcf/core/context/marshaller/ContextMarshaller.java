/*
 * Writes a string-keyed map as a wrapper element with one entry element per value, each holding a
 * key attribute and the value written by AtomicTypeUtils, and reads such a wrapper back into a
 * map. Values are filtered through ContextMarshallerUtils.checkValue on writing, and null results
 * are dropped on reading, so keys can be lost on either side. uri is used when reading and index
 * when writing, so both must refer to the same namespace for a round trip.
 */
package com.raldaro.wcf.core.context.marshaller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ContextMarshaller implements IMarshaller, IUnmarshaller, IAliasable {

    private static final String ENTRY_ELEMENT_NAME = "entry";
    private static final String KEY_ATTRIBUTE_NAME = "key";
    private String uri;
    private int index;
    private String name;

    /**
     * Defaults to no namespace, namespace index 0 and the element name "context", the form
     * ContextMarshallerUtils.marshallContext uses.
     */
    public ContextMarshaller() {
        this.uri = null;
        this.index = 0;
        this.name = "context";
    }

    public ContextMarshaller(final String uri, final int index, final String name) {
        this.uri = uri;
        this.index = index;
        this.name = name;
    }

    @Override
    public boolean isExtension(final String s) {
        return false;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void marshal(final Object obj, final IMarshallingContext ictx) throws JiBXException {
        if (obj instanceof Map == false) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        if (ictx instanceof MarshallingContext == false) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        final Map<String, Object> context = (Map<String, Object>) obj;
        // An empty map writes nothing, not even the wrapper; unmarshal then finds no wrapper and
        // returns the map it was given, or a new empty one.
        if (context.isEmpty()) {
            return;
        }
        final MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagAttributes(index, name).closeStartContent();
        for (final Map.Entry<String, Object> entry : context.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (ContextMarshallerUtils.checkValue(ctx, key, value)) {
                ctx.startTagAttributes(index, ENTRY_ELEMENT_NAME);
                ctx.attribute(index, KEY_ATTRIBUTE_NAME, key);
                ctx.closeStartContent();
                AtomicTypeUtils.marshallValue(ctx, value, index);
                ctx.endTag(index, ENTRY_ELEMENT_NAME);
            }
        }
        ctx.endTag(index, name);
    }

    @Override
    public boolean isPresent(final IUnmarshallingContext ctx) throws JiBXException {
        return true;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Object unmarshal(final Object obj, final IUnmarshallingContext ictx) throws JiBXException {
        // Entries go into the passed map, or else into a new LinkedHashMap that keeps document
        // order. An entry whose value reads as null leaves its key absent rather than mapped to
        // null, and a repeated key keeps the later value.
        Map<String, Object> context = (Map<String, Object>) obj;
        if (context == null) {
            context = new LinkedHashMap<>();
        }
        final UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        if (!ctx.isAt(uri, name)) {
            return context;
        }
        ctx.parsePastStartTag(uri, name);
        while (ctx.isAt(uri, ENTRY_ELEMENT_NAME)) {
            final String key = ctx.attributeText(uri, KEY_ATTRIBUTE_NAME);
            ctx.parsePastStartTag(uri, ENTRY_ELEMENT_NAME);
            final Object o = AtomicTypeUtils.unmarshallValue(ctx, uri);
            if (o != null) {
                context.put(key, o);
            }
            ctx.parsePastEndTag(uri, ENTRY_ELEMENT_NAME);
        }
        ctx.parsePastEndTag(uri, name);
        return context;
    }
}
