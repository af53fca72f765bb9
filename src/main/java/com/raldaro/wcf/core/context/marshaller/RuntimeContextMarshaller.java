/*
 * Writes and reads a Context in the same entry-per-value XML layout that ContextMarshaller uses
 * for plain maps. Each value must pass ContextMarshallerUtils.checkValue before it is written, is
 * read back through AtomicTypeUtils, and is skipped on reading when that yields null. With no
 * default constructor, uri, namespace index and element name must be supplied by whoever creates
 * it; uri is used for reading and index for writing.
 */
package com.raldaro.wcf.core.context.marshaller;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.LinkedContext;

import java.util.Map;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class RuntimeContextMarshaller implements IMarshaller, IUnmarshaller, IAliasable {

    private static final String ENTRY_ELEMENT_NAME = "entry";
    private static final String KEY_ATTRIBUTE_NAME = "key";
    private String uri;
    private int index;
    private String name;

    public RuntimeContextMarshaller(final String uri, final int index, final String name) {
        this.uri = uri;
        this.index = index;
        this.name = name;
    }
    
    @Override
    public boolean isExtension(final String s) {
        return false;
    }    

    @Override
    public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        if (obj instanceof Context == false) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        if (ictx instanceof MarshallingContext == false) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        final Context context = (Context) obj;
        // An empty context writes nothing, not even the wrapper element; reading then finds no
        // wrapper and returns the given context, or a new one.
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
    public Object unmarshal(Object obj, final IUnmarshallingContext ictx) throws JiBXException {
        // Fills the passed context or a new LinkedContext; an entry whose value reads as null is
        // skipped, so its key stays unset, and a repeated key keeps the later value.
        Context context = (Context) obj;
        if (context == null) {
            context = new LinkedContext();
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
