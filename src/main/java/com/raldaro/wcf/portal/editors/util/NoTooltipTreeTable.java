package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree-table that does not display tooltips
 */
public class NoTooltipTreeTable extends TreeTable {
	/**
	 * Constructor.
	 *
	 * @param parentPath 	the path to the parent
	 * @param id 			the id of the component
	 * @param model 		the model to use
	 */
	public NoTooltipTreeTable(String parentPath, String id, TreeTableModel model) {
		super(parentPath, id, model);
	}

	@Override
	protected void addHeaderCellStyleClasses(
		@NotNull ComponentContext componentContext,
		@NotNull Set<String> classes,
		@NotNull StringBuilder styles,
		@NotNull String colId,
		@Nullable Object object,
		boolean lastHeaderLevel
	) throws IOException {
		super.addHeaderCellStyleClasses(componentContext, classes, styles, colId, object, lastHeaderLevel);
		// The removal must come after the super call so that the tooltip class added by the base
		// class is stripped; removing an absent class does nothing.
		classes.remove("wcf-table-tooltip");
	}

	@Override
	protected void addBodyCellStyleClasses(
		@NotNull ComponentContext componentContext,
		@NotNull Set<String> classes,
		@NotNull StringBuilder styles,
		int row,
		int column
	) throws IOException {
		super.addBodyCellStyleClasses(componentContext, classes, styles, row, column);
		// This is done after the base call for the same reason as in the header cells.
		classes.remove("wcf-table-tooltip");
	}
}
