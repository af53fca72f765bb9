package com.raldaro.wcf.core.module.base;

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

/**
 * This marshals and unmarshal a mapping to a string-string map.  The elements in the mapping
 * are named with the key and value attributes.
 */
public class MappingMarshaller implements IMarshaller, IUnmarshaller, IAliasable {
    /**
     * Marshal and unmarshal both use these attribute names, so a change here alters the XML in
     * both directions. The map key is written as output-key and the map value as custom-key.
     */
    private static final String KEY_ATTRIBUTE_NAME = "output-key";
    private static final String VALUE_ATTRIBUTE_NAME = "custom-key";

    private final String uri;
    private final int index;
    private final String name;

    /**
     * This three-argument constructor is the form JiBX uses for IAliasable marshallers, passing in
     * the element namespace, namespace index and name from the binding.
     */
    public MappingMarshaller(String uri, int index, String name) {
        this.uri = uri;
        this.index = index;
        this.name = name;
    }

    public boolean isExtension(String s) {
        return false;
    }

    public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        if (obj instanceof Map) {
            if (ictx instanceof MarshallingContext) {
                MarshallingContext ctx = (MarshallingContext) ictx;

                // For each key value pair in the Map create an element for tag 'name' and add the
                // key and value attributes
                @SuppressWarnings({"unchecked"})
                Map<String, String> map = (Map<String, String>) obj;
                // Writes one empty element per entry, in the map's iteration order. An empty map
                // writes nothing.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    ctx.startTagAttributes(index, this.name);
                    ctx.attribute(index, KEY_ATTRIBUTE_NAME, entry.getKey());
                    ctx.attribute(index, VALUE_ATTRIBUTE_NAME, entry.getValue());
                    ctx.closeStartEmpty();
                }
            } else {
                throw new JiBXException("Invalid object type for marshaller");
            }
        } else {
            throw new JiBXException("Invalid object type for marshaller");
        }
    }

    // Is present always returns true - override to determine your own if/when it applies
    public boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        // Because this is always true, unmarshal must cope with zero matching elements. In that
        // case it returns the map unchanged or empty.
        return true;
    }

    public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext) ictx;

        // A non-null obj must be a Map and is filled in place. A LinkedHashMap keeps the document
        // order of the entries.
        Map<String, String> map = (Map<String, String>) obj;
        if (map == null) {
            map = new LinkedHashMap<String, String>();
        }

        // Consumes consecutive elements with this name and stops at the first other element. A
        // repeated key overwrites the earlier value. A missing attribute makes attributeText
        // throw.
        while (ctx.isAt(this.uri, this.name)) {
            String key = ctx.attributeText(this.uri, KEY_ATTRIBUTE_NAME);
            String value = ctx.attributeText(this.uri, VALUE_ATTRIBUTE_NAME);
            map.put(key, value);

            ctx.parsePastEndTag(uri, name);
        }

        return map;
    }
}
