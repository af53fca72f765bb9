/*
 * Marks a renderer reference as the null case and wires it into JiBX XML binding. The
 * package-private no-argument constructor and the static newinstance, unmarshalAttr and
 * marshalAttr helpers let the binding create instances and read or write the attributes inherited
 * from RendererReference. The instance methods unmarshal and marshal hand the object to whatever
 * unmarshaller or marshaller the context has registered under this class name. getRenderer
 * resolves the stored renderer id to a NullRenderer through RendererManager.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.NullRenderer;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * A renderer that does nothing. It is used in cases where no custom renderer is being specified.
 */
public class NullRendererReference extends RendererReference implements NullRenderer, IUnmarshallable, IMarshallable {

  /**
   * Pipe-delimited list of binding factory class names, with a | before the first name and after
   * the last.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

  /**
   * Leaves the id null; JiBX_configTypes_newinstance_2_0 uses this constructor, and the id is then
   * read from attributes.
   */
  NullRendererReference() {
    super(null);
  }

  public NullRendererReference(String id){
    super(id);
  }

  @NotNull
  @Override
  public NullRenderer getRenderer(@NotNull final ComponentContext componentContext) {
    // Passes the inherited rendererId with both flags false; what those flags select is decided
    // inside RendererManager.
    return RendererManager.getNullRenderer(componentContext, rendererId, false, false);
  }

  public static NullRendererReference JiBX_configTypes_newinstance_2_0(NullRendererReference obj,
      UnmarshallingContext ctx) throws JiBXException {
    // An instance passed in by the caller is reused as is; a new one is built only when none is
    // given.
    if (obj == null) {
      obj = new NullRendererReference();
    }
    return obj;
  }

  public static NullRendererReference JiBX_configTypes_unmarshalAttr_2_0(NullRendererReference obj,
      UnmarshallingContext ctx) throws JiBXException {
    // The push and the popObject below must stay paired so the context's object stack is balanced
    // after the base attributes are read.
    ctx.pushTrackedObject(obj);
    RendererReference.JiBX_configTypes_unmarshalAttr_1_0(obj, ctx);
    ctx.popObject();
    return obj;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.renderer.NullRendererReference";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    // Looked up by this class's name, so the concrete mapping for NullRendererReference handles
    // the element rather than the abstract RendererReference one.
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.renderer.NullRendererReference";
  }

  public static void JiBX_module_marshalAttr_2_0(NullRendererReference obj, MarshallingContext ctx)
      throws JiBXException {
    // Same pairing as on the unmarshal side: popObject must follow the base attribute write.
    ctx.pushObject(obj);
    RendererReference.JiBX_module_marshalAttr_1_0(obj, ctx);
    ctx.popObject();
  }

  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.renderer.NullRendererReference").marshal(this, ctx);
  }
}
