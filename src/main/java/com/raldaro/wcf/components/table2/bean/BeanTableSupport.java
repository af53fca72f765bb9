/*
 * Adapts bean-input support to table components by reading every instance setting (update policy,
 * multiSelection, store, validate, pathToValue) from the "beanInputConfiguration" sub-object of
 * the view component's configuration. A cell value is resolved by taking the row object stored in
 * the context under the input key and reading the attribute named by the evaluated path, for the
 * context's time range. Selection actions process the posted form input and then answer with the
 * inherited UPDATE reaction. Two static helpers read the same sub-object from a raw configuration
 * or component entity when no component context is at hand.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.input.bean.BeanInputComponent;
import com.raldaro.wcf.components.input.bean.BeanInputComponentSupport;
import com.raldaro.wcf.components.input.bean.UpdatePolicy;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Support class for bean tables.
 */
public class BeanTableSupport extends BeanInputComponentSupport {
  private static final Log LOG = LogFactory.getLog(BeanTableSupport.class);

  /**
   * The base support holds the component; its viewComponent field is what
   * getBeanInputConfiguration reads from.
   */
  public BeanTableSupport(@NotNull BeanInputComponent component) {
    super(component);
  }

  /**
   * Handle table selection by processing the form input.
   *
   * @param actionContext the action context
   * @return the reaction
   */
  @NotNull
  public Reaction handleSelectionAction(@NotNull ActionContext actionContext) {
    // The posted selection is applied before the UPDATE reaction is returned.
    processFormInput(actionContext, null);
    return UPDATE;
  }

  @Override
  public boolean isSingleSelectionBatchMode() {
    // Single-selection batch mode follows the update policy, so a batch policy turns on both this
    // and batched submit.
    return isBatchedSubmit();
  }

  @Override
  public boolean isBatchedSubmit() {
    // Only the batch policy counts as batched; any other policy value, including a missing one,
    // gives false.
    UpdatePolicy policy = (UpdatePolicy) getBeanInputConfiguration().getEnum("updatePolicy");
    return (policy == UpdatePolicy.batch);
  }

  @Override
  public boolean isSingleSelection() {
    // Single selection is the inverse of the "multiSelection" flag, so an unset flag that reads as
    // false means single selection.
    return !(getBeanInputConfiguration().getBoolean("multiSelection"));
  }

  @Nullable
  @Override
  public Object getValueFromSource(@NotNull ComponentContext componentContext) {
    // Only a DataObject stored under the input key is treated as a row; a missing or
    // non-DataObject entry gives null without logging.
    Object contextObject = componentContext.getContext().get(getInputKey());
    if ((contextObject != null) && (contextObject instanceof DataObject)) {
      DataObject rowObject = (DataObject) contextObject;
      String attributeName = getPathToValue(componentContext);
      // A null path, already logged by getPathToValue, skips the lookup and gives null.
      if (attributeName != null) {
        // The attribute is read as of the context's specific time range, not as a plain property
        // value.
        SpecificTimeRange timeRange = TimeRangeUtils.getSpecificTimeRange(componentContext);
        try {
          return rowObject.get(attributeName, timeRange);
        } catch (IllegalArgumentException e) {                // row object has no attribute of that name
          // An attribute the row does not have is logged and falls through to the null return
          // instead of propagating.
          LOG.error("error getting value from source", e);
        }
      }
    }
    return null;
  }

  @Override
  public boolean isAllowImpliciteSubmitButton() {
    return false;    // pressing return must not submit the table
  }

  @Override
  @Nullable
  public RuntimeValue getStore() {
    // The "store" entry is returned as stored, cast to RuntimeValue, without evaluating it here.
    ConfigDataObject configDataObject = getBeanInputConfiguration();
    return (RuntimeValue) configDataObject.get("store");
  }

  @Override
  @Nullable
  public RuntimeValue getValidate() {
    // The "validate" entry is handled the same way as "store": returned raw, cast to RuntimeValue.
    ConfigDataObject configDataObject = getBeanInputConfiguration();
    return (RuntimeValue) configDataObject.get("validate");
  }

  @NotNull
  private ConfigDataObject getBeanInputConfiguration() {
      // Every instance accessor in this class depends on this sub-object; its presence is checked
      // only by the assertion, which runs only when assertions are enabled.
      ConfigDataObject configDataObject = viewComponent.getConfiguration().getDataObject("beanInputConfiguration");
      assert configDataObject != null;
      return configDataObject;
  }

  @Override
  @Nullable
  public String getPathToValue(@NotNull ComponentContext componentContext) {
    ConfigDataObject configuration = getBeanInputConfiguration();
    String pathToValue = null;
    try {
      // The path is evaluated against the component context, so it can differ per render; a null
      // result and an evaluation failure are both logged and yield null, which getValueFromSource
      // treats as no value.
      pathToValue = PropertyAccessor.getString(componentContext, configuration, "pathToValue");
      if (pathToValue == null) {
        LOG.error("path evaluated to null");
      }
    } catch (RuntimeValueException e) {
      LOG.error("failed to evaluate path", e);
    }
    return pathToValue;
  }

  @Nullable
  @Override
   public String getValueAsText(@NotNull ComponentContext context, @NotNull ConfigDataObject config) {
    // Tables have no text form of a cell value, so every call throws.
    throw new UnsupportedOperationException("not supported in Table");
  }

  /**
   * Check whether the configuration is in single selection mode.
   *
   * @param root the component's root model
   * @return <code>true</code> if properly configured to single selection mode
   */
  public static boolean isSingleSelection(@NotNull ConfigDataObject root) {
    // Works on a root configuration object, so it can be called without a component instance.
    ConfigDataObject beanInputConfiguration = root.getDataObject("beanInputConfiguration");
    if (beanInputConfiguration != null) {
      return !beanInputConfiguration.getBoolean("multiSelection");
    } else {
      // With assertions enabled a missing sub-object fails here; otherwise single selection is
      // assumed.
      assert(false);
      return true;       // reasonable default if configuration missing
    }
  }

  /**
   * Get the path to value or <code>null</code> if empty
   *
   * @param component the component
   * @return the string
   */
  @Nullable
  public static String getPathToValue(@NotNull ComponentEntity component) {
    ConfigDataObject config = component.getConfiguration();
    ConfigDataObject beanInputConfiguration = config.getDataObject("beanInputConfiguration");
    if (beanInputConfiguration != null) {
      // Unlike the instance getPathToValue, this reads the raw entry without evaluating it, and
      // returns it only when it is a String; any other entry type gives null.
      Object pathToValue = beanInputConfiguration.get("pathToValue");
      if (pathToValue instanceof String) {
        return (String) pathToValue;
      }
    }
    return null;
  }

}
