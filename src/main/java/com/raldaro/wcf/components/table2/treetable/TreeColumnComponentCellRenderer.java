package com.raldaro.wcf.components.table2.treetable;

import com.raldaro.wcf.components.table2.DefaultComponentCellRenderer;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.treetable.FilteredRootNode;
import com.raldaro.wcf.portal.components.table.treetable.FilteredWrapperNode;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnSupport;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableExtendedModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.NodeAction;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Component renderer for the tree column of a tree table. It uses the TreeColumnSupport
 * to start and end the tree column cells.
 */
public class TreeColumnComponentCellRenderer extends DefaultComponentCellRenderer {

    private TreeColumnSupport treeColumnSupport;

    public TreeColumnComponentCellRenderer(TreeTableViewComponent viewComponent) {
        super(viewComponent);
    }

    /**
     * Created once and cached. Later calls reuse the support built for the first table passed,
     * whatever table they pass.
     */
    protected TreeColumnSupport getTreeColumnSupport(TreeTable treeTable) {
        if (treeColumnSupport == null) {
            treeColumnSupport = new TreeColumnSupport(treeTable);
        }
        return treeColumnSupport;
    }

    /**
     * Render the contents of a table cell. This method starts and end a cell using the
     * knowledge of the structure of the tree table. It also calls the inherited
     * render method to generate the actual cell content.
     */
    @Override
    public void render(
            @NotNull Table table,
            Object value,
            @NotNull Appendable out,
            @NotNull RenderContext renderContext,
            int row,
            int column,
            @NotNull RenderConfig renderConfig
    ) throws IOException {

        final TreeTable treeTable = (TreeTable) table;
        final TreeColumnSupport columnSupport = getTreeColumnSupport(treeTable);

        // startTreeColumn and endTreeColumn bracket everything this method writes for the cell.
        columnSupport.startTreeColumn(out, renderContext, row);
        final boolean shouldCreateRadioButton = shouldCreateRadioButton(renderContext, table, row);
        final boolean shouldCreateCheckBox = shouldCreateCheckBox(renderContext, table, row);
        final TreeTableExtendedModel model = treeTable.getTableState().getTreeTableModel();
        final Object node = treeTable.getCurrentNode(renderContext, row);
        final Collection<? extends NodeAction> actions = model.getActions(node, renderContext);

        // When a selector is shown, an inner two-column table holds it. The first column is sized
        // to the selector and the second takes the rest. A radio button wins if both selectors
        // apply.
        if (shouldCreateRadioButton || shouldCreateCheckBox) {

            // - Wrap the cell content in a table to separate the selector from the actual cell content
            out.append("<table class=\"wcfTableInnerCell\">");
            out.append("<col width=\"1\"/>");
            out.append("<col width=\"*\"/>");
            out.append("<tr>");
            out.append("<td>");

            if (shouldCreateRadioButton) {
                renderRadioButton(out, renderContext, table, row);
            } else {
                renderCheckBox(out, table, row);
            }

            out.append("</td>");
            out.append("<td ");
            if (columnSupport.isNowrap(renderContext)) {
                out.append(" style=\"white-space: nowrap;\" ");
            } else {
                out.append(" style=\"white-space: normal;\" ");
            }
            out.append(">");
        }

        // - Now render the normal cell content.
        super.render(table, value, out, renderContext, row, column, renderConfig);

        // - Render the actions.
        if (actions != null) {
            // The field is set here, since getTreeColumnSupport ran above.
            treeColumnSupport.renderActions(actions, node, renderContext);
        }

        if (shouldCreateRadioButton || shouldCreateCheckBox) {
            out.append("</td>");
            out.append("</tr>");
            out.append("</table>");
        }

        // - Complete the cell.
        columnSupport.endTreeColumn(out, renderContext, row);
    }

    /**
     * Generate the HTML to display a data point
     */
    @Override
    protected void renderDataPoint(
            @NotNull DataPoint dataPoint,
            @NotNull RenderContext renderContext,
            @NotNull Appendable out,
            @NotNull Table table,
            int row,
            int columnIndex,
            @NotNull RenderConfig renderConfig
    ) throws IOException {

        final TreeTableState treeState = ((TreeTable) table).getTableState();
        boolean regularRendering = true;

        // When filtered paths are shown, a wrapped node directly under the filtered root is shown
        // as the column-0 values along its original path. The root is skipped and each element is
        // prefixed with "/". For example, a path [root, A, B] renders "/A/B", and the dataPoint
        // passed in is not used.
        if (treeState.isShowFilteredPath()) {
            final TreeTableExtendedModel treeModel = treeState.getTreeTableModel();
            final Object node = ((TreeTable) table).getCurrentNode(renderContext, row);
            final Object parentNode =
                    treeModel.getParentNode(node);
            if (node instanceof FilteredWrapperNode && parentNode instanceof FilteredRootNode) {

                final Object origNode =
                        ((FilteredWrapperNode) node).getOriginalNode();
                final List<?> nodePath = treeModel.getNodePath(origNode);
                assert nodePath != null;
                for (int i = 1; i < nodePath.size(); i++) {
                    final Object aNode = nodePath.get(i);
                    out.append("/");
                    final DataPoint tmpDataPoint =
                            (DataPoint) treeModel.getValueAt(
                                    renderContext, aNode, 0);
                    assert tmpDataPoint != null;
                    if (tmpDataPoint.isNull()) {
                        // - Prefilled datapoint can return null.
                        outputNullValue(out, table, renderContext, row, columnIndex, renderConfig);
                    } else {
                        super.renderDataPoint(tmpDataPoint, renderContext,
                                out, table, row, columnIndex, renderConfig
                        );
                    }
                }
                regularRendering = false;
            }
        }

        // All other cells are rendered through renderValue.
        if (regularRendering) {
            super.renderValue(dataPoint, renderContext, out, table, row,
                    columnIndex, renderConfig);
        }
    }

    /*
    * This will determine whether to create a radio button in the given row.
    * Single selection must be enabled and the node in the row must be selectable.
    */
    private boolean shouldCreateRadioButton(@NotNull ComponentContext componentContext, @NotNull Table table, int row) {

        // A null single selection setting counts as false. The radio button also needs either a
        // visible selector or a "cellSelection" action.
        final Boolean singleSelection = viewComponent.isSingleSelection();
        final boolean cellSelectionDefinded = viewComponent.isActionDefined("cellSelection");
        final boolean showSelector = viewComponent.getTableState().isRadiobuttonVisible();
        final boolean shouldCreateRadioButton = (
                singleSelection != null
                        && singleSelection.booleanValue()
                        && (showSelector || cellSelectionDefinded)
        );

        if (!shouldCreateRadioButton) {
            return false;
        }

        // The node is looked up only once the table-level conditions hold.
        final Object node = ((TreeTable) table).getCurrentNode(componentContext, row);
        return ((VCTreeTableState) table.getTableState()).getTreeTableModel().isSelectable(node, componentContext);
    }

    /*
    * This will determine whether to create a check box in the given row.
    * The table must allow check box selection and the node in the row must be selectable.
    */
    private static boolean shouldCreateCheckBox(@NotNull RenderContext renderContext, @NotNull Table table, int row) {

        final boolean mayHaveCheckBox = table.allowSelectCheckbox(renderContext);

        if (mayHaveCheckBox) {
            // could have column as checkbox: check whether current row is selectable as well
            final Object node = ((TreeTable) table).getCurrentNode(renderContext, row);
            return ((VCTreeTableState) table.getTableState()).getTreeTableModel().isSelectable(node, renderContext);
        }
        return false;
    }


    /*
     * Create the radio button for this cell.
     */
    private void renderRadioButton(@NotNull Appendable out, @NotNull RenderContext renderContext, @NotNull Table table, int row) throws IOException {
        final TreeTable treeTable = (TreeTable) table;
        final Object node = treeTable.getCurrentNode(renderContext, row);
        final String nodeId = treeTable.getTableState().getTreeTableModel().getUniqueId(node);

        // The name is the table id plus "_RadioButtons" plus the hash of the node's unique id. The
        // value is the row index.
        out.append("<input type=\"radio\" name=\"");
        out.append(table.getId());
        out.append("_RadioButtons");
        out.append(String.valueOf(nodeId.hashCode()));
        out.append("\" ");
        out.append(" value=\"");
        out.append(String.valueOf(row));
        out.append("\" ");
        if (viewComponent.isDisabled()) {
            out.append(" disabled=\"disabled\" ");
        }
        out.append(" class=\"smallRadio wcf-table-radio-button-selector\" ");
        out.append("/>");
    }

    /*
     * Create the check button for this cell.
     */
    private void renderCheckBox(@NotNull Appendable out, @NotNull Table table, int row) throws IOException {
        // create checkbox "mask"
        out.append("<input type=\"checkbox\" name=\"");
        // All check boxes of a table share one name, so the checked row indexes arrive as values
        // of one parameter.
        out.append(table.getId());
        out.append("_checkboxes");  // id different then above!
        out.append("\" ");
        out.append(" value=\"");
        out.append(String.valueOf(row));
        out.append("\" ");
        if (viewComponent.isDisabled()) {
            out.append(" disabled=\"disabled\" ");
        }
        out.append(" class=\"smallCheckbox wcf-table-check-box-selector\" ");
        out.append("/>");
    }
}
