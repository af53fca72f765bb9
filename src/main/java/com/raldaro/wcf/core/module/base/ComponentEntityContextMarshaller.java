/*
 * Converts a ComponentEntityContext to and from XML through JiBX. marshal writes a wrapper
 * element, named by the constructor's index and name, holding one "entry" element for each entry
 * that passes ContextMarshallerUtils.checkValue; the key, evaluated-once and display-name details
 * go in attributes and the value goes in the element body through AtomicTypeUtils. unmarshal reads
 * the same layout back into the context object it is handed, calling addEntry for each entry. The
 * uri, index and name fields are fixed at construction and used by both directions.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.context.marshaller.AtomicTypeUtils;
import com.raldaro.wcf.core.context.marshaller.ContextMarshallerUtils;
import com.raldaro.wcf.core.module.ContextEntry;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX marshaller and unmarshaller for {@link ComponentEntityContext}.
 */
public class ComponentEntityContextMarshaller implements IMarshaller, IUnmarshaller, IAliasable {

    private static final String ENTRY = "entry";
    private static final String KEY_ATTRIB = "key";
    private static final String EVALUATED_ATTRIB = "evaluated-once";
    private static final String DISPLAY_NAME_ATTRIB = "display-name";

    private String uri;
    private int index;
    private String name;

    /**
     * uri is used only when reading, and index is used only when writing; name serves both.
     */
    public ComponentEntityContextMarshaller(String uri, int index, String name) {
        this.uri = uri;
        this.index = index;
        this.name = name;
    }

    public boolean isExtension(String mapName) {
        return false;
    }

    public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        String key;
        Object value;

        if (!(obj instanceof ComponentEntityContext)) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        ComponentEntityContext context = (ComponentEntityContext) obj;
        // An empty context writes no wrapper element, so reading it back leaves the target context
        // untouched rather than adding entries.
        if (context.isEmpty()) return;          // nothing to do if empty map
        MarshallingContext ctx = (MarshallingContext) ictx;
        ctx.startTagAttributes(index, name).closeStartContent();
        Collection<ContextEntry> tmp = context.entrySet();
        for (ContextEntry element : tmp) {
            key = element.getKey();
            value = element.getValue();
            String displayName = element.getDisplayName();
            // Entries rejected here are left out completely, with no empty entry element written
            // in their place.
            if (ContextMarshallerUtils.checkValue(ctx, key, value)) {
                ctx.startTagAttributes(index, ENTRY);
                ctx.attribute(0, KEY_ATTRIB, key);
                // The attribute is written only when true, which matches the false default used
                // when reading.
                if (element.isEvaluatedOnce()) {
                    ctx.attribute(0, EVALUATED_ATTRIB, "true");
                }
                // getDisplayName turns null into "", so a null and an empty display name both omit
                // the attribute.
                if (StringUtils.isNotEmpty(displayName)) {
                    ctx.attribute(0, DISPLAY_NAME_ATTRIB, displayName);
                }
                ctx.closeStartContent();
                AtomicTypeUtils.marshallValue(ctx, value, index);
                ctx.endTag(index, ENTRY);
            }
        }
        ctx.endTag(index, name);
    }

    /**
     * Always true, so callers always go on to unmarshal, which checks for the wrapper element
     * itself.
     */
    public boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return true;
    }

    public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        ComponentEntityContext context = (ComponentEntityContext) obj;
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;
        if (!ctx.isAt(uri, name)) return context;
        ctx.parsePastStartTag(uri, name);
        while (ctx.isAt(uri, ENTRY)) {

            String key = ctx.attributeText(null, KEY_ATTRIB);
            // A missing display-name attribute reads as null, which the entry later reports as "".
            String displayName = ctx.attributeText(null, DISPLAY_NAME_ATTRIB, null);
            boolean evaluated = ctx.attributeBoolean(null, EVALUATED_ATTRIB, false);

            ctx.parsePastStartTag(uri, ENTRY);
            Object o = AtomicTypeUtils.unmarshallValue(ctx, uri);

            // An entry whose value reads back as null is skipped, but its end tag is still
            // consumed below.
            if (o != null) {
                context.addEntry(key, o, displayName, evaluated);
            }

            ctx.parsePastEndTag(uri, ENTRY);
        }
        ctx.parsePastEndTag(uri, name);
        return context;
    }
}
