/*
 * Resolves per-node display settings (border, label visibility, label style, label width,
 * delegate, children, references) from the configuration of a node association, and renders a
 * node's label. Each setting is read by property name. A RuntimeValue is evaluated against the
 * component context, a literal is converted directly, and a missing entry falls back to a default
 * or an empty result. Callers register a Context per node object beforehand with setNodeContext.
 * Around each runtime evaluation that Context is pushed onto the component context and popped
 * afterwards, so expressions resolve against that node.
 */
package com.raldaro.wcf.components.topology.common;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.association.BaseNodeAssociation;
import com.raldaro.wcf.core.module.association.NodeAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.types.FontStyle;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeConfig {

  private static final Log LOG = LogFactory.getLog(TypeConfig.class);
  
  /**
   * Keyed by the node object's equals/hashCode, so a List key is matched by its contents. Mutating
   * such a list after registering it stops later lookups from finding its Context. Entries persist
   * until clear() or until the same key is set again.
   */
  private Map<Object, Context> nodeContexts = new HashMap<Object, Context>();
  
  public TypeConfig() {}
  
  /**
   * Drops every registered node Context, so later evaluations run against the component context
   * unchanged.
   */
  public void clear() {
    nodeContexts.clear();
  }
  
  /**
   * All three overloads store into the same map, so a Context set through one is found by
   * getNodeContext and by evaluation for an equal key, whichever overload was used.
   */
  public void setNodeContext(@NotNull Object nodeObject, Context ctxt) {
    nodeContexts.put(nodeObject, ctxt);
  }
  
  public void setNodeContext(@NotNull DataObject nodeDataObject, Context ctxt) {
    nodeContexts.put(nodeDataObject, ctxt);
  }
  
  public void setNodeContext(@NotNull List<DataObject> nodeDataObjectList, Context ctxt) {
    nodeContexts.put(nodeDataObjectList, ctxt);
  }
  
  public Context getNodeContext(@NotNull Object nodeObject) {
    return nodeContexts.get(nodeObject);
  }
  
  /**
   * Evaluates to true when the association configures no showBorder value, or when its runtime
   * value yields null or fails.
   */
  public boolean evaluateShowBorder(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull Object nodeObject) {
    return evaluateBoolean(componentContext, nodeAssn, "showBorder", nodeObject, true);
  }
  
  public boolean evaluateShowLabel(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull Object nodeObject) {
    return evaluateBoolean(componentContext, nodeAssn, "showLabel", nodeObject, true);
  }
  
  /**
   * Unlike the other evaluators, the node Context is pushed only on the RuntimeValue path, because
   * a nested ConfigDataObject is read directly. Any other configured type leaves the result at
   * FontStyle.normal.
   */
  public FontStyle evaluateLabelStyle(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull Object nodeObject) {
    FontStyle labelStyle = FontStyle.normal;
    ConfigDataObject config = nodeAssn.getConfiguration();
    String propertyName = "labelStyle";
    Object labelStyleObject= config.get(propertyName);
    if (labelStyleObject instanceof ConfigDataObject) {
      // The nested object's "value" string must exactly name a FontStyle constant. Here, unlike
      // the runtime path, a bad name is not caught and propagates to the caller.
      labelStyle = Enum.valueOf(FontStyle.class, (String) ((ConfigDataObject) labelStyleObject).get("value"));
    } else if (labelStyleObject instanceof RuntimeValue){
      preEvaluation(componentContext, nodeObject);
      RuntimeValue labelStyleRV = (RuntimeValue) labelStyleObject;
      try {
        labelStyleObject = labelStyleRV.getValue(componentContext);
        if (labelStyleObject != null) {
          // The result is treated as a DataObject whose "value" names the style. A cast failure or
          // an unmatched name throws a RuntimeException, which the catch below logs, keeping
          // FontStyle.normal.
          labelStyle = Enum.valueOf(FontStyle.class, (String) ((DataObject) labelStyleObject).get("value", null));
        }
      } catch (RuntimeValueException rve) {
        LOG.warn("error evaluating " + propertyName + " rv for node association", rve);
      } catch (RuntimeException re) {
        LOG.warn("error evaluating " + propertyName + " rv for node association", re);
      } finally {
        // The finally block guarantees the pop matching the push above, even after a logged
        // failure.
        postEvaluation(componentContext, nodeObject);
      }
    }
    return labelStyle;
  }
  
  /**
   * A null default means callers receive null when no width is configured or evaluation yields
   * nothing.
   */
  public Integer evaluateMaxLabelWidth(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull Object nodeObject) {
    return evaluateInteger(componentContext, nodeAssn, "maxLabelWidth", nodeObject, null);
  }
  
  /**
   * Yields null, a List, or a single DataObject. Callers must check which shape they received.
   */
  public Object evaluateDelegate(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull Object nodeObject, @NotNull TimeRange timeRange) {
    return evaluateDObjOrList(componentContext, nodeAssn, "delegate", nodeObject, timeRange);
  }
  
  public List<Object> evaluateChildren(@NotNull ComponentContext componentContext, @NotNull BaseNodeAssociation nodeAssn, @NotNull Object nodeObject, @NotNull TimeRange timeRange) {
    return evaluateObjList(componentContext, nodeAssn, "children", nodeObject, timeRange);
  }
  
  public List<Object> evaluateReferences(@NotNull ComponentContext componentContext, @NotNull BaseNodeAssociation nodeAssn, @NotNull Object nodeObject, @NotNull TimeRange timeRange) {
    return evaluateObjList(componentContext, nodeAssn, "references", nodeObject, timeRange);
  }
  
  /**
   * Every return path calls postEvaluation once to balance the push made here. A caught
   * RuntimeValueException falls through to the default. The time range is not passed, so the
   * runtime value is evaluated without one.
   */
  private boolean evaluateBoolean(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull String property, @NotNull Object nodeObject, boolean defaultValue) {
    preEvaluation(componentContext, nodeObject);
    Object objectToEval = nodeAssn.getConfiguration().get(property);
    if (objectToEval instanceof RuntimeValue) {
      try {
        Object eval = ((RuntimeValue) objectToEval).getValue(componentContext);
        if (eval != null) {
          postEvaluation(componentContext, nodeObject);
          return ConversionUtils.convertToBoolean(eval);
        }
      } catch (RuntimeValueException rve) {
        LOG.warn("error evaluating rv as boolean", rve);
      }
    } else if (objectToEval != null) {
      postEvaluation(componentContext, nodeObject);
      return ConversionUtils.convertToBoolean(objectToEval);
    }
    postEvaluation(componentContext, nodeObject);
    return defaultValue;
  }
  
  /**
   * Same flow as evaluateBoolean, converting to Integer. A null default is returned unchanged when
   * nothing usable is configured.
   */
  private Integer evaluateInteger(@NotNull ComponentContext componentContext, @NotNull NodeAssociation nodeAssn, @NotNull String property, @NotNull Object nodeObject, @Nullable Integer defaultValue) {
    preEvaluation(componentContext, nodeObject);
    Object objectToEval = nodeAssn.getConfiguration().get(property);
    if (objectToEval instanceof RuntimeValue) {
      try {
        Object eval = ((RuntimeValue) objectToEval).getValue(componentContext);
        if (eval != null) {
          postEvaluation(componentContext, nodeObject);
          return ConversionUtils.convertToInt(eval);
        }
      } catch (RuntimeValueException rve) {
        LOG.warn("error evaluating rv as integer", rve);
      }
    } else if (objectToEval != null) {
      postEvaluation(componentContext, nodeObject);
      return ConversionUtils.convertToInt(objectToEval);
    }
    postEvaluation(componentContext, nodeObject);
    return defaultValue;
  }
  
  /**
   * Unlike the boolean and integer variants, this passes the time range into the runtime value. A
   * value bound to a time window is therefore evaluated for that range.
   */
  protected Double evaluateDouble(@NotNull ComponentContext componentContext, @NotNull BaseNodeAssociation nodeAssn, @NotNull String property, @NotNull Object nodeObject, @NotNull TimeRange timeRange, @Nullable Double defaultValue) {
    preEvaluation(componentContext, nodeObject);
    Object objectToEval = nodeAssn.getConfiguration().get(property);
    if (objectToEval instanceof RuntimeValue) {
      try {
        Object eval = ((RuntimeValue) objectToEval).getValue(componentContext, timeRange);
        if (eval != null) {
          postEvaluation(componentContext, nodeObject);
          return ConversionUtils.convertToDouble(eval);
        }
      } catch (RuntimeValueException rve) {
        LOG.warn("error evaluating rv as double", rve);
      }
    } else if (objectToEval != null) {
      postEvaluation(componentContext, nodeObject);
      return ConversionUtils.convertToDouble(objectToEval);
    }
    postEvaluation(componentContext, nodeObject);
    return defaultValue;
  }
  
  @Nullable
  protected Object evaluateDObjOrList(@NotNull ComponentContext componentContext, @NotNull BaseNodeAssociation nodeAssn, @NotNull String property, @NotNull Object nodeObject, @NotNull TimeRange timeRange) {
    // The configuration is inspected before any push, so the no-binding cases return without
    // touching the context stack.
    Object objectToEval = nodeAssn.getConfiguration().get(property);
    RuntimeValue rv = null;
    if (objectToEval instanceof RuntimeValue) {
      rv = (RuntimeValue) objectToEval;
    } else if (objectToEval != null) {
      // A literal here is not used: only a runtime value binding is accepted, and anything else is
      // logged and treated as absent.
      LOG.warn("Binding expected to rv, found " + objectToEval);
    }
    if (rv == null) {
      return null;
    }
    preEvaluation(componentContext, nodeObject);
    Object result = null;
    try {
      result = rv.getValue(componentContext, timeRange);
    } catch (RuntimeValueException rve) {
      LOG.warn("problem evaluating rv", rve);
    }
    // Shape filter on the result: null gives null, a List is returned as is without checking its
    // elements, a DataObject is returned as is, and any other type gives null. For example, a
    // runtime value yielding a String returns null.
    if (result == null) {
      postEvaluation(componentContext, nodeObject);
      return null;
    } else if (result instanceof List) {
      List<DataObject> children = (List<DataObject>)result;
      postEvaluation(componentContext, nodeObject);
      return children;
    } else if (!(result instanceof DataObject)) {
      postEvaluation(componentContext, nodeObject);
      return null;
    }
    postEvaluation(componentContext, nodeObject);
    return result;
  }
  
  @NotNull
  private List<Object> evaluateObjList(@NotNull ComponentContext componentContext, @NotNull BaseNodeAssociation nodeAssn, @NotNull String property, @NotNull Object nodeObject, @NotNull TimeRange timeRange) {
    Object objectToEval = nodeAssn.getConfiguration().get(property);
    RuntimeValue rv = null;
    if (objectToEval instanceof RuntimeValue) {
      rv = (RuntimeValue) objectToEval;
    } else if (objectToEval != null) {
      LOG.warn("Binding expected to rv, found " + objectToEval);
    }
    if (rv == null) {
      return Collections.emptyList();
    }
    preEvaluation(componentContext, nodeObject);
    Object result = null;
    try {
      result = rv.getValue(componentContext, timeRange);
    } catch (RuntimeValueException rve) {
      LOG.warn("error evaluating rv as data object list", rve);
    }
    if (result == null) {
      postEvaluation(componentContext, nodeObject);
      return Collections.emptyList();
    } else if (result instanceof List) {
      // The returned list is the evaluated object itself, not a copy, so callers share it with
      // whatever produced it.
      List<Object> children = (List<Object>)result;
      postEvaluation(componentContext, nodeObject);
      return children;
    } else if (!(result instanceof DataObject)) {
      postEvaluation(componentContext, nodeObject);
      return Collections.emptyList();
    }
    postEvaluation(componentContext, nodeObject);
    return Collections.singletonList(result);
  }
  
  public void renderLabel(@NotNull RenderContext renderContext, @NotNull Appendable out, @NotNull NodeAssociation nodeAssn, @NotNull Object nodeObject) throws IOException {
    renderString(renderContext, out, nodeAssn, "label", nodeObject);
  }
  
  /**
   * A runtime value is rendered through its data point's rendered text rather than by converting
   * the raw value. A missing property appends nothing.
   */
  private void renderString(@NotNull RenderContext renderContext, @NotNull Appendable out, @NotNull NodeAssociation nodeAssn, @NotNull String property, @NotNull Object nodeObject) throws IOException {
    preEvaluation(renderContext, nodeObject);
    try {
      Object objectToEval = nodeAssn.getConfiguration().get(property);
      if (objectToEval instanceof RuntimeValue) {
        out.append(((RuntimeValue) objectToEval).getDataPoint(renderContext).getRenderedText(renderContext));
      } else if (objectToEval != null) {
        out.append(ConversionUtils.convertToString(objectToEval));
      }
    } finally {
      postEvaluation(renderContext, nodeObject);
    }
  }
  
  /**
   * Push and pop each look up the map separately. The registration for a node must not change
   * between a preEvaluation and its postEvaluation, or the stack gets one push without a pop, or
   * one pop without a push.
   */
  private void preEvaluation(@NotNull ComponentContext componentContext, @NotNull Object nodeObject) {
    Context nodeContext = nodeContexts.get(nodeObject);
    if (nodeContext != null) {
      componentContext.pushContext(nodeContext);
    }
  }
  
  /**
   * Pops without checking what is on top. It relies on the matching preEvaluation having pushed
   * this node's Context as the most recent entry.
   */
  private void postEvaluation(@NotNull ComponentContext componentContext, @NotNull Object nodeObject) {
    Context nodeContext = nodeContexts.get(nodeObject);
    if (nodeContext != null) {
      componentContext.popContext();
    }
  }

}
