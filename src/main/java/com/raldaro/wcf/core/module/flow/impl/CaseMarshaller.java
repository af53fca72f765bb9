/*
 * Converts a map from case values to reactions into a run of sibling case elements, and reads such
 * elements back into a map, as a custom JiBX marshaller and unmarshaller. Writing emits one
 * element for each entry whose reaction is not null, with the map key in the value attribute and
 * the marshalled reaction as content. Reading loops while the parser sits on a case element and
 * puts each key and its unmarshalled child into a map, in document order.
 */
package com.raldaro.wcf.core.module.flow.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class CaseMarshaller implements IMarshaller, IUnmarshaller, IAliasable {
  private final static Log LOG = LogFactory.getLog(CaseMarshaller.class);

  /**
   * Used only when reading; when writing, the namespace is addressed through index instead.
   */
  private final String uri;
  private final int index;
  private final String name;
  private final static String KEY_ATTRIBUTE_NAME = "value";

  /**
   * Defaults to no namespace, namespace index 0 and the element name case.
   */
  public CaseMarshaller() {
    this(null, 0, "case");
  }

  public CaseMarshaller(String uri, int index, String name) {
    this.uri = uri;
    this.index = index;
    this.name = name;
  }

  public boolean isExtension(String mapping) {
    return false;
  }

  /**
   * Entries are written in the map's iteration order, so a LinkedHashMap keeps the order in which
   * cases were added.
   */
  public void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    if (!(obj instanceof Map)) {
      throw new JiBXException("Invalid object type for marshaller");
    }

    Map<Object, IMarshallable> map = (Map<Object, IMarshallable>) obj;
    if (map.isEmpty()) {
      return;
    }

    MarshallingContext ctx = (MarshallingContext) ictx;

    for (Map.Entry<Object, IMarshallable> entry : map.entrySet()) {
      Object key = entry.getKey();
      IMarshallable value = entry.getValue();
      if (value != null) {
        ctx.startTagAttributes(index, name);
        ctx.attribute(index, KEY_ATTRIBUTE_NAME, key.toString());
        ctx.closeStartContent();
        value.marshal(ctx);
        ctx.endTag(index, name);
      } else {
        // null reactions are skipped and only logged
        LOG.debug("null reaction found in case, value: " + key);
      }
    }
  }

  /**
   * Always reports presence; unmarshal stops at the first element that is not a case element, so
   * an absent list yields an empty new map or leaves the given map unchanged.
   */
  public boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return true;
  }

  public Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    Map<String, Object> map = (Map<String, Object>) obj;
    if (map == null) {
      map = new LinkedHashMap<String, Object>();
    }

    UnmarshallingContext ctx = (UnmarshallingContext) ictx;

    // The value attribute must be read while still positioned on the start tag, before
    // parsePastStartTag moves beyond it.
    while (ctx.isAt(uri, name)) {
      String key = ctx.attributeText(uri, KEY_ATTRIBUTE_NAME);
      ctx.parsePastStartTag(uri, name);

      Object value = ctx.unmarshalElement();
      // A repeated value attribute overwrites the entry read earlier under the same key.
      map.put(key, value);

      ctx.parsePastEndTag(uri, name);
    }

    return map;
  }
}
