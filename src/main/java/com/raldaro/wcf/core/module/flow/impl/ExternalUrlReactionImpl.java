/*
 * Reaction that points at an external address, holding the href and whether it opens in a new
 * window, and able to read and write itself through JiBX. A generated mapping class calls the
 * static JiBX_module_* methods: newinstance supplies the object, the unmarshalAttr or marshalAttr
 * pass handles the href and new-window attributes, and the plain unmarshal or marshal pass hands
 * element content to ReactionImpl. The instance-level unmarshal and marshal look up that
 * registered mapping by the class name string, so those strings must match the binding.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.ReactionType;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ExternalUrlReactionImpl extends ReactionImpl implements ExternalUrlReaction, IUnmarshallable,
    IMarshallable {

  /**
   * Message key used by getShortSummary, with href as its single argument.
   */
  private static final String REDIRECT_PARAM = "redirectParam";

  private String href;
  private boolean newWindow;

  /**
   * Names the binding factories this class is bound into, separated and enclosed by vertical bars.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  @NotNull
  @Override
  public ReactionType getType() {
    return ReactionType.externalUrl;
  }

  @Override
  public void setHref(String href) {
    this.href = href;
  }

  @Override
  public String getHref() {
    return href;
  }

  @Override
  public boolean isNewWindow() {
    return newWindow;
  }

  @Override
  public void setNewWindow(boolean newWindow) {
    this.newWindow = newWindow;
  }

  @NotNull
  @Override
  public String getShortSummary(@NotNull Locale locale) {
    return Constants.I18N.getString(locale, REDIRECT_PARAM, href);
  }

  @NotNull
  @Override
  public String getSummaryWithoutName(@NotNull Locale locale) {
    return href;
  }

  @Override
  public void accept(@NotNull ReactionVisitor visitor) throws IOException {
    visitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ExternalUrlReaction))
      return false;
    if (!super.equals(o))
      return false;

    ExternalUrlReactionImpl r = (ExternalUrlReactionImpl) o;

    // These are the same fields hashCode mixes in, so equal reactions always produce equal hash
    // codes.
    return href.equals(r.href) && newWindow == r.newWindow;

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + href.hashCode();
    result = 31 * result + (newWindow ? 1 : 0);
    return result;
  }

  // JiBX binding support

  public static ExternalUrlReactionImpl JiBX_module_newinstance_2_0(ExternalUrlReactionImpl reaction,
      UnmarshallingContext ctx) throws JiBXException {
    // A null argument means the caller has no object to fill, so a new one is created; otherwise
    // the given instance is reused.
    if (reaction == null) {
      reaction = new ExternalUrlReactionImpl();
    }
    return reaction;
  }

  public static ExternalUrlReactionImpl JiBX_module_unmarshalAttr_2_0(ExternalUrlReactionImpl reaction,
      UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(reaction);
    // The two-argument attributeText makes href required, so a missing attribute raises
    // JiBXException, while new-window falls back to false when it is absent.
    reaction.href = ctx.attributeText(null, "href");
    reaction.newWindow = ctx.attributeBoolean(null, "new-window", false);
    ctx.popObject();
    return reaction;
  }

  public static ExternalUrlReactionImpl JiBX_module_unmarshal_2_0(ExternalUrlReactionImpl reaction,
      UnmarshallingContext ctx) throws JiBXException {
    ctx.pushObject(reaction);
    // Only the shared ReactionImpl content is read from the element body, because this class keeps
    // its own fields in attributes.
    ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
    ctx.popObject();
    return reaction;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl";
  }

  public static void JiBX_module_marshalAttr_2_0(ExternalUrlReactionImpl reaction, MarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(reaction);
    MarshallingContext context = ctx.attribute(0, "href", reaction.href);
    boolean newWindow = reaction.newWindow;
    // new-window is written only when true; an absent attribute reads back as false, so both
    // values survive a round trip.
    if (newWindow) {
      context.attribute(0, "new-window", Utility.serializeBoolean(newWindow));
    }
    ctx.popObject();
  }

  public static void JiBX_module_marshal_2_0(ExternalUrlReactionImpl reaction, MarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(reaction);
    ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
    ctx.popObject();
  }

  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl").marshal(this, ctx);
  }

}
