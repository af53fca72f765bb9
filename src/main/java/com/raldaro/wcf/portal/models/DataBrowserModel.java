/*
 * A DataObjectTreeModel variant that shows only data objects. The caller sets the root, either a
 * single DataObject or a List, and refresh rebuilds the tree from it. The property and object
 * checks add a data-object test before the inherited rules. Properties whose value type is not a
 * data object, and values that are not DataObjects, are therefore left out of the tree.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.data.DataObjectUtils;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.FilterController;
import com.raldaro.wcf.portal.components.tree.TreeModelException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataBrowserModel extends DataObjectTreeModel
{
    public DataBrowserModel()
    {
        super();
    }

    public DataBrowserModel(@Nullable FilterController filterController)
    {
        super(filterController);
    }

    public DataBrowserModel(@NotNull String[] columnNames, @Nullable FilterController filterController)
    {
        super(columnNames, filterController);
    }

    /**
     * Takes effect only on the next refresh, and any type other than DataObject or List makes that
     * refresh throw.
     */
    public void setRootObject(Object rootObject)
    {
        this.rootObject = rootObject;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext)
        throws TreeModelException
    {
        // Drops the old nodes, cancels progress trackers from the previous tree and clears the
        // root before rebuilding. If the root object has the wrong type, the model is left with no
        // root when the exception is thrown.
        allChildren.clear();
        cancelProgressTrackers();
        root = null;

        if (rootObject instanceof DataObject)
        {
            DataObject input = (DataObject) rootObject;
            String tooltip = DataObjectUtils.getTooltip(null, input, componentContext);
            // A single object becomes a root DataObjectNode with id "root" and text "/". Its
            // tooltip comes from DataObjectUtils, and it carries the context's specific time
            // range.
            root = new DataObjectNode(null, input, null, "root", "/", tooltip, false, TimeRangeUtils.getSpecificTimeRange(componentContext), this);
        }
        else if (rootObject instanceof List)
        {
            List<?> list = (List) rootObject;
            // For a list, the common element type is computed across its items, and the node's
            // parent is rootObjectParent.
            Type elementType = TypeSupport.getCommonType(list);
            root = new ListTreeNode(this.rootObjectParent, list, elementType, "/", TimeRangeUtils.getSpecificTimeRange(componentContext), this);
        }
        else
        {
            throw new IllegalStateException("rootObj is not a DataObject, nor a List");
        }
    }

    @Override
    public boolean isPropertyIncluded(@NotNull ComponentContext componentContext, @NotNull Property prop)
    {
        // The type test runs first, so the inherited rule only ever sees properties whose values
        // are data objects.
        return TypeSupport.isDataObject(prop.getValueType()) &&
               super.isPropertyIncluded(componentContext, prop);
    }

    @Override
    public boolean isObjectIncluded(@NotNull ComponentContext componentContext,
                                    @NotNull DataBrowserNode parentNode,
                                    @NotNull Object objToRender,
                                    @NotNull SpecificTimeRange activeTimeRange,
                                    @Nullable DataObject parentObject,
                                    @Nullable Property parentProp)
    {
        // Values that are not DataObjects are rejected here without consulting the base class.
        if (!(objToRender instanceof DataObject))
        {
            return false;
        }

        return super.isObjectIncluded(componentContext, parentNode, objToRender, activeTimeRange, parentObject, parentProp);
    }

    @Override
    public boolean onlyReloadableAllowed()
    {
        // Overrides the inherited setting so that this model does not restrict itself to
        // reloadable content.
        return false;
    }
}
