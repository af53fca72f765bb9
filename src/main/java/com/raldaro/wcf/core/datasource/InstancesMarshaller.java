/*
 * Converts a map from instance id to property map into XML and back: each entry becomes an
 * instance element with an id attribute, holding empty property elements with key and value
 * attributes. Marshalling leaves out any property keyed "id", and unmarshalling puts the attribute
 * back under that key, so the id lives only in the attribute. For example, <instance
 * id="a"><property key="url" value="x"/></instance> reads back as {"a" → {"url" → "x", "id" →
 * "a"}}.
 */
package com.raldaro.wcf.core.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class InstancesMarshaller implements IMarshaller, IUnmarshaller {
  
  private static final String INSTANCE_ELEMENT_NAME = "instance";
  private static final String ID_ATTRIBUTE_NAME = "id";
  private static final String PROPERTY_ELEMENT_NAME = "property";
  private static final String KEY_ATTRIBUTE_NAME = "key";
  private static final String VALUE_ATTRIBUTE_NAME = "value";
  
  @Override
  public boolean isExtension(final String s) {
    // Never reports itself as extending another mapping.
    return false;
  }
  
  @Override
  public void marshal(final Object obj, final IMarshallingContext ictx) throws JiBXException {
    if (!(obj instanceof Map)) {
      throw new JiBXException("Invalid object type for marshaller");
    }
    if (!(ictx instanceof MarshallingContext)) {
      throw new JiBXException("Invalid object type for marshaller");
    }
    
    final Map<?, ?> instances = (Map<?, ?>)obj;
    // An empty map writes nothing, and reading that back yields an empty map.
    if (instances.isEmpty()) {
      return;
    }
    final MarshallingContext ctx = (MarshallingContext)ictx;
    for (Map.Entry<?, ?> entry : instances.entrySet()) {
      // Opened with content because property elements follow inside.
      ctx.startTagAttributes(0, INSTANCE_ELEMENT_NAME)
        .attribute(0, ID_ATTRIBUTE_NAME, entry.getKey().toString())
        .closeStartContent();
      
      final Object value = entry.getValue();
      if (value instanceof Map) {
        marshallProperties(ctx, (Map<?, ?>)value);
      } else {
        // Thrown after the instance start tag has already been written.
        throw new JiBXException("Mapped value is not marshallable");
      }
      
      ctx.endTag(0, INSTANCE_ELEMENT_NAME);
    }
  }
  
  private static void marshallProperties(final MarshallingContext ctx, final Map<?, ?> properties) throws JiBXException {
    for (Map.Entry<?, ?> entry : properties.entrySet()) {
      // Skipped because unmarshal restores it from the id attribute; only a String key equal to
      // "id" matches.
      if (!ID_ATTRIBUTE_NAME.equals(entry.getKey())) {
        ctx.startTagAttributes(0, PROPERTY_ELEMENT_NAME)
          .attribute(0, KEY_ATTRIBUTE_NAME, entry.getKey().toString())
          .attribute(0, VALUE_ATTRIBUTE_NAME, entry.getValue().toString())
          .closeStartEmpty();
      }
    }
  }
  
  @Override
  public boolean isPresent(final IUnmarshallingContext ctx) throws JiBXException {
    // Always true; the loop in unmarshal already handles zero instance elements.
    return true;
  }
  
  @Override
  public Object unmarshal(final Object obj, final IUnmarshallingContext ictx) throws JiBXException {
    // obj may be the handler's existing map; an instance whose id is already a key replaces that
    // entry.
    Map<String, Map<String, String>> instances = (Map<String, Map<String, String>>)obj;
    if (instances == null) {
      instances = new LinkedHashMap<String, Map<String, String>>();
    }
    final UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    // Stops at the first element not named instance; the enclosing end tag is left for the caller.
    while (ctx.isAt(null, INSTANCE_ELEMENT_NAME)) {
      final String id = ctx.attributeText(null, ID_ATTRIBUTE_NAME);
      ctx.parsePastStartTag(null, INSTANCE_ELEMENT_NAME);
      final Map<String, String> params = unmarshallProperties(ctx);
      // Put after the properties, so it overrides any property read with key "id".
      params.put("id", id);
      instances.put(id, params);
      ctx.parsePastEndTag(null, INSTANCE_ELEMENT_NAME);
    }
    return instances;
  }
  
  private static Map<String, String> unmarshallProperties(final UnmarshallingContext ctx) throws JiBXException {
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    while (ctx.isAt(null, PROPERTY_ELEMENT_NAME)) {
      final String key = ctx.attributeText(null, KEY_ATTRIBUTE_NAME);
      final String value = ctx.attributeText(null, VALUE_ATTRIBUTE_NAME);
      // Moves past the whole empty property element before the next one is checked.
      ctx.parsePastEndTag(null, PROPERTY_ELEMENT_NAME);
      properties.put(key, value);
    }
    return properties;
  }
}
