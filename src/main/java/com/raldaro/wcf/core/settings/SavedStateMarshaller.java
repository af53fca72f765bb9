/*
 * Adds version, id and ts attributes to the page-state element layout. Writing always stamps
 * version "3.5". Reading rejects any other version, then builds a new SavedState from id and ts
 * and fills its body through the shared reader. The object passed to unmarshal is ignored, so each
 * read returns a fresh instance.
 */
package com.raldaro.wcf.core.settings;

import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Saved State marshaller implementation
 * 
 */
public class SavedStateMarshaller extends PageStateMarshaller {

  public SavedStateMarshaller(String uri, int index, String localName) {
    super(uri, index, localName);
  }

  @Override
  public void marshal(Object object, IMarshallingContext ictx) throws JiBXException {
    SavedState state = (SavedState) object;
    MarshallingContext ctx = (MarshallingContext) ictx;

    // The attributes have namespace index 0. ts is the timestamp in decimal, for example 1234567
    // becomes "1234567".
    ctx.startTagAttributes(index, localName).
        attribute(0, "version", "3.5").
        attribute(0, "id", state.getId()).
        attribute(0, "ts", String.valueOf(state.getTimestamp()));
    marshallContents(state, ictx);
    ctx.endTag(index, localName);
  }

  @Override
  public Object unmarshal(Object object, IUnmarshallingContext ictx) throws JiBXException {
    UnmarshallingContext ctx = (UnmarshallingContext) ictx;

    ctx.parseToStartTag(uri, localName);
    // The attributes are read while the parser sits on the start tag, before parsePastStartTag
    // moves beyond it.
    String version = ctx.attributeText(null, "version");
    if (!"3.5".equals(version)) {
      // For example, a file with version "3.4" fails here with a JiBXException;
      // StateManager.loadState then tries to convert it.
      ctx.throwException("The serialized version number (" + version + ") doesn't match the current version: " + "3.5");
    }

    String id = ctx.attributeText(null, "id");
    // Fails if ts is missing or not a whole number.
    long ts = ctx.attributeLong(null, "ts");

    ctx.parsePastStartTag(uri, localName);
    // The package-private constructor keeps the stored timestamp instead of touching it.
    SavedState state = new SavedState(id, ts);
    unmarshallContents(state, ictx);
    ctx.parsePastEndTag(uri, localName);

    return state;
  }

}
