/*
 * Fills a caller-supplied map from a run of sibling elements whose namespace and name are fixed at
 * construction. Each element adds one entry: its type attribute becomes an OutputType key and its
 * class attribute becomes the value. isPresent tests for the first such element.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.OutputType;

import java.util.Map;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class OutputMapMarshaller implements IUnmarshaller, IAliasable {

    private static final String KEY_ATTRIBUTE_NAME = "type";
    private static final String VALUE_ATTRIBUTE_NAME = "class";

    private String uri;
    private String name;

    /**
     * JiBX creates IAliasable unmarshallers through this three-argument constructor, passing the
     * element namespace and name from the binding.
     */
    public OutputMapMarshaller(String uri, int index, String name) {
        this.uri = uri;
        this.name = name;
    }

	public boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(uri, name);
    }

    public Object unmarshal(Object obj, IUnmarshallingContext ictx)
            throws JiBXException {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;

        // obj must be a map already created by the caller; this method adds entries to that map
        // and returns it.
        @SuppressWarnings("unchecked")
		Map<OutputType,String> map = (Map<OutputType,String>)obj;

        // Read the map item by item.
        while (ctx.isAt(uri, name)) {
            // For example, an element with type="X" and class="Y" adds the entry
            // OutputType.valueOf("X") mapped to "Y"; a repeated type overwrites the earlier class.
            OutputType key = OutputType.valueOf(ctx.attributeText(null, KEY_ATTRIBUTE_NAME));
            String value = ctx.attributeText(null, VALUE_ATTRIBUTE_NAME);

            map.put(key, value);

            // Moving past the end tag brings the parser to the next sibling, so the loop can test
            // it. The loop stops at the first non-matching element, which leaves the map unchanged
            // when no element matches.
            ctx.parsePastEndTag(uri, name);
        }

        return map;
    }
}
