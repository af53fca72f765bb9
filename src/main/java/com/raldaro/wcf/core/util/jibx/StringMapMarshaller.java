/*
 * Custom JiBX handler that writes a map as a run of empty elements, "entry" by default, each with
 * key and value attributes, and reads that run back into a map. Null values omit the value
 * attribute and read back as null. Keys and values are written through toString and read back as
 * strings.
 */
package com.raldaro.wcf.core.util.jibx;

import java.util.Iterator;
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

public class StringMapMarshaller implements IMarshaller, IUnmarshaller, IAliasable {
    private static final String KEY_ATTRIBUTE_NAME   = "key";
    private static final String VALUE_ATTRIBUTE_NAME = "value";

    private String              uri = null;
    private int                 index = 0;
    private String              name = "entry";

    public StringMapMarshaller() {
    }

    /**
     * Receives the namespace, index and element name given in the binding, replacing the default
     * "entry" element with no namespace.
     */
    public StringMapMarshaller(String uri, int index, String name) {
        this.uri = uri;
        this.index = index;
        this.name = name;
    }

    public boolean isExtension(String namespace) {
        return false;
    }

    public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
        // Only a LinkedHashMap is accepted, so entries are written in insertion order.
        if (!(obj instanceof LinkedHashMap)) {
            throw new JiBXException("Invalid object type for marshaller");
        }
        if (!(ictx instanceof MarshallingContext)) {
            throw new JiBXException("Invalid object type for marshaller");
        }

        MarshallingContext ctx = (MarshallingContext)ictx;
        Map map = (Map)obj;
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            ctx.startTagAttributes(index, name);
            ctx.attribute(index, KEY_ATTRIBUTE_NAME, entry.getKey().toString());
            Object value = entry.getValue();
            if (value != null) {
                ctx.attribute(index, VALUE_ATTRIBUTE_NAME, value.toString());
            }
            ctx.closeStartEmpty();
        }
    }

    public boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return true;
    }

    /**
     * Fills obj if it is given, otherwise a new LinkedHashMap. Reading stops at the first element
     * that does not match the name. The key attribute is required, so a missing key makes
     * attributeText throw. A repeated key keeps the later value; e.g. key="a" value="1" then
     * key="a" gives "a" to "1".
     */
    public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        Map map = (Map)obj;
        if (map == null) {
            map = new LinkedHashMap();
        }

        while (ctx.isAt(uri, name)) {
            Object key = ctx.attributeText(uri, KEY_ATTRIBUTE_NAME);
            Object value = ctx.attributeText(uri, VALUE_ATTRIBUTE_NAME, null);

            map.put(key, value);

            ctx.parsePastEndTag(uri, name);
        }
        return map;
    }
}
