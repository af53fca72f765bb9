/*
 * Reads and writes a MapEntry as a "map-entry" element for the JiBX runtime. Unmarshalling reuses
 * the passed object or makes a new one, steps past the opening tag, lets MapEntry read the body,
 * then steps past the closing tag. Marshalling mirrors this, writing the start tag, MapEntry's
 * body and the end tag while this binding's namespace set is pushed.
 */
package com.raldaro.wcf.core.module;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * JiBX generated class
 */
public class JiBX_moduleMapEntry_access implements IUnmarshaller, IMarshaller {
   public JiBX_moduleMapEntry_access() {
   }

   public final boolean isExtension(String mapping) {
      return mapping.equals("com.raldaro.wcf.core.module.MapEntry") ? true : false;
   }

   public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
      // True only when the parser sits on a "map-entry" start tag with no namespace.
      return ctx.isAt(null, JiBX_name_309_0);
   }

   public final Object unmarshal(Object old, IUnmarshallingContext ictx) throws JiBXException {
      UnmarshallingContext ctx = (UnmarshallingContext)ictx;
      MapEntry inst;
      // A non-null old object is filled in place instead of being replaced.
      if (old != null) {
         inst = (MapEntry)old;
      } else {
         inst = MapEntry.JiBX_module_newinstance_1_0(null, ctx);
      }

      // initialize the instance to be unmarshalled
      ctx.parsePastStartTag(null, JiBX_name_309_0);
      // The body is a key element followed by a value element, and the instance returned here is
      // the result.
      inst = (MapEntry)MapEntry.JiBX_module_unmarshal_1_0(inst, ctx);
      ctx.parsePastCurrentEndTag(null, JiBX_name_309_0);
      return inst;
   }

   public final void marshal(Object obj, IMarshallingContext ictx) throws JiBXException {
      MarshallingContext ctx = (MarshallingContext)ictx;

      // push current namespaces onto stack
      ctx.pushNamespaces("com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory");

      // marshal element data
      MapEntry inst = (MapEntry)obj;
      ctx.startTag(0, JiBX_name_309_0);
      MapEntry.JiBX_module_marshal_1_0(inst, ctx);
      ctx.endTag(0, JiBX_name_309_0);

      // clear previous namespace set from stack
      ctx.popNamespaces();
   }

   private static final String JiBX_name_309_0 = "map-entry";
}
