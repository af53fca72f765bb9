/*
 * Converts RichTextTemplateRuntimeValueImpl to and from an element named "rich-text-rv", a name
 * that differs from the class name; unmarshal reads the start tag, attributes, content and end tag
 * in that order, and marshal writes them in the same order.
 */
package com.raldaro.wcf.core.module.runtimevalue.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_reportRichTextTemplateRuntimeValueImpl_access implements IUnmarshaller,IMarshaller {
  public final boolean isExtension(String mapping) {
    // The names compared are the fully qualified class names of RichTextTemplateRuntimeValueImpl
    // and BaseRuntimeValue.
    return ((mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.RichTextTemplateRuntimeValueImpl") || mapping.equals("com.raldaro.wcf.core.module.runtimevalue.impl.BaseRuntimeValue")));
  }
  public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
    // Must use the same "rich-text-rv" name as unmarshal and marshal, or the presence check and
    // the parsing would disagree.
    return ctx.isAt(null,"rich-text-rv");
  }
  public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext)ictx;
    RichTextTemplateRuntimeValueImpl newobj = (RichTextTemplateRuntimeValueImpl)obj;
    RichTextTemplateRuntimeValueImpl inst = (RichTextTemplateRuntimeValueImpl)newobj;
    if (newobj == null) {
        newobj = inst = (RichTextTemplateRuntimeValueImpl)RichTextTemplateRuntimeValueImpl.JiBX_configTypes_newinstance_4_0(inst, ctx);
    }
    // Positions the parser on the start tag so the attribute hook can read from it.
    ctx.parseToStartTag(null,"rich-text-rv");
    inst = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshalAttr_4_0(inst, ctx);
    ctx.parsePastStartTag(null,"rich-text-rv");
    inst = RichTextTemplateRuntimeValueImpl.JiBX_configTypes_unmarshal_4_0(inst, ctx);
    ctx.parsePastCurrentEndTag(null,"rich-text-rv");
    return inst;
  }
  public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
    ictx.pushNamespaces("com.raldaro.wcf.core.util.JiBX_reportFactory");
    MarshallingContext ctx = (MarshallingContext)ictx;
    RichTextTemplateRuntimeValueImpl inst = (RichTextTemplateRuntimeValueImpl)obj;
    ctx.startTagAttributes(0,"rich-text-rv");
    RichTextTemplateRuntimeValueImpl.JiBX_module_marshalAttr_4_0(inst, ctx);
    ctx.closeStartContent();
    // Content goes after closeStartContent, since writing it earlier would place it inside the
    // start tag.
    RichTextTemplateRuntimeValueImpl.JiBX_module_marshal_4_0(inst, ctx);
    ctx.endTag(0,"rich-text-rv");
    // Undoes the pushNamespaces call once the element is closed.
    ctx.popNamespaces();
  }
}
