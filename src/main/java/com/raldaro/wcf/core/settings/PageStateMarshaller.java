/*
 * Writes a page state as one XML element holding a context element and, when present, a view-state
 * element, and reads that layout back. marshal and unmarshal only wrap marshallContents and
 * unmarshallContents in start and end tags, so a subclass can write its own start tag, for example
 * with attributes, and reuse the body code. The context goes through a sub marshaller. The view
 * state marshals itself, and on reading it is taken from the context's element unmarshaller.
 * Reading must follow the write order: context first, then the optional view-state.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.context.marshaller.RuntimeContextMarshaller;

import org.jibx.runtime.IAliasable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Page State marshaller implementation
 * 
 */
public class PageStateMarshaller implements IMarshaller, IUnmarshaller, IAliasable {

  // URI for the namespace used during marshalling
  protected final String uri;

  // index value for the namespace used during marshalling
  protected final int index;

  // element name (without namespace) to be used during marshalling
  protected final String localName;

  // sub marshaller to handle context objects
  protected final RuntimeContextMarshaller contextMarshaller;

  public PageStateMarshaller(String uri, int index, String localName) {
    this.uri = uri;
    this.index = index;
    this.localName = localName;
    // The sub marshaller gets this marshaller's uri and index, so its "context" element is in the
    // same namespace as the outer element.
    this.contextMarshaller = new RuntimeContextMarshaller(uri, index, "context");
  }

  public boolean isExtension(String mapName) {
    // Reports false for every mapping name.
    return false;
  }

  public void marshal(Object object, IMarshallingContext ictx) throws JiBXException {
    PageState state = (PageState) object;
    MarshallingContext ctx = (MarshallingContext) ictx;

    ctx.startTag(index, localName);
    // The body sits between the tags; its order must match unmarshallContents.
    marshallContents(state, ictx);
    ctx.endTag(index, localName);
  }

  protected void marshallContents(PageState state, IMarshallingContext ictx) throws JiBXException {
    contextMarshaller.marshal(state.getContext(), ictx);
    // Without view state data no view-state element is written, and unmarshallContents then leaves
    // the view state unset.
    if (state.hasViewStateData()) {
      ((IMarshallable) state.getViewState()).marshal(ictx);
    }
  }

  public boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
    return ictx.isAt(uri, localName);
  }

  public Object unmarshal(Object object, IUnmarshallingContext ictx) throws JiBXException {
    // With no instance passed in, a SimpleState is created, so a plain page-state element reads
    // back as a SimpleState.
    PageState state = object != null ? (PageState) object : new SimpleState();
    UnmarshallingContext ctx = (UnmarshallingContext) ictx;

    ctx.parsePastStartTag(uri, localName);
    unmarshallContents(state, ictx);
    ctx.parsePastEndTag(uri, localName);

    return state;
  }

  protected void unmarshallContents(PageState state, IUnmarshallingContext ictx) throws JiBXException {
    // The result of this call is not kept; only the object returned by state.getContext() is
    // passed in.
    contextMarshaller.unmarshal(state.getContext(), ictx);
    // The view-state element is optional and is read only when the parser is positioned on it; the
    // object read must be a ViewStateImpl or the cast fails.
    if (ictx.isAt(uri, "view-state")) {
      state.setViewState((ViewStateImpl) ictx.unmarshalElement());
    }
  }

}
