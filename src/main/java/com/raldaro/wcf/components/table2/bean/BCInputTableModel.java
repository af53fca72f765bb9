/*
 * Supplies cell values and edit rules for a table whose rows are writable data objects and whose
 * columns can name a property path. A cell's editability comes from evaluating the column's
 * "editable" property after the row has been put into the dynamic context. A column with a path
 * and no "editorReaction" is edited in place; a column with an "editorReaction" is edited through
 * that reaction instead. Values of inline-editable cells, and of columns without a configured
 * value, are read by binding the row under "currentRow" and resolving the column path against it.
 * Other cells fall back to the parent model.
 */
package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.table2.BaseRowTable;
import com.raldaro.wcf.components.table2.TreeConfigTableModel;
import com.raldaro.wcf.components.table2.VCColumnElement;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.DataSupport;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.core.module.runtimevalue.impl.ContextRuntimeValueImpl;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BCInputTableModel extends TreeConfigTableModel implements BeanCellInputModel, InlineEditableModel
{
	private static final Log LOG = LogFactory.getLog(BCInputTableModel.class);

	public BCInputTableModel(BaseRowTable viewComponent)
	{
		super(viewComponent);
	}

	/**
	 * Evaluates the column's "editable" property for one row. updateDynamicContext runs first so
	 * that an expression in the property can refer to the current row. An evaluation error is
	 * logged and the cell counts as not editable.
	 */
	public boolean isEditable(@NotNull ComponentContext componentContext, int column, int row)
	{
		ConfigDataObject config = getColumns().get(column);
		try
		{
			Object currentRow = getRowAt(row);
			updateDynamicContext(currentRow, componentContext, row, null, null);

			return PropertyAccessor.getBoolean(componentContext, config, "editable");
		}
		catch (RuntimeValueException e)
		{
			LOG.error("failed to evaluate 'editable' property ", e);
			return false;
		}
	}

	/**
	 * Always true, so no cell waits for its data.
	 */
	public boolean isCellDataReady(@NotNull ComponentContext componentContext, int row, int column)
	{
		return true;
	}

	/**
	 * The object is the boxed row index; anything other than an Integer makes the cast throw
	 * ClassCastException. A cell is inline editable only when its "editable" property holds and
	 * canInlineEdit accepts the column.
	 */
	public boolean isInlineEditable(@NotNull ComponentContext componentContext, @NotNull Object object, int column)
	{
		boolean result = isEditable(componentContext, column, (Integer) object);
		if (result)
		{
			return canInlineEdit(column);
		}
		return result;
	}

	/**
	 * This is a column-only test that ignores the row and the "editable" property;
	 * isInlineEditable adds those checks on top.
	 */
	public boolean canInlineEdit(int column)
	{
		ConfigDataObject config = getColumns().get(column);

		return getPath(column) != null && config.get("editorReaction") == null;
	}

	/**
	 * The counterpart of canInlineEdit: an editable cell whose column has an "editorReaction" is
	 * edited through that reaction, which BeanCellInputRowTable.handleAction returns.
	 */
	public boolean isExternalEditable(@NotNull ComponentContext componentContext, int column, int row)
	{
		boolean result = isEditable(componentContext, column, row);
		if (result)
		{
			ConfigDataObject config = getColumns().get(column);

			return config.get("editorReaction") != null;
		}
		return result;
	}

	@Nullable
	@Override
	public Object getValueForSortingAt(@NotNull ComponentContext componentContext, int row, int column)
	{
		VCColumnElement element = modelSupport.getColumn(column);
		// Inline-editable cells and columns without a configured value sort by the value at the
		// column path in the row; all other cells sort as in the parent model. An evaluation error
		// is logged and the cell sorts as null.
		if (isInlineEditable(componentContext, row, column) || (element.getValue() == null))
		{
			try
			{
				ContextRuntimeValue rv = getCellValue(componentContext, row, column);
				if (rv == null)
				{
					return null;
				}

				return rv.getValue(componentContext);
			}
			catch (RuntimeValueException e)
			{
				LOG.error("error evaluating cell value", e);
			}
			return null;
		}
		else
		{
			return super.getValueForSortingAt(componentContext, row, column);
		}
	}

	@Override
	@NotNull
	public DataPoint getValueAt(@NotNull ComponentContext componentContext, int row, int column)
	{
		// Uses the same choice as sorting, except the test is whether the column has a render
		// runtime value. A missing cell value becomes NULL_VALUE, so the result is never null.
		if (isInlineEditable(componentContext, row, column) || (getRenderColumnRv(column) == null))
		{
			ContextRuntimeValue rv = getCellValue(componentContext, row, column);
			if (rv != null)
			{
				return rv.getDataPoint(componentContext);
			}
			else
			{
				return SimpleDataPoint.NULL_VALUE;
			}
		}
		else
		{
			return super.getValueAt(componentContext, row, column);
		}
	}

	@Override
	@NotNull
	protected DataPoint getImpliciteHeaderDataPoint(@NotNull ComponentContext componentContext, int col)
	{
		// For a column with a path, the implicit header data point is evaluated against row 0, so
		// it reflects the first row's value at that path.
		String path = getPath(col);
		if (path != null)
		{
			ContextRuntimeValue rv = getCellValue(componentContext, 0, col);
			if (rv != null)
			{
				return rv.getDataPoint(componentContext);
			}
			else
			{
				return SimpleDataPoint.NULL_VALUE;
			}
		}
		else
		{
			return super.getImpliciteHeaderDataPoint(componentContext, col);
		}
	}

	@Nullable
	private ContextRuntimeValue getCellValue(@NotNull ComponentContext componentContext, int row, int column)
	{
		// Rebinds "currentRow" in the shared context, replacing any earlier row; a row that is not
		// writable binds null. The returned runtime value reads the path from that key only when
		// evaluated, so it must be evaluated before another cell lookup rebinds the key. The
		// assert expects callers to pass only columns that have a path.
		WritableDataObject rowDO = getWritableRowDataObject(row);
		componentContext.getContext().put("currentRow", rowDO);
		String path = getPath(column);
		assert path != null;
		return new ContextRuntimeValueImpl("currentRow", path);
	}

	@Nullable
	public WritableDataObject getWritableRowDataObject(int row)
	{
		// Null is returned both for a missing row and, with a warning, for a row that is not a
		// WritableDataObject.
		Object rowObj = getRowAt(row);
		if (rowObj != null && !(rowObj instanceof WritableDataObject))
		{
			LOG.warn("at least one of the row objects in the table is not an instance of WritableDataObject");
			return null;
		}
		return (WritableDataObject) rowObj;
	}

	@Nullable
	public String getPath(int column)
	{
		return getColumns().get(column).getString("path");
	}

	@Nullable
	public Type getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider)
	{
		// The row type comes from the metadata of the configured "rows" value, resolved through
		// the given provider.
		Object rows = viewComponent.getConfiguration().get("rows");
		ValueMetaData mData = DataSupport.getMetaData(rows, provider, componentContext);
		return mData.getDataObjectType();
	}
}
