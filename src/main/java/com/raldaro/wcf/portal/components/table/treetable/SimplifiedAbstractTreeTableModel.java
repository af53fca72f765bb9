/*
 * Builds a base tree-table model whose column structure is delegated to a SimplifiedColumnHandler
 * created from a fixed array of column names. Header texts come from that handler and are
 * translated as keys through I18n when one is supplied. Sorting values and cell tooltips both
 * reuse getValueAt. Header tooltips and the empty-table message are null, and no node is
 * selectable.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.table.SimplifiedColumnHandler;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SimplifiedAbstractTreeTableModel extends TreeTableNodeModel
{
	protected final SimplifiedColumnHandler columnHandler;
	protected final I18n i18n;

	/**
	 * The i18n argument may be null, in which case getHeader returns the handler's header text
	 * untranslated.
	 */
	protected SimplifiedAbstractTreeTableModel(@NotNull final String[] columnNames, @Nullable final I18n i18n)
	{
		this.columnHandler = new SimplifiedColumnHandler(columnNames);
		this.i18n = i18n;
	}

	@NotNull
	@Override
	public List<?> getTopColumnElements()
	{
		return columnHandler.getTopColumnElements();
	}

	@NotNull
	@Override
	public List<?> getChildColumnElements(@NotNull final Object columnElement)
	{
		return columnHandler.getChildColumnElements(columnElement);
	}

	@NotNull
	@Override
	public Object getColumnElement(@NotNull final String id)
	{
		return columnHandler.getColumnElement(id);
	}

	@NotNull
	@Override
	public String getColumnElementId(@NotNull final Object columnElement)
	{
		return columnHandler.getColumnElementId(columnElement);
	}

	@Nullable
	@Override
	public Object getValueForSortingAt(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column)
	{
		// Sorting compares the same value that getValueAt supplies for the cell, so a different
		// sort key needs an override here.
		return getValueAt(componentContext, node, column);
	}

	@Nullable
	@Override
	public String getHeaderTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement)
	{
		return null;
	}

	@Nullable
	@Override
	public String getHeader(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement)
	{
		String text = columnHandler.getHeader(componentContext, columnElement);

		// Null or blank header text skips translation and is returned as is, so it is never looked
		// up as a key.
		if (i18n != null && StringUtils.isNotBlank(text))
		{
			// isNotBlank has already ruled out null at this point.
			assert text != null;
			text = i18n.getString(componentContext.getLocale(), text);
		}

		return text;
	}

	@Nullable
	@Override
	public Object getTooltip(@NotNull final ComponentContext componentContext, @NotNull final Object node, final int column)
	{
		// The tooltip repeats the cell's own value.
		return getValueAt(componentContext, node, column);
	}

	@Nullable
	@Override
	public String getEmptyMessage(@NotNull final ComponentContext componentContext)
	{
		return null;
	}

	@Override
	public boolean isSelectable(@NotNull final Object node, @NotNull final ComponentContext componentContext)
	{
		// Returning false here leaves every node unselectable whatever its type.
		return false;
	}
}
