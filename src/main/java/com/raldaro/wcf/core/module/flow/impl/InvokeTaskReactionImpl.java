/*
 * Reaction that invokes a task named by its id, building its summaries from the task's display
 * name and supporting JiBX reading and writing. A generated mapping calls the static JiBX_module_*
 * methods: newinstance supplies the object, the attribute pass handles the id attribute, and the
 * content pass hands the shared reaction content to ReactionImpl. The instance-level unmarshal and
 * marshal find that mapping by the class name string, so those strings must match the binding.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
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
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class InvokeTaskReactionImpl extends ReactionImpl implements InvokeTaskReaction, IUnmarshallable, IMarshallable {

  /**
   * Message key for getShortSummary, filled with the task's display name for the given locale.
   */
  private static final String INVOKE_TASK_PARAM = "invokeTaskParam";

  /**
   * Set from the required id attribute when the reaction is read from XML.
   */
  private String id;

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|";

  @NotNull
  @Override
  public ReactionType getType() {
    return ReactionType.invokeTask;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(@NotNull String id) {
    this.id = id;
  }

  @NotNull
  @Override
  public String getShortSummary(@NotNull Locale locale) {
    // The display name is looked up by id on each call, so the summary follows the current task
    // definitions and the given locale.
    return Constants.I18N.getString(locale, INVOKE_TASK_PARAM, ModuleManager.getTaskDisplayName(id, locale));
  }

  @NotNull
  @Override
  public String getSummaryWithoutName(@NotNull Locale locale) {
    return ModuleManager.getTaskDisplayName(id, locale);
  }

  @Override
  public void accept(@NotNull ReactionVisitor visitor) throws IOException {
    visitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof InvokeTaskReaction))
      return false;
    if (!super.equals(o))
      return false;

    InvokeTaskReactionImpl r = (InvokeTaskReactionImpl) o;

    // Only the base reaction fields and the task id count toward equality, which matches the
    // fields hashCode combines.
    return id.equals(r.id);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + id.hashCode();
    return result;
  }

  // JiBX binding support

  public static InvokeTaskReactionImpl JiBX_module_newinstance_2_0(InvokeTaskReactionImpl reaction,
      UnmarshallingContext ctx) throws JiBXException {
    // A new instance is made only when the caller passes none; otherwise the given object is
    // filled in place.
    if (reaction == null) {
      reaction = new InvokeTaskReactionImpl();
    }
    return reaction;
  }

  public static InvokeTaskReactionImpl JiBX_module_unmarshalAttr_2_0(InvokeTaskReactionImpl reaction,
      UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(reaction);
    // The two-argument attributeText makes id required, so unmarshalling fails with JiBXException
    // when it is missing.
    reaction.id = ctx.attributeText(null, "id");
    ctx.popObject();
    return reaction;
  }

  public static InvokeTaskReactionImpl JiBX_module_unmarshal_2_0(InvokeTaskReactionImpl reaction,
      UnmarshallingContext ctx) throws JiBXException {
    ctx.pushObject(reaction);
    // The element body carries only the shared ReactionImpl content, because the id lives in the
    // start tag.
    ReactionImpl.JiBX_module_unmarshal_1_0(reaction, ctx);
    ctx.popObject();
    return reaction;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl";
  }

  public static void JiBX_module_marshalAttr_2_0(InvokeTaskReactionImpl reaction, MarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(reaction);
    ctx.attribute(0, "id", reaction.id);
    ctx.popObject();
  }

  public static void JiBX_module_marshal_2_0(InvokeTaskReactionImpl reaction, MarshallingContext ctx)
      throws JiBXException {
    ctx.pushObject(reaction);
    ReactionImpl.JiBX_module_marshal_1_0(reaction, ctx);
    ctx.popObject();
  }

  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.InvokeTaskReactionImpl").marshal(this, ctx);
  }

}
