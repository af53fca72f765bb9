package com.raldaro.wcf.components.table2.bean;

import com.raldaro.wcf.components.table2.BaseRowTable;
import com.raldaro.wcf.components.table2.DefaultComponentCellRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.datapoint.SimpleDataPoint;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.components.table.Table;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The cell renderer of a bean cell input row table: a cell edited in place is drawn by the editor of its value's type,
 * inside an element of class wcfTableInlineEditor, which the page's table turns into a field on a click.
 */
public class BeanInputCellTableRenderer extends DefaultComponentCellRenderer
{
	public BeanInputCellTableRenderer(BaseRowTable viewComponent)
	{
		super(viewComponent);
	}

	@Override
	public void render(@NotNull Table table, @Nullable Object value, @NotNull Appendable out, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException
	{
		TableCellEditor editor = getCellEditor(viewComponent, renderContext, row, column);
		if (editor == null)
		{
			super.render(table, value, out, renderContext, row, column, renderConfig);
			return;
		}
		out.append("<div class=\"wcfTableInlineEditor\">");
		editor.render(table, value, out, renderContext, row, column, renderConfig);
		out.append("</div>");
	}

	/**
	 * The editor of a cell that is edited in place, chosen by the type at its column's path as the bean property
	 * table chooses it (enumerations aside); null for any other cell.
	 */
	@Nullable
	static TableCellEditor getCellEditor(@NotNull BaseRowTable viewComponent, @NotNull ComponentContext componentContext, int row, int column)
	{
		BCInputTableModel model = (BCInputTableModel) viewComponent.getOriginalModel();
		WritableDataObject rowDO = model.getWritableRowDataObject(row);
		if (rowDO == null || !model.isInlineEditable(componentContext, row, column))
		{
			return null;
		}
		Class<?> instanceClass = TypeSupport.getTypeOfPath(rowDO.getType(), model.getPath(column)).getInstanceClass();
		String guid = viewComponent.getGuid();
		if (Byte.class.isAssignableFrom(instanceClass))
		{
			return new ByteCellEditor(guid, null, null);
		}
		else if (Short.class.isAssignableFrom(instanceClass))
		{
			return new ShortCellEditor(guid, null, null);
		}
		else if (Integer.class.isAssignableFrom(instanceClass))
		{
			return new IntegerCellEditor(guid, null, null);
		}
		else if (Long.class.isAssignableFrom(instanceClass))
		{
			return new LongCellEditor(guid, null, null);
		}
		else if (Float.class.isAssignableFrom(instanceClass))
		{
			return new FloatCellEditor(guid, null, null);
		}
		else if (Number.class.isAssignableFrom(instanceClass))
		{
			return new DoubleCellEditor(guid, null, null);
		}
		else if (String.class.isAssignableFrom(instanceClass))
		{
			return new TextCellEditor(guid, false, 1, 0);
		}
		else if (Boolean.class.isAssignableFrom(instanceClass))
		{
			return new BooleanCellEditor();
		}
		return null;
	}

	/**
	 * Null cells go through the normal content rendering with NULL_VALUE, so they are drawn like
	 * any other data point.
	 */
	protected void outputNullValue(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException
	{
		renderCellContent(out, SimpleDataPoint.NULL_VALUE, renderContext, table, row, column, renderConfig);
	}
}
