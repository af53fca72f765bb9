/*
 * Represents one property of a data object as a leaf row in the results tree table, placed under a
 * DataResultsDataObjectNode. Its id, type and list-ness come from the property. The value column
 * is computed on demand by reading the property from the parent's data object and rendering it
 * through RendererManager, with multi-valued entries joined by commas. getObject and
 * createRuntimeValue are unsupported; updateRuntimeValue delegates to the parent instead.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.runtimevalue.DataObjectRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataResultsPropertyNode extends DataBrowserNode
    implements DataResultsNode
{
  /**
   * @param parent The parent node, whose unique id prefixes this node's id.
   * @param property The property of the node.
   * @param uniqueIdPrefix The part of the unique id placed after the parent's unique id.
   * @param text The text of the node.
   * @param tooltip The tooltip of the node.
   */
  DataResultsPropertyNode(@NotNull SimpleTreeTableNode parent, @NotNull Property property, @NotNull String uniqueIdPrefix,
                          @NotNull String text, @Nullable String tooltip, @NotNull SpecificTimeRange timeRange,
                          @NotNull DataObjectTreeModel model)
  {
    // The id joins the parent's id, the prefix and the property name with colons; the model passes
    // the property name as prefix, so property size under parent p gives p:size:size.
    super(property, parent.getUniqueId() + ':' + uniqueIdPrefix + ':' + property.getName(), text, tooltip, timeRange, model);
  }

  @Override
  public DataResultsDataObjectNode getBirthParent()
  {
    // The cast assumes this node was created under a DataResultsDataObjectNode; any other parent
    // type throws ClassCastException.
    return (DataResultsDataObjectNode) super.getBirthParent();
  }

  @Override
  @NotNull
  public Property getProperty()
  {
    Property property = super.getProperty();
    // The constructor requires a property, so the assertion records that one is present here.
    assert property != null;
    return property;
  }

  @NotNull
  @Override
  public Type getType()
  {
    return getProperty().getValueType();
  }

  @Override
  public boolean isList()
  {
    return getProperty().isMany();
  }

  @Override
  @NotNull
  public RuntimeValue createRuntimeValue()
  {
    throw new UnsupportedOperationException("Should not be called");
  }

  @Override
  public Object getObject(@NotNull ComponentContext componentContext)
  {
    throw new UnsupportedOperationException("Should not be called");
  }

  /**
   * DataResultsPropertyNode cannot have children.
   */
  @Override
  public void expand(@NotNull ComponentContext componentContext)
  {
  }

  /**
   * Get the display value of the node.
   * @return The value of the node.
   */
  @NotNull
  @Override
  public String getDisplayValue(@NotNull ComponentContext componentContext)
  {
    StringBuilder sb = new StringBuilder(64);
    DataResultsDataObjectNode parent = getBirthParent();
    assert parent != null;
    DataObject dataObject = parent.getObject(componentContext);
    Property property = getProperty();
    if(property.isMany())
    {
      // Multi-valued property: render the values comma-delimited
      List<?> list = (List<?>) dataObject.get(property.getName(), str);
      assert list != null;
      for(int i = 0; i < list.size(); ++i)
      {
        // The separator goes before every element except the first, so three values render as a,
        // b, c with no trailing comma.
        if(i > 0)
        {
          sb.append(", ");
        }
        Object value = list.get(i);
        sb.append(RendererManager.getRenderer(value, componentContext, dataObject, property, null, null).getRenderedText(componentContext,
                                                                                                                        value));
      }
    }
    else
    {
      // Value node
        Locale locale=componentContext.getLocale();
        // A single value is read in the viewer's locale and wrapped as a simple data point, whose
        // rendered text becomes the whole result.
        DataPoint dp= RendererManager.getSimpleDataPoint(componentContext, dataObject, property, dataObject.getLocalizedValue(property, locale, str));
        sb.append(dp.getRenderedText(componentContext));
    }
    return sb.toString();
  }

  @NotNull
  @Override
  public String getTypeName(@NotNull ComponentContext componentContext)
  {
    Locale locale = componentContext.getLocale();
    Property property = getProperty();
    String typeName = property.getValueType().getName(locale);
    if(property.isMany())
    {
      // Uses the same listOfSomething wrapping as DataResultsListNode, so both kinds of list read
      // alike in the type column.
      return Constants.I18N.getString(locale, "listOfSomething", new Object[]{typeName});
    }
    else
    {
      return typeName;
    }
  }

  @Override
  public void updateRuntimeValue(DataObjectRuntimeValue rv)
  {
    DataResultsNode parentNode = getBirthParent();
    assert parentNode != null;
    // The parent fills in its part first, and the extra path set afterwards names this property.
    parentNode.updateRuntimeValue(rv);
    rv.setExtraPath(getPropertyName());
  }

  @NotNull
  @Override
  public String getPropertyName()
  {
    return getProperty().getName();
  }

  @Override
  public boolean allowsChildren(@NotNull ComponentContext componentContext)
  {
    // Together with the empty expand, this keeps property nodes as leaves.
    return false;
  }
}
