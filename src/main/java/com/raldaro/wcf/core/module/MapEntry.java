/*
 * Holds one key and value pair of arbitrary objects and moves it to and from XML. The static
 * helpers create an instance and read or write its body, a "key" element then a "value" element.
 * Each of these delegates to a handler looked up by name in the context. The instance methods
 * marshal and unmarshal look up the handler registered under this class's full name and hand
 * themselves to it.
 */
package com.raldaro.wcf.core.module;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class MapEntry implements IUnmarshallable, IMarshallable {
  /**
   * Key and value are set only by the constructor or by unmarshalling, since there are no setters.
   */
  private Object key;
  private Object value;

  public MapEntry() {
  }

  public MapEntry(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

  static public MapEntry JiBX_module_newinstance_1_0(MapEntry inst, UnmarshallingContext ctx) throws JiBXException {
    // Returns the given instance unchanged when it is not null. The context is not used.
    if (inst==null) inst = new MapEntry();
    return inst;
  }

  static public MapEntry JiBX_module_unmarshal_1_0(MapEntry inst, UnmarshallingContext ctx) throws JiBXException {
    // Pushes the instance while its children are read, so the matching pop at the end must always
    // run on success.
    ctx.pushTrackedObject(inst);
    ctx.parsePastStartTag(null, JiBX_name_1_0);
    // The current key is passed as the old value so the handler may fill it in place, and its
    // result replaces the field.
    inst.key = ctx.getUnmarshaller(JiBX_name_4_0).
      unmarshal(inst.key, ctx);
    ctx.parsePastCurrentEndTag(null, JiBX_name_1_0);
    // The value must follow the key in the document, since the parse expects the tags in this
    // order.
    ctx.parsePastStartTag(null, JiBX_name_3_0);
    inst.value = ctx.getUnmarshaller(JiBX_name_5_0).
      unmarshal(inst.value, ctx);
    ctx.parsePastCurrentEndTag(null, JiBX_name_3_0);
    ctx.popObject();
    return inst;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.MapEntry";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // Hands itself to the unmarshaller registered under the full class name, which fills this
    // object.
    ctx.getUnmarshaller(JiBX_name_2_0).unmarshal(this, ctx);
  }

  public String JiBX_getName() {
    return JiBX_name_2_0;
  }

  static public void JiBX_module_marshal_1_0(MapEntry inst, MarshallingContext ctx) throws JiBXException {
    MarshallingContext child2;
    ctx.pushObject(inst);
    // The child context returned by startTag is used to close the same element.
    child2 = ctx.startTag(0, JiBX_name_1_0);
    ctx.getMarshaller(JiBX_name_4_0).
      marshal(inst.key, ctx);
    child2.endTag(0, JiBX_name_1_0);
    child2 = ctx.startTag(0, JiBX_name_3_0);
    ctx.getMarshaller(JiBX_name_5_0).
      marshal(inst.value, ctx);
    child2.endTag(0, JiBX_name_3_0);
    // Balances the pushObject at the start.
    ctx.popObject();
  }

  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller(JiBX_name_2_0).marshal(this, ctx);
  }

  private static final String JiBX_name_3_0 = "value";
  private static final String JiBX_name_5_0 = "java.lang.Object-7";
  private static final String JiBX_name_2_0 = "com.raldaro.wcf.core.module.MapEntry";
  private static final String JiBX_name_1_0 = "key";
  private static final String JiBX_name_4_0 = "java.lang.Object-6";

  /**
   * Lists the one binding factory this class belongs to, between bar separators.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";
}
