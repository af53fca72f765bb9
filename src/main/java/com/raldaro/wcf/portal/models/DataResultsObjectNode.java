/*
 * Wraps one arbitrary value shown as a leaf inside a list in the results tree. It has no property,
 * cannot be selected or expanded, and renders its value with toString and its Java class name for
 * the type column. Its data type is always the generic WCF object type, and it counts as a list
 * only when the wrapped value is a java.util.List. The runtime-value and property-name operations
 * throw IllegalStateException, so callers must not use them on this node.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a value in a list.
 */
public class DataResultsObjectNode extends DataBrowserNode
    implements DataResultsNode
{
  @NotNull
  private final Object object;

  DataResultsObjectNode(@NotNull Object object, @NotNull String uniqueId, @NotNull String text,
                        @NotNull SpecificTimeRange timeRange, @NotNull DataObjectTreeModel model)
  {
    // No property is passed to the base, and the display text doubles as the tooltip.
    super(null, uniqueId, text, text, timeRange, model);
    this.object = object;
  }

  @Override
  public boolean isSelectable()
  {
    return false;
  }

  @Override
  @NotNull
  public Object getObject(@NotNull ComponentContext componentContext)
  {
    return object;
  }

  @Override
  public void expand(@NotNull ComponentContext componentContext)
  {
  }

  @Override
  @NotNull
  public RuntimeValue createRuntimeValue()
  {
    throw new IllegalStateException("createRuntimeValue() is not applicable to DataResultsObjectNode");
  }

  @Override
  @NotNull
  public String getPropertyName()
  {
    throw new IllegalStateException("getPropertyName() not applicable to DataResultsObjectNode");
  }

  @Override
  @NotNull
  public String getDisplayValue(@NotNull ComponentContext componentContext)
  {
    return object.toString();
  }

  @Override
  @NotNull
  public String getTypeName(@NotNull ComponentContext componentContext)
  {
    return object.getClass().getName();
  }

  @Override
  @NotNull
  public Type getType()
  {
    return TypeRegistry.WCF_OBJECT;
  }

  @Override
  public boolean isList()
  {
    // Decided from the wrapped value's runtime class, not from getType, which never varies.
    return object instanceof List;
  }

  @Override
  public void updateRuntimeValue(DataObjectRuntimeValue rv)
  {
    throw new IllegalStateException("updateRuntimeValue() is not applicable to DataResultsObjectNode");
  }
}
