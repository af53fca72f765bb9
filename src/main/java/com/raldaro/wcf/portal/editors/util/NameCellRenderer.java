/*
 * Renders the name column of a tree-table: it finds the tree node for the row, writes nothing for
 * the add node, and otherwise hands the name to the default renderer, putting the localized
 * "notNamed" text in place of a missing name.
 */
package com.raldaro.wcf.portal.editors.util;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cell renderer for names based on {@link DefaultCellRenderer} that renders nothing for an add node
 * and a placeholder text for empty names.
 */
public class NameCellRenderer extends DefaultCellRenderer {
	@Override
	public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
		@NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig config)
		throws IOException {
		// The cast ties this renderer to TreeTable; used in any other Table it throws
		// ClassCastException.
		final TreeForTreeTable tree = ((TreeTable) table).getTree();
		Object node = tree.getTreeState().getNodeFromRow(row, renderContext);
		assert node != null;
		TreeTableModel treeTableModel = tree.getModel();

		if (!treeTableModel.isAddNode(node)) {
			// The cell value must be a String or null; isEmpty is true for both null and "", so
			// either gets the placeholder.
			if (StringUtils.isEmpty((String) object)) {
				object = Constants.I18N.getString(renderContext.getLocale(), "notNamed");
			}
			super.render(table, object, out, renderContext, row, column, config);
		}
	}
}
