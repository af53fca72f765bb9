/*
 * A page state without an id or a timestamp, written and read through the JiBX binding named by
 * its class name. deepClone copies it by writing it to XML text and parsing that text back. Unlike
 * SavedState, it does not link the view state back to its owner. Its binding list names a
 * different factory from SavedState's.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;

import java.io.CharArrayWriter;
import java.io.StringReader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Simple page state without id or timestamp.
 * 
 */
public class SimpleState extends PageState implements IMarshallable, IUnmarshallable {

  private static final JiBXSerializer SERIALIZER = new JiBXSerializer(SimpleState.class);

  /**
   * Names the binding factory that the JiBX runtime looks up for this class.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.settings.JiBX_settingsFactory|";

  /**
   * PageStateMarshaller.unmarshal uses this constructor when it is given no instance.
   */
  public SimpleState() {
  }

  public SimpleState(ViewState viewState) {
    super(viewState);
  }

  @Override
  @NotNull
  public SimpleState deepClone() {
    try {
      Writer writer = new CharArrayWriter(256);
      SERIALIZER.store(this, writer);
      // The text is read back at once through a StringReader over the writer's contents.
      return (SimpleState) SERIALIZER.load("SimpleState Clone", new StringReader(writer.toString()));
    } catch (JiBXException e) {
      // A checked JiBXException becomes an unchecked IllegalStateException.
      throw new IllegalStateException("Error cloning SimpleState", e);
    }
  }

  @Override
  public void marshal(IMarshallingContext ictx) throws JiBXException {
    // The marshaller is looked up by class name in the context.
    ictx.getMarshaller("com.raldaro.wcf.core.settings.SimpleState").marshal(this, ictx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.settings.SimpleState";
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.settings.SimpleState";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
    ictx.getUnmarshaller("com.raldaro.wcf.core.settings.SimpleState").unmarshal(this, ictx);
  }

}
