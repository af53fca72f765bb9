/*
 * Builds a popup that lets the user choose which columns of a table view are shown. A tree table
 * mirrors the view's column hierarchy: its inner model rebuilds nodes from the view's original
 * model on each refresh and skips elements whose "visibleInCusomizer" setting evaluates to false.
 * Rendering refreshes that model, expands every node, pre-checks the nodes whose column
 * configuration is visible, and adds apply, cancel and export controls. The change-visible-columns
 * action reads the checked node ids back and walks the same hierarchy with the same filter. It
 * sets visibility on the table's column components and in each element's configuration, then picks
 * which component to re-render. A child row is drawn disabled while its parent group column is
 * hidden.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.ConfigColumnComponent;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableState;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table customizer component that allows to change visibility of columns.
 */
public class TableCustomizer extends AbstractContainer {
    private final static Log LOG = LogFactory.getLog(TableCustomizer.class);

    /**
     * The customizer tree table has this single column, which holds each column's label.
     */
    private static final String[] COLUMN_NAMES = new String[] { "showColumns" };

    /**
     * The view whose original model supplies the column hierarchy and whose configuration and
     * table state are read and written.
     */
    private BaseRowTable viewComponent;

    /**
     * Its table state holds the column components changed on apply and also serves as the lock for
     * that action; the cast in render and in the action expects it to be an AjaxTableComponent.
     */
    private LargeDataTable table;
    private TreeTable customizerTreeTable;

    public TableCustomizer(@NotNull String id, @NotNull String parentPath, BaseRowTable viewComponent, LargeDataTable table) {
        super(id, parentPath);
        this.viewComponent = viewComponent;
        this.table = table;
        TableCustomizer.TreeTableCustomizerModel treeModel = new TableCustomizer.TreeTableCustomizerModel();

        // The tree id is the view's guid plus a fixed suffix, so each view gets its own customizer
        // tree.
        customizerTreeTable = new TreeTable(path, viewComponent.getGuid() + "_tableCustomizerTree", treeModel);
        addComponent(customizerTreeTable);

        customizerTreeTable.getTableState().setWidth("auto");
        // Refresh on render is off because render refreshes the model itself, before it expands
        // nodes and computes the selection.
        customizerTreeTable.getTableState().setRefreshOnRender(false);
        customizerTreeTable.getTableState().setMultiSelection(true);
        // The root is a synthetic "/root" node, so only the column nodes appear as rows.
        customizerTreeTable.getTableState().getTreeState().setRenderRoot(false);
        customizerTreeTable.getTableState().setSortable(false);

        customizerTreeTable.getTableState().setCheckboxVisible(true);

        customizerTreeTable.setHighlightSelected(false);
        customizerTreeTable.setHighlightOnHover(false);

        // These options name client-side handlers that run when a checkbox is selected and that
        // decide whether selection is allowed.
        customizerTreeTable.setOption("onSelect", "TableViewComponent.TableCustomizer.onColumnVisibilitySelect");
        customizerTreeTable.setOption("allowSelect", "TableViewComponent.TableCustomizer.allowSelect");

        CustomizerNodeRenderer treeColumnRenderer = new CustomizerNodeRenderer(customizerTreeTable);
        treeColumnRenderer.setDisabledMode(true);
        customizerTreeTable.setTreeColumnCellRenderer(treeColumnRenderer);
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();

        Writer out = renderContext.getOut();

        try {
            // A failed refresh is only logged, and rendering goes on with whatever nodes the model
            // still holds.
            customizerTreeTable.getTableState().refreshModel(renderContext);
        } catch(TableModelException e) {
            LOG.error(e.toString());
        }
        // Every node is expanded before setSelectedNodes runs, because that method visits only the
        // rows the tree currently shows; collapsed children would otherwise never be pre-checked.
        customizerTreeTable.getTableState().getTreeState().expandAllTree(renderContext);
        // Clearing first makes the checkboxes reflect the current column configuration rather than
        // choices left over from an earlier popup.
        customizerTreeTable.getTableState().getTreeState().getTreeSelectedModel().clearSelection();
        setSelectedNodes(renderContext);

        out.append("<div style=\"overflow-y: auto\">");
        customizerTreeTable.render(renderContext);
        out.append("</div>");

        out.append("<div>");
        // Apply is a submit button that triggers the form's action, and cancel just hides the
        // popup on the client.
        out.append("</div><div class=\"popupButtons\">");
        out.append("<input type=\"submit\" value=\"");
        out.append(TableViewComponentUtils.I18N.getHtmlString(locale, "apply"));
        out.append("\"/>");
        out.append("<input type=\"button\" value=\"");
        out.append(TableViewComponentUtils.I18N.getHtmlString(locale, "cancel"));
        out.append("\" onclick=\"Popup.hide()\"/>");
        out.append("</div>");

        // Export links are offered only for the output types the view supports, and they target
        // the table's ajax delegate path.
        final ComponentInfo componentInfo = viewComponent.getInfo();
        boolean supportsCSV = componentInfo.isOutputTypeSupported(OutputType.csv);
        boolean supportsPDF = componentInfo.isOutputTypeSupported(OutputType.pdf);
        boolean supportsExcel = componentInfo.isOutputTypeSupported(OutputType.excel);
        boolean supportsXML = componentInfo.isOutputTypeSupported(OutputType.xml);

        ComponentUtils.renderCustomizerExport(renderContext, ((AjaxTableComponent)table).getAjaxDelegate().getPath(), supportsCSV, supportsPDF, supportsExcel, supportsXML,
                false);
    }

    /**
     * Finds all checked and unchecked columns and updates the view component configuration accordingly.
     */
    @ProcessAction("CHANGE_VISIBLE_COLUMNS_ACTION")
    public String processChangeVisibleColumnsAction(@NotNull ActionContext actionContext) {
        // Locking on the table state keeps two concurrent apply actions from interleaving their
        // visibility updates on the same table.
        synchronized(table.getTableState()) {
            // The active columns are captured before any change so the result can be compared
            // afterwards.
            final List<String> oldActiveColumns = viewComponent.getActiveColumns(actionContext);

            // The checked node ids come from the tree model, which builds them with
            // getColumnElementId, and applyHeadersVisibility matches them against element.getId().
            Set<String> visibleHeaders = customizerTreeTable.getTableState().getTreeState().getTreeSelectedModel()
                    .getSelectedNodeIds(actionContext);
            assert visibleHeaders != null;

            final TableViewComponentModel model = viewComponent.getOriginalModel();
            final List<VCElement> elements = model.getTopColumnElements();
            final List<String> iteratorHiddenCols = new ArrayList<String>();
            applyHeadersVisibility(elements, visibleHeaders, iteratorHiddenCols, actionContext);
            // The stored list replaces the previous one, so a column left out of this round is no
            // longer hidden.
            viewComponent.getConfiguration().set("iteratorHiddenColumnIds", iteratorHiddenCols);

            final List<String> newActiveColumns = viewComponent.getActiveColumns(actionContext);

            // For example, hiding B in [A, B, C] leaves [A, C], which differs from the old list,
            // so only the ajax delegate is refreshed; if the list is unchanged or the view opts
            // out, the whole table is reloaded.
            if(viewComponent.updateWhenActiveColumnsChanged() && !oldActiveColumns.equals(newActiveColumns)) {
                actionContext.setPart("refresh");
                return ((AjaxTableComponent)table).getAjaxDelegate().getPath();
            } else {
                actionContext.setPart("wholeReloadAndRender");
                return table.getPath();
            }
        }
    }

    /**
     * Recursive walk over the column hierarchy. An element that fails the "visibleInCusomizer"
     * check is skipped together with its whole subtree, so its visibility is never changed. Any
     * other column is visible exactly when its id is among the checked ids. A column component
     * must exist in the table state for every id that is visited.
     */
    private void applyHeadersVisibility(@NotNull List<VCElement> elements, @NotNull Set<String> visibleHeaders,
                                        @NotNull List<String> iteratorHiddenCols, @NotNull ComponentContext componentContext) {

        final TableViewComponentModel model = viewComponent.getOriginalModel();

        for(VCElement element : elements) {
            ConfigDataObject cdo = element.getConfigDataObject();

            if(!TableUtils.evaluateColumnVisibility(cdo.get("visibleInCusomizer"), componentContext)) {
                continue;
            }

            String colId = element.getId();
            ConfigColumnComponent header = table.getTableState().getColumnComponent(colId);
            boolean visible = visibleHeaders.contains(colId);
            header.setVisible(visible);

            cdo.set("visible", visible);

            // Hidden columns whose ids contain the iterator marker are collected for the
            // "iteratorHiddenColumnIds" setting.
            if(!visible && colId.contains("_wcf_iterator_")) {
                iteratorHiddenCols.add(colId);
            }

            applyHeadersVisibility(model.getChildColumnElements(element), visibleHeaders, iteratorHiddenCols, componentContext);
        }
    }

    /**
     * For each visible row, the column's configuration-visible flag is read from the view's table
     * state, and when it is set the node's unique id is added to the tree selection.
     */
    private void setSelectedNodes(@NotNull ComponentContext componentContext) {
        TreeSelectionModel selectionModel = customizerTreeTable.getTableState().getTreeState().getTreeSelectedModel();

        final int rowCount = customizerTreeTable.getTableState().getModel().getRowCount(componentContext);
        for(int i = 0; i < rowCount; i++) {
            CustomizerNode node = (CustomizerNode) customizerTreeTable.getTree().getTreeState().getNodeFromRow(i, componentContext);
            assert node != null;

            VCElement element = node.getColumnElement();

            String columnId = element.getId();
            TableState state = viewComponent.getTableState();
            ConfigColumnComponent configColumn = state.getColumnComponent(columnId);
            boolean visible = configColumn.isConfigurationVisibleProperty(componentContext);

            if(visible) {
                selectionModel.addSelectedNodeId(
                    customizerTreeTable.getTableState().getTreeTableModel().getUniqueId(node)
                );
            }
        }
    }

    /**
     * Tree node that carries the column element it stands for.
     */
    private static class CustomizerNode extends SimpleTreeTableNode {
        private VCElement columnElement;

        private CustomizerNode(@NotNull String uniqueId, VCElement columnElement) {
            super(uniqueId, "", false);
            this.columnElement = columnElement;
        }

        private VCElement getColumnElement() {
            return columnElement;
        }
    }

    /**
     * The root and node map are rebuilt on every refresh, so getRoot and getNode return null until
     * the first refresh.
     */
    private class TreeTableCustomizerModel extends SimplifiedAbstractTreeTableModel {
        private SimpleTreeTableNode root;
        private Map<String, SimpleTreeTableNode> nodes;

        private TreeTableCustomizerModel() {
            super(COLUMN_NAMES, TableViewComponentUtils.I18N);
        }

        public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
            // A new map drops the nodes from the previous refresh; if two elements share an id,
            // the later one wins in the map, yet both are still added as children.
            nodes = new HashMap<String, SimpleTreeTableNode>();
            root = new SimpleTreeTableNode("/root", "/root", false);
            nodes.put(root.getUniqueId(), root);

            final TableViewComponentModel model = viewComponent.getOriginalModel();
            final List<VCElement> topColumns = model.getTopColumnElements();

            createNodes(topColumns, root, componentContext);
        }

        private void createNodes(@NotNull List<VCElement> columns, @NotNull SimpleTreeTableNode parentNode,
                                 @NotNull ComponentContext componentContext) {
            TableViewComponentModel model = viewComponent.getOriginalModel();
            for(VCElement column : columns) {
                // This uses the same filter as applyHeadersVisibility, so the tree and the apply
                // walk cover the same elements.
                if(!TableUtils.evaluateColumnVisibility(column.getConfigDataObject().get("visibleInCusomizer"), componentContext)) {
                    continue;
                }

                final String id = model.getColumnElementId(column);
                CustomizerNode customizerNode = new CustomizerNode(id, column);

                nodes.put(id, customizerNode);
                parentNode.addChild(customizerNode);

                List<VCElement> kids = model.getChildColumnElements(column);
                createNodes(kids, customizerNode, componentContext);
            }
        }

        @Nullable
        public Object getRoot() {
            return root;
        }

        @Nullable
        public Object getNode(@NotNull String uniqueId) {
            return nodes.get(uniqueId);
        }

        @Nullable
        public DataPoint getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            // Every node except the root is a CustomizerNode, so this cast holds for all column
            // rows; the label is the same for every column index.
            CustomizerNode customizerNode = (CustomizerNode)node;
            VCElement columnElement = customizerNode.getColumnElement();
            return viewComponent.getOriginalModel().getColumnLabel(columnElement, componentContext);
        }

        public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
            return true;
        }

        public int getLevel(@NotNull Object node) {
            return ((SimpleTreeTableNode)node).getLevel();
        }
    }

    private class CustomizerNodeRenderer extends TreeColumnCellRenderer {

        private CustomizerNodeRenderer(TreeTable treeTable) {
            super(treeTable);
        }

        @Override
        protected boolean isDisabled(@NotNull TreeTable table, int row, @NotNull RenderContext renderContext) {
            final CustomizerNode node = (CustomizerNode)table.getTree().getTreeState().getNodeFromRow(row, renderContext);
            assert node != null;

            VCElement element = node.getColumnElement();

            TableState state = viewComponent.getTableState();

            VCElement parentElement = element.getParentGroup();

            boolean isParentVisible = true;
            if(parentElement != null) {
                isParentVisible = state.getColumnComponent(parentElement.getId()).isVisible(OutputType.ajax, renderContext);
            }

            return !isParentVisible;
        }

        @Override
        protected boolean isShowCheckBox(@NotNull TreeTable table, @NotNull Object node, @NotNull RenderContext renderContext) {
            return true;
        }

        @Override
        protected void outputNullValue(@NotNull Appendable out, @NotNull Table table, @NotNull RenderContext renderContext,
                                       int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
            final CustomizerNode node =
                (CustomizerNode)((TreeTable)table).getTree().getTreeState().getNodeFromRow(row, renderContext);
            assert node != null;

            VCElement element = node.getColumnElement();
            if(element instanceof VCColumnElement) {
                int index = ((VCColumnElement)element).getIndex();

                Locale locale = renderContext.getLocale();
                out.append(TableViewComponentUtils.I18N.getHtmlString(locale, "column", String.valueOf(index)));
            } else {
                assert false;
            }
        }
    }
}
