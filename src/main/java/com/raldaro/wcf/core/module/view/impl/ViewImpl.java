/*
 * A concrete view definition of the "View" metadata type, with its identity and content handled by
 * AbstractView. loadProperties wraps the inherited copy between pre- and post-load hooks, then
 * notifies listeners. Static JiBX helpers create instances and read or write attributes and
 * content. Each helper pushes the view on the context's object stack, delegates to AbstractView's
 * helper, then pops it. The access class for the "view" element calls these helpers in the order:
 * create, attributes, content.
 */
package com.raldaro.wcf.core.module.view.impl;

import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ViewImpl
      extends AbstractView implements IUnmarshallable, IMarshallable {

   //~ Static fields/initializers .................................................................................................................

   public static final Type TYPE = Metadata2NamespaceLoader.getType("View");

   public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

   //~ Methods ....................................................................................................................................

   ViewImpl() {
      // Builds an empty view: component id "", no id and no UUID. JiBX_module_newinstance_8_0 uses
      // it before unmarshalling fills in the fields.
      super("", TYPE, null, false);
   }

   public ViewImpl(@NotNull String viewComponentId,
                   @NotNull String id) {
      // Always requests a UUID; use the three-argument constructor to skip that or allow a null
      // id.
      super(viewComponentId, TYPE, id, true);
   }

   public ViewImpl(@NotNull String viewComponentId,
                   @Nullable String id,
                   boolean setUuid) {
      super(viewComponentId, TYPE, id, setUuid);
   }

   /**
    * @see com.raldaro.wcf.core.module.view.impl.AbstractView#loadProperties(com.raldaro.wcf.core.module.Definition)
    */
   @Override
   public void loadProperties(Definition fromViewDefn) {
      preLoadProperties();
      super.loadProperties(fromViewDefn);
      postLoadProperties();
      fireViewChangedEvent(this);
   }

   /**
    * Returns the supplied view for reuse, or creates an empty one when it is null.
    */
   public static ViewImpl JiBX_module_newinstance_8_0(ViewImpl view,
                                                      UnmarshallingContext ctx) throws JiBXException {
      ViewImpl result = (view);
      if (result == null) {
        result = new ViewImpl();
      }
      return result;
   }

   public static ViewImpl JiBX_module_unmarshalAttr_8_0(ViewImpl view,
                                                        UnmarshallingContext ctx) throws JiBXException {
      // pushTrackedObject registers the view on the context stack while AbstractView reads its
      // attributes; popObject restores the stack before the view is returned.
      ctx.pushTrackedObject(view);

      AbstractView.JiBX_module_unmarshalAttr_7_0(view, ctx);
      ctx.popObject();
      return view;
   }

   public static ViewImpl JiBX_module_unmarshal_8_0(ViewImpl view,
                                                    UnmarshallingContext ctx) throws JiBXException {
      // Child content is read by AbstractView's mapping while this view is on the object stack.
      ctx.pushObject(view);

      AbstractView.JiBX_module_unmarshal_7_0(view, ctx);
      ctx.popObject();
      return view;
   }


   public String JiBX_className() {
      return "com.raldaro.wcf.core.module.view.impl.ViewImpl";
   }

   // implementation of org.jibx.runtime.IUnmarshallable
   public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
      // Delegates to whatever unmarshaller the context has registered under this class name,
      // passing this instance so it is filled in place.
      ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewImpl").unmarshal(this, ctx);

   }

   public String JiBX_getName() {
      return "com.raldaro.wcf.core.module.view.impl.ViewImpl";
   }


   public static void JiBX_module_marshalAttr_8_0(ViewImpl view,
                                                  MarshallingContext ctx) throws JiBXException {
      // Attributes are written by AbstractView's mapping; push and pop keep the object stack
      // balanced even though nothing is added here.
      ctx.pushObject(view);
      AbstractView.JiBX_module_marshalAttr_7_0(view, ctx);
      ctx.popObject();
   }

   public static void JiBX_module_marshal_8_0(ViewImpl view,
                                              MarshallingContext ctx) throws JiBXException {
      ctx.pushObject(view);
      AbstractView.JiBX_module_marshal_7_0(view, ctx);
      ctx.popObject();
   }


   // implementation of org.jibx.runtime.IMarshallable
   public void marshal(IMarshallingContext ctx) throws JiBXException {
      // Looks up the marshaller registered under this class name and writes this view as its
      // element.
      ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.ViewImpl").marshal(this, ctx);
   }

}
