/*
 * A page state with an id and a millisecond timestamp, written and read through JiBX. The public
 * constructor and setViewState both call setSavedState on a non-null view state, so the view state
 * points back to this owner. deepClone copies the object by writing it to XML text and reading
 * that text back. marshal and unmarshal delegate to the marshaller or unmarshaller that the
 * context holds under this class name.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;

import java.io.CharArrayWriter;
import java.io.StringReader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Concrete saved state used to serialize and deserialize view states.
 * 
 */
public class SavedState extends PageState implements IMarshallable, IUnmarshallable {

  private static final JiBXSerializer SERIALIZER = new JiBXSerializer(SavedState.class);

  private final String id;

  /**
   * Not final, because touch resets it.
   */
  private long timestamp;

  /**
   * Names the binding factory that the JiBX runtime looks up for this class.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  /**
   * Package-private constructor for reading back: it keeps the stored timestamp and does not call
   * touch.
   */
  SavedState(String id, long timestamp) {
    this.id = id;
    this.timestamp = timestamp;
  }

  public SavedState(@NotNull String id, @Nullable ViewState viewState) {
    super(viewState);
    this.id = id;
    // The timestamp starts at the current time in milliseconds.
    touch();
    // A non-null view state must be a ViewStateImpl, or the cast throws ClassCastException.
    if (viewState != null) {
      ((ViewStateImpl) viewState).setSavedState(this);
    }
  }

  @NotNull
  public String getId() {
    return id;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void touch() {
    timestamp = System.currentTimeMillis();
  }

  @Override
  public void setViewState(ViewState viewState) {
    super.setViewState(viewState);
    if (viewState != null) {
      ((ViewStateImpl) viewState).setSavedState(this);
    }
  }

  @Override
  @NotNull
  public SavedState deepClone() {
    try {
      Writer writer = new CharArrayWriter(256);
      SERIALIZER.store(this, writer);
      // The copy is parsed from the writer's full text, so it is built from the XML alone.
      return (SavedState) SERIALIZER.load("SavedState Clone", new StringReader(writer.toString()));
    } catch (JiBXException e) {
      // A checked JiBXException becomes an unchecked IllegalStateException, so callers of
      // deepClone need not handle it.
      throw new IllegalStateException("Error cloning SavedState", e);
    }
  }

  @Override
  public void marshal(IMarshallingContext ictx) throws JiBXException {
    // The marshaller is looked up by class name in the context.
    ictx.getMarshaller("com.raldaro.wcf.core.settings.SavedState").marshal(this, ictx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.settings.SavedState";
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.settings.SavedState";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ictx) throws JiBXException {
    ictx.getUnmarshaller("com.raldaro.wcf.core.settings.SavedState").unmarshal(this, ictx);
  }

}
