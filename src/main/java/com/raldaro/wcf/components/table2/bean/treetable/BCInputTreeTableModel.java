/*
 * Supplies cell values, sort keys and edit permissions for a tree table whose columns carry a
 * "path" into each row's writable data object and, optionally, an "editorReaction". A cell is
 * editable only when the row's object is a WritableDataObject and the column's "editable" property
 * evaluates to true. Inline editing then needs a path and no editor reaction, while external
 * editing needs an editor reaction. Path values are read by putting the row object into the
 * component context under "currentRow" and building a runtime value over that key and the column
 * path. Label-only nodes mostly use the inherited behaviour.
 */
package com.raldaro.wcf.components.table2.bean.treetable;

import com.raldaro.wcf.components.table2.VCColumnElement;
import com.raldaro.wcf.components.table2.bean.BeanCellInputModel;
import com.raldaro.wcf.components.table2.bean.InlineEditableModel;
import com.raldaro.wcf.components.table2.treetable.TreeConfigTreeTableModel;
import com.raldaro.wcf.components.tree.LabelOnlyTypeNode;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BCInputTreeTableModel extends TreeConfigTreeTableModel implements BeanCellInputModel, InlineEditableModel {
    private static final Log LOG = LogFactory.getLog(BCInputTreeTableModel.class);

    public BCInputTreeTableModel(@NotNull BeanCellInputTreeTable viewComponent) {
        super(viewComponent);
    }

    @Override
    public String getPath(int column) {
        // The column index selects a configuration from getColumns(); a missing "path" gives null,
        // which the other methods read as "no editable value in this column".
        ConfigDataObject config = getColumns().get(column);
        return config.getString("path");
    }

    /**
     * Both arguments are unused; every cell gets the view's configured "displayType", or null when
     * none is set.
     */
    @Nullable
    public Type getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        //we just have one type of cell component
        return (Type) getViewComponent().getConfiguration().get("displayType");
    }

    /**
     * Shared gate for inline and external editing. A row that is not writable is never editable,
     * whatever the column says. If evaluating "editable" throws, the error is logged and the cell
     * is treated as read only.
     */
    private boolean isEditable(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        DataObject dObj = getNodeDataObject(node);
        if (!(dObj instanceof WritableDataObject)) {
            return false;
        }
        ConfigDataObject config = getColumns().get(column);
        try {
            return PropertyAccessor.getBoolean(componentContext, config, "editable");
        } catch (RuntimeValueException e) {
            LOG.error("failed to evaluate 'editable' property ", e);
        }

        return false;
    }

    public boolean isCellDataReady(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        //assume cell data is always ready
        return true;
    }

    /**
     * Label-only nodes are never inline editable, in any column; other nodes must pass the
     * editable gate and canInlineEdit. For example, an editable column with a path and no editor
     * reaction gives true, and the same column gives false once an editor reaction is configured.
     */
    public boolean isInlineEditable(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        boolean result = isEditable(componentContext, node, column);
        if (result) {
            if (node instanceof LabelOnlyTypeNode) {
                return false;
            }
            return canInlineEdit(column);
        }
        return result;
    }

    /**
     * Looks at the column configuration only, not at the row or at "editable", so callers needing
     * the full answer use isInlineEditable.
     */
    public boolean canInlineEdit(int column) {
        ConfigDataObject config = getColumns().get(column);
        //if the editor reaction is set, we certainly don't want inline editor
        return (getPath(column) != null && config.get("editorReaction") == null);
    }

    /**
     * Counterpart of canInlineEdit: columns with an editor reaction are edited through that
     * reaction. Label-only nodes may be edited externally only in column 0.
     */
    public boolean isExternalEditable(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        boolean result = isEditable(componentContext, node, column);
        if (result) {
            if (node instanceof LabelOnlyTypeNode && column > 0) {
                return false;
            }
            ConfigDataObject config = getColumns().get(column);
            return config.get("editorReaction") != null;
        }
        return result;
    }
    /**
     * The sort key is chosen in order. Label-only nodes use the inherited lookup. Inline-editable
     * cells, and externally editable cells whose column has no value, are evaluated through the
     * path. Columns with a value use the inherited lookup. Anything else, and any evaluation
     * error, gives null.
     */
    @Nullable
    public Object getValueForSortingAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {

        if (node instanceof LabelOnlyTypeNode) {
            return super.getValueForSortingAt(componentContext, node, column);
        }

        final VCColumnElement element = modelSupport.getColumn(column);

        if (isInlineEditable(componentContext, node, column) || (isExternalEditable(componentContext, node, column) && element.getValue() == null)) {
            //if there is a editable value at the cell then we run this expression to try and evaluate the contents of the editable value
            try {
                ContextRuntimeValue rv = getCellValue(componentContext, node, column);
                if (rv == null) {
                    return null;
                } else {
                    return rv.getValue(componentContext);
                }
            } catch (RuntimeValueException e) {
                LOG.error("error evaluating cell value", e);
                return null;
            }
        } else if (element.getValue() != null) {
            //this is a value and we therefore want super to use the value path to look up the value in the row data object
            return super.getValueForSortingAt(componentContext, node, column);
        }
        //return null so that the value does not get evaluated in base
        return null;
    }

    /**
     * The same split as for sorting, except that a cell is read through its path when it is inline
     * editable or its column has no render runtime value. An unwritable row gives NULL_VALUE
     * rather than null, so the non-null contract holds.
     */
    @NotNull
    public DataPoint getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {

        if (node instanceof LabelOnlyTypeNode) {
            return super.getValueAt(componentContext, node, column);
        }

        if (isInlineEditable(componentContext, node, column) || getRenderColumnRv(column) == null) {
            ContextRuntimeValue rv = getCellValue(componentContext, node, column);
            if (rv != null) {
                return rv.getDataPoint(componentContext);
            } else {
                return SimpleDataPoint.NULL_VALUE;
            }
        } else {
            //if there is a render column rv for the cell; use it
            return super.getValueAt(componentContext, node, column);
        }
    }

    /**
     * With a column path, the node's row object is read through that path, giving NULL_VALUE for
     * an unwritable row; without a path the inherited header value is used.
     */
    @NotNull
    protected DataPoint getImpliciteHeaderDataPoint(@NotNull ComponentContext componentContext, int col, @NotNull Object node) {
        String path = getPath(col);
        if (path != null) {
            ContextRuntimeValue rv = getCellValue(componentContext, node, col);
            if (rv != null) {
                return rv.getDataPoint(componentContext);
            } else {
                return SimpleDataPoint.NULL_VALUE;
            }
        }

        return super.getImpliciteHeaderDataPoint(componentContext, col, node);
    }


    /**
     * Gives null for an unwritable row. The row is put under "currentRow" before the runtime value
     * is built over that same key, so the value refers to the context entry, not to the row. The
     * callers here evaluate it at once, before another cell overwrites the entry. The assertion
     * requires a path for the column.
     */
    @Nullable
    private ContextRuntimeValue getCellValue(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
        WritableDataObject rowDO = getWritableRowDataObject(node);
        if (rowDO == null) {
            return null;
        }

        componentContext.getContext().put("currentRow", rowDO);

        String path = getPath(column);
        assert(path != null);

        return new ContextRuntimeValueImpl("currentRow", path);
    }

    /**
     * A node whose data object is not writable logs a warning and gives null. Callers turn that
     * null into NULL_VALUE, a null sort key or an error message.
     */
    @Nullable
    public WritableDataObject getWritableRowDataObject(@NotNull Object node) {
        Object rowObj = getNodeDataObject(node);
        if (!(rowObj instanceof WritableDataObject)) {
            LOG.warn("at least one of the nodes objects in the tree table is not an instance of WritableDataObject");
            return null;
        }

        return (WritableDataObject) rowObj;
    }


}
