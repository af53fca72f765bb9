/*
 * Lists unit mappings with their data source type, unit, group, multiplier and last-modified time,
 * and opens a UnitMappingEditor for a chosen mapping. The constructor sets key columns for the
 * group column on both the item table and the search-results table, and setModule forwards every
 * module, null included, to the new-mapping dialog's filter.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.UnitMapping;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.editors.dialogs.NewUnitMapping;
import com.raldaro.wcf.portal.editors.moduleitem.DefinitionEditor;
import com.raldaro.wcf.portal.editors.moduleitem.UnitMappingEditor;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handler to deal with unit mappings to datasource types.
 */
public class UnitMappingHandler extends DefinitionHandler<UnitMapping> {
	private final NewUnitMapping newUnitMappingDialog;
	private static final String[] COLUMN_NAMES = {
			"dataSourceType", "unit", "group", "multiplier", "lastModified"
	};
	/**
	 * Key columns for the group column: group, data source type and multiplier.
	 * Several rows can show the same group text, so in order to allow the table
	 * rows to be sorted, the <code>keyColumns</code> field for the group column
	 * must be set.
	 */
	private static final int[] GROUP_KEY_COLUMNS = { 2, 0, 3 };

	public UnitMappingHandler(final @NotNull String parentPath, final @NotNull ModuleItemHandlerContainer editorContainer) {
		// The 4 matches the position of lastModified in COLUMN_NAMES; the inherited tables are
		// read only after this super call.
		super(ModuleItemType.unitMapping, parentPath, editorContainer, COLUMN_NAMES, 4);
		List<TableColumn> columns = itemTable.getTableState().getColumns();
		// Index 2 is the group column in COLUMN_NAMES, so the same index is used in both tables.
		TableColumn groupColumn = columns.get(2);
		groupColumn.setKeyColumns(GROUP_KEY_COLUMNS);

		columns = searchResultsTable.getTableState().getColumns();
		groupColumn = columns.get(2);
		// The search-results table gets the same keys, so its group column sorts like the item
		// table's.
		groupColumn.setKeyColumns(GROUP_KEY_COLUMNS);

		newUnitMappingDialog = new NewUnitMapping(path);
		addComponent(newUnitMappingDialog);
	}

	@Override
	public void setModule(final @Nullable Module module) {
		super.setModule(module);
		newUnitMappingDialog.filterByModule(module);
	}

	@Override
	protected DefinitionEditor<UnitMapping> createDefinitionEditor(final ActionContext actionContext, final String editorId, final Module editorModule, final UnitMapping item) {
		return new UnitMappingEditor(editorId, editorContainer, editorModule);
	}

	@Override
	public Object getColumnValue(final @NotNull ComponentContext componentContext, final @NotNull UnitMapping item, final int column)
	{
		switch (column) {
			case 0:
				return item.getDatasourceTypeDisplayName(componentContext.getLocale());
			case 1:
				return item.getUnitDisplayName(componentContext.getLocale());
			case 2:
				return item.getGroupDisplayName(componentContext.getLocale());
			case 3:
				// The multiplier is read with the caller's locale like the display names above;
				// column 4 turns the millisecond timestamp into a Date and any other index throws.
				return item.getMultiplier(componentContext.getLocale());
			case 4:
				return new Date(item.getTimestamp());
			default:
				throw new IllegalArgumentException("Invalid column number: " + column);
		}
	}
}
