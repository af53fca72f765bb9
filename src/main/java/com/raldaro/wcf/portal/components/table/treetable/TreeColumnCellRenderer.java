/*
 * Renders the tree column cell of a tree table. It wraps the inherited cell output in the
 * indentation and toggle markup produced by a TreeColumnSupport, and can put a selection checkbox
 * in front of the content. Node action icons follow the content. Nodes the model reports as add
 * nodes get only the wrapper. When the table state shows filtered paths, a wrapped node sitting
 * directly under the filtered root is rendered as a slash-separated path of its ancestors'
 * first-column values instead of its own value.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.table.DefaultCellRenderer;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.tree.NodeAction;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeColumnCellRenderer extends DefaultCellRenderer {
	protected TreeColumnSupport treeColumnSupport;

	public TreeColumnCellRenderer(TreeTable treeTable) {
		treeColumnSupport = new TreeColumnSupport(treeTable);
	}

	public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out,
					   @NotNull RenderContext renderContext, int row, int column,
					   @NotNull RenderConfig renderConfig) throws IOException {
		// The start and end calls run for every row, add nodes included, so the level divs opened
		// here are always closed at the end of the method.
		treeColumnSupport.startTreeColumn(out, renderContext, row);

		TreeTable treeTable = (TreeTable) table;
		Object node = treeTable.getCurrentNode(renderContext, row);
		// Filtered views wrap nodes, so the node is unwrapped first; the add-node test, the
		// checkbox decision and the action lookup then all see the original model node.
		if (node instanceof FilteredWrapperNode) {
			node = ((FilteredWrapperNode) node).getOriginalNode();
		}

		TreeTableModel model = treeTable.getTableState().getTreeTableModel();

		if (!model.isAddNode(node)) {
			boolean showCheckBox = isShowCheckBox(treeTable, node, renderContext);

			// With a checkbox, the content goes into a two-column inner table: a width-1 cell for
			// the checkbox and a fill cell for the value. The closing tags further down depend on
			// the same flag.
			if (showCheckBox) {
			    out.append("<table class=\"wcfTableInnerCell\">");
                out.append("<col width=\"1\"/>");
                out.append("<col width=\"*\"/>");
                out.append("<tr>");

                // first cell
                out.append("<td>");
				renderCheckBox(out, renderContext, table, row);
                out.append("</td>");

                // second cell
                out.append("<td>");
			}

            renderTreeColumnCellContent(table, object, out, renderContext, row, column, renderConfig);

			// Actions are written through the render context's own writer, after the cell content
			// and before any checkbox table is closed.
			Collection<? extends NodeAction> actions = model.getActions(node, renderContext);
			if (actions != null) {
				treeColumnSupport.renderActions(actions, node, renderContext);
			}

			if (showCheckBox) {
			    out.append("</td>");
                out.append("</tr>");
                out.append("</table>");
			}
		}

 		treeColumnSupport.endTreeColumn(out, renderContext, row);
	}

	/**
	 * Extension point for subclasses; by default it produces the inherited cell rendering.
	 */
	protected void renderTreeColumnCellContent(Table table, Object object, Appendable out,
											   RenderContext renderContext, int row, int column,
											   RenderConfig renderConfig) throws IOException {
		super.render(table, object, out, renderContext, row, column, renderConfig);
	}

	protected void renderValue(@NotNull Object value, @NotNull RenderContext renderContext,
							   @NotNull Appendable out, @NotNull Table table, int row, int column,
							   @NotNull RenderConfig renderConfig) throws IOException {
		TreeTableState treeState = ((TreeTable) table).getTableState();

		boolean regularRendering = true;

		// The path starts at index 1, so the root is skipped. For a path [root, A, B] the output
		// is "/A/B", with each segment rendered from that node's column-0 value. The value
		// argument is then not used.
		if (treeState.isShowFilteredPath()) {
			TreeTableExtendedModel treeModel = treeState.getTreeTableModel();
			Object node = ((TreeTable) table).getCurrentNode(renderContext, row);

			Object parentNode = treeModel.getParentNode(node);

			if (node instanceof FilteredWrapperNode && parentNode instanceof FilteredRootNode) {

				Object origNode = ((FilteredWrapperNode) node).getOriginalNode();
				List<?> nodePath = treeModel.getNodePath(origNode);
				// The assert is checked only when assertions are enabled; a null path would
				// otherwise fail at size().
				assert nodePath != null;

				for (int i = 1; i < nodePath.size(); i++) {
					Object aNode = nodePath.get(i);
					out.append("/");
					Object tmpValue = treeModel.getValueAt(renderContext, aNode, 0);
					// A missing value and a DataPoint holding null both go through the table's
					// null output rather than the value renderer.
					if (tmpValue == null || (tmpValue instanceof DataPoint && ((DataPoint) tmpValue).isNull())) {
						outputNullValue(out, table, renderContext, row, column, renderConfig);
					} else {
						super.renderValue(tmpValue, renderContext, out, table, row, column, renderConfig);
					}
				}

				regularRendering = false;
			}

		}

		if (regularRendering) {
			super.renderValue(value, renderContext, out, table, row, column, renderConfig);
		}
	}

	/**
	 * A checkbox appears only when the table allows selection checkboxes for this context and the
	 * model also reports the node as selectable.
	 */
	protected boolean isShowCheckBox(@NotNull TreeTable treeTable, @NotNull Object node,
									 @NotNull RenderContext renderContext) {
		boolean mayHaveCheckBox = treeTable.allowSelectCheckbox(renderContext);
		if (mayHaveCheckBox) {
			return treeTable.getTableState().getTreeTableModel().isSelectable(node, renderContext);
		}
		return false;
	}

	private void renderCheckBox(@NotNull Appendable out, @NotNull RenderContext renderContext,
								@NotNull Table table, int row) throws IOException {
		TreeTable treeTable = (TreeTable) table;
		Object node = treeTable.getCurrentNode(renderContext, row);
		// The node is looked up again by row without unwrapping, and its selection state is
		// checked by the model's unique id.
		String nodeId = treeTable.getTableState().getTreeTableModel().getUniqueId(node);

		TreeSelectionModel treeSelectionModel = treeTable.getTree().getTreeState()
				.getTreeSelectedModel();
		boolean selected = treeSelectionModel.isSelectedNodeId(nodeId, renderContext);
		// Every checkbox in the table shares the name "<tableId>_checkboxes" and carries its row
		// index as value, so a submitted form identifies rows by position.
		out.append("<input type=\"checkbox\" name=\"").
				append(table.getId()).
				append("_checkboxes").
				append("\" ");
		out.append(" value=\"").append(String.valueOf(row)).append("\" ");
		if (selected) {
			out.append(" checked=\"checked\" ");
		}
		// if checkbox is disabled, add the disabled attribute
		if (isDisabled(treeTable, row, renderContext)) {
			out.append(" disabled=\"disabled\" ");
		}

		out.append(" class=\"smallCheckbox wcf-table-check-box-selector\"/>");
	}

	/**
	 * The flag is forwarded to the support object, which then leaves out the toggle icon table for
	 * every following row.
	 */
	public void setDisabledMode(boolean disabled) {
        treeColumnSupport.setDisabledMode(disabled);
	}
	
	/**
	 * Hook for subclasses; the default never disables a checkbox.
	 */
	protected boolean isDisabled(@NotNull TreeTable treeTable, int row,
								 @NotNull RenderContext renderContext) {
		return false;
	}
}
