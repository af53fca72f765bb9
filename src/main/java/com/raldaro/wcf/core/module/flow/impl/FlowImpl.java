/*
 * Holds a flow's actions keyed by action id and exposes them as a data object whose properties are
 * a fixed unique id and the action list. Actions enter through addAction, both from callers and
 * from the JiBX unmarshal loop, and are kept in insertion order. As a result getActions, the
 * property list and the marshalled output all follow the order in which actions were read or
 * added. Marshalling writes each action through the ActionImpl mapping, and unmarshalling keeps
 * reading action elements until none comes next.
 */
package com.raldaro.wcf.core.module.flow.impl;

import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class FlowImpl extends BaseDataObject implements Flow, IUnmarshallable, IMarshallable {

  public static final Type TYPE = Metadata2NamespaceLoader.getType("Flow");

  /**
   * LinkedHashMap keeps insertion order, which fixes the order in which actions are listed and
   * written out.
   */
  private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

  public FlowImpl() {
    super(TYPE, "metadata2", "default", null, null);
  }

  @Nullable
  @Override
  public Action getAction(@NotNull String id) {
    return actions.get(id);
  }

  @NotNull
  @Override
  public Collection<Action> getActions() {
    // Returns the map's live values view, so actions added later show up in it.
    return actions.values();
  }

  @Override
  public void addAction(@NotNull Action action) {
    final Action previousAction = actions.get(action.getId());
    if (previousAction != null) {
      // Ids must be unique: a second action with the same id is rejected rather than replacing the
      // first, which also stops the unmarshalling of a flow that has duplicate ids.
      throw new IllegalArgumentException("Duplicated action: " + action.getId());
    }
    actions.put(action.getId(), action);
  }

  @SuppressWarnings({ "unused" })
  protected void addAction(Object action) {
    addAction((Action) action);
  }

  protected Iterator<Action> actionIterator() {
    return actions.values().iterator();
  }

  @NotNull
  @Override
  public String getUniqueId() {
    return "flow|";
  }

  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange specificTimeRange) {
    final String propertyName = property.getName();
    if ("uniqueId".equals(propertyName)) {
      return getUniqueId();
    } else if ("actions".equals(propertyName)) {
      // Returns a copy, so callers cannot change the flow through this list.
      return new ArrayList<Action>(actions.values());
    } else {
      throw new IllegalArgumentException("Illegal property requested: " + propertyName);
    }
  }

  // JiBX binding support

  public static FlowImpl JiBX_module_newinstance_2_0(FlowImpl flow, UnmarshallingContext ctx) throws JiBXException {
    if (flow == null) {
      flow = new FlowImpl();
    }
    return flow;
  }

  public static FlowImpl JiBX_module_unmarshal_2_0(FlowImpl flow, UnmarshallingContext ctx) throws JiBXException {
    ctx.pushTrackedObject(flow);
    // Each pass consumes one action element, and the loop ends at the first following element the
    // ActionImpl unmarshaller does not recognise.
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActionImpl").isPresent(ctx)) {
      flow.addAction((Object) (ActionImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.ActionImpl").unmarshal(null, ctx));
    }
    ctx.popObject();
    return flow;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.flow.impl.FlowImpl";
  }

  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.flow.impl.FlowImpl").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.flow.impl.FlowImpl";
  }

  public static void JiBX_module_marshal_2_0(FlowImpl flow, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(flow);
    Iterator<Action> iterator = flow.actionIterator();
    while (iterator.hasNext()) {
      // Every stored action must be an ActionImpl here, or the cast fails.
      ActionImpl action = (ActionImpl) iterator.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.ActionImpl").marshal(action, ctx);
    }
    ctx.popObject();
  }

  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.flow.impl.FlowImpl").marshal(this, ctx);
  }
}
