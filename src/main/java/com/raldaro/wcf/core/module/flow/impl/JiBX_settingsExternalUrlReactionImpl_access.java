/*
 * Reads and writes an ExternalUrlReactionImpl as an "external-url" XML element in no namespace,
 * serving the JiBX runtime as both unmarshaller and marshaller. Each direction takes the same
 * order: attributes while the start tag is open, then child content, then the end tag. The
 * per-field work is done by static methods on ExternalUrlReactionImpl. A caller can test isPresent
 * before unmarshal, and isExtension lets this class answer for mappings keyed by the concrete
 * class or by ReactionImpl.
 */
package com.raldaro.wcf.core.module.flow.impl;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_settingsExternalUrlReactionImpl_access implements IUnmarshaller,IMarshaller {
   
   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      return ctx.isAt(null, "external-url");
   }
   
   public final Object unmarshal(Object obj, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      // Reuses a caller-supplied object and creates one only when none is given; a non-null obj of
      // another type fails at the cast below.
      if (obj == null) {
         obj = (Object)ExternalUrlReactionImpl.JiBX_module_newinstance_2_0(null, ctx);
      }
      ExternalUrlReactionImpl inst = (ExternalUrlReactionImpl)obj;
      // Moves to the start tag without consuming it, so its attributes can still be read; going
      // past it first would lose them.
      ctx.parseToStartTag(null, "external-url");
      // unmarshal attribute data
      inst = ExternalUrlReactionImpl.JiBX_module_unmarshalAttr_2_0(inst, ctx);
      ctx.parsePastStartTag(null, "external-url");
      // unmarshal element data
      inst = ExternalUrlReactionImpl.JiBX_module_unmarshal_2_0(inst, ctx);
      // Consumes the matching end tag, which leaves the parser just after this element for the
      // caller's next read.
      ctx.parsePastCurrentEndTag(null, "external-url");
      return (Object)inst;
   }
   
   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      ictx.pushNamespaces("com.raldaro.wcf.core.settings.JiBX_settingsFactory");
      MarshallingContext ctx = (MarshallingContext)ictx;
      ExternalUrlReactionImpl inst = (ExternalUrlReactionImpl)obj;
      // Leaves the start tag open so marshalAttr can append attributes; closeStartContent must
      // come before any child content.
      ctx.startTagAttributes(0, "external-url");
      ExternalUrlReactionImpl.JiBX_module_marshalAttr_2_0(inst, ctx);
      ctx.closeStartContent();
      ExternalUrlReactionImpl.JiBX_module_marshal_2_0(inst, ctx);
      ctx.endTag(0, "external-url");
      ictx.popNamespaces();
   }
   
   public final boolean isExtension(String uri) {
      return uri.equals("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl")
          || uri.equals("com.raldaro.wcf.core.module.flow.impl.ReactionImpl");
   }
}
