/*
 * Holds an optional width and height for a window inside a module, and is read from and written to
 * XML through the JiBX hooks at the end of the class. A null dimension means "auto", which shows
 * up both in the isAuto checks and in the text form. Unmarshalling creates or reuses an instance,
 * then fills both fields from attributes; marshalling writes only the dimensions that are set.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.types.Length;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Container holding size of a {@link com.raldaro.wcf.core.module.Window} in a {@link
 * com.raldaro.wcf.core.module.Module}.
 *
 */
public class Size implements IUnmarshallable, IMarshallable {
  /**
   * Shared instance with both dimensions null, so it reports auto width and auto height and prints
   * as an empty string.
   */
  public static final Size EMPTY_SIZE = new Size((Length) null, null);

  private Length width;
  private Length height;

  /**
   * Used by JiBX unmarshalling.
   */
  Size() {
    this((Length) null, null);
  }

  public Size(int width, int height) {
    // Each int is wrapped in its own Length, so a size built this way is never auto in either
    // dimension.
    this(new Length(width), new Length(height));
  }

  public Size(Length width, Length height) {
    this.width = width;
    this.height = height;
  }

  public Length getWidth() {
    return width;
  }

  public Length getHeight() {
    return height;
  }

  /**
   * Null is how "auto" is stored; there is no separate flag.
   */
  public boolean isAutoWidth() {
    return width == null;
  }

  public boolean isAutoHeight() {
    return height == null;
  }

  /**
   * Cached result of {@link #toString()}.
   */
  private String string;

  /**
   * The text is built once and cached, so it reflects the fields as they were at the first call.
   * For example, a size with only a height gives "height:" plus that Length's text and ";", with
   * no width part.
   */
  public String toString() {
    if (string == null) {
      StringBuilder s = new StringBuilder(80);
      if (width != null) {
        s.append("width:").append(width).append("; ");
      }
      if (height != null) {
        s.append("height:").append(height).append(";");
      }
      string = s.toString();
    }
    return string;
  }
  // JiBX generated.
  
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

  
  /**
   * Reuses the object it is given and only creates a new empty Size when that object is null.
   */
  public static Size JiBX_module_newinstance_1_0(Size a_screen, UnmarshallingContext ctx) throws JiBXException {
    
    if (a_screen == null) {
      a_screen = new Size();
    }
    return a_screen;
  }

  
  public static Size JiBX_module_unmarshalAttr_1_0(Size a_screen, UnmarshallingContext ctx) throws JiBXException {
    
    ctx.pushTrackedObject(a_screen);
    // If the width attribute is missing, width is set to null, so an absent attribute reads back
    // as auto width; the same holds for height below.
    a_screen.width = com.raldaro.wcf.core.types.Length.JiBX_module_attrTest_1_0(ctx) ? com.raldaro.wcf.core.types.Length.JiBX_module_unmarshalAttr_1_0(com.raldaro.wcf.core.types.Length.JiBX_configTypes_newinstance_1_0(a_screen.width, ctx), ctx) : null;
    a_screen.height = com.raldaro.wcf.core.types.Length.JiBX_module_attrTest_1_1(ctx) ? com.raldaro.wcf.core.types.Length.JiBX_module_unmarshalAttr_1_1(com.raldaro.wcf.core.types.Length.JiBX_configTypes_newinstance_1_0(a_screen.height, ctx), ctx) : null;
    ctx.popObject();
    return a_screen;
  }

  
  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.Size";
  }

  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.Size").unmarshal(this, ctx);
  }
  
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.Size";
  }
  
  public static void JiBX_module_marshalAttr_1_0(Size a_screen, MarshallingContext ctx) throws JiBXException {
    
    ctx.pushObject(a_screen);
    // Null dimensions are skipped, so an auto dimension is written as a missing attribute and
    // reads back as null again.
    if (a_screen.width != null) {
      com.raldaro.wcf.core.types.Length.JiBX_module_marshalAttr_1_1(a_screen.width, ctx);
    }
    if (a_screen.height != null) {
      com.raldaro.wcf.core.types.Length.JiBX_module_marshalAttr_1_2(a_screen.height, ctx);
    }
    ctx.popObject();
  }
  
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.Size").marshal(this, ctx);
  }
}
