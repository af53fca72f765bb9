/*
 * Builds a dialog that lets the user choose which columns of a row table are shown, or exported,
 * and in what order. Two tree tables are created on the first render. The left one lists every
 * column the customizer may offer, narrowed by a text filter; the right one lists the columns
 * currently chosen. Both are rebuilt from the view component's column model on every render.
 * Action handlers move checked nodes between the trees, reorder siblings and reset the stored
 * configuration. Submit writes the right tree's order and membership back into the view
 * configuration and reloads the table, using state captured at render time.
 */
package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseFilterModel;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;
import com.raldaro.wcf.portal.components.filter2.FilterActionHandler;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.ConfigColumnComponent;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.TableUtils;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTable;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.table.treetable.SimplifiedAbstractTreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableModel;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeModelException;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as a Dialog, as the Container that resolves its own child components by id, and as the
 * FilterActionHandler for its filter form.
 */
public class ColumnDetailsCustomizer extends Dialog implements Container, FilterActionHandler {

    /**
     * Shares the TableViewComponentUtils bundle, so titles, labels and messages here resolve from
     * the same keys as the rest of the table view.
     */
    private static final I18n I18N = TableViewComponentUtils.I18N;
    private static final Log LOG = LogFactory.getLog(ColumnDetailsCustomizer.class);
    /**
     * Both tree models are built with this single column, so each row shows only the label that
     * getValueAt returns.
     */
    private static final String[] COLUMN_NAMES = new String[]{"showColumns"};
    /**
     * These ids are also passed literally to the client onSelectAll handlers in renderBody, so
     * both uses must stay equal.
     */
    private static final String TABLE_COLUMN_SELECTOR_TREE = "tableColumnSelectorTree";
    private static final String TABLE_VISIBLE_COLUMNS_TREE = "tableVisibleColumnsTree";
    /**
     * Extra attributes for the up and down arrow images, which align them vertically inside their
     * buttons.
     */
    private static final String[][] UP_DOWN_IMG_ATTRS = new String[][] {
        {"style", "vertical-align: middle;"}
    };
    /**
     * The view component whose configuration and original column model this dialog reads and
     * writes.
     */
    private BaseRowTable viewComponent;
    /**
     * The rendered table whose header components are shown or hidden on submit; the export and
     * refresh paths cast it to AjaxTableComponent.
     */
    private LargeDataTable table;
    /**
     * Created lazily on the first renderBody, together with the right tree and filterForm;
     * getComponent and every action handler dereference them.
     */
    private TreeTable customizerAllColumns;
    private TreeTable customizerVisibleColumns;
    private FilterForm filterForm;
    /**
     * Active column ids captured at each render; on submit they are compared with the new ones to
     * choose a partial refresh or a whole reload.
     */
    private List<String> oldActiveColumns;
    /**
     * Copy of the configuration taken by processReset. It is cleared by each render and each
     * submit, and is handed to the Ajax delegate on close only while it is set.
     */
    @Nullable
    private ConfigDataObject oldConfigBeforeReset;

    /**
     * Matches the requested id against each child in turn and returns null for an unknown id.
     */
    @Override
    public Component getComponent(@NotNull String componentId) {
        if (componentId.equals(customizerAllColumns.getId())) {
            return customizerAllColumns;
        } else if (componentId.equals(customizerVisibleColumns.getId())) {
            return customizerVisibleColumns;
        } else if (componentId.equals(filterForm.getId())) {
            return filterForm;
        }
        return null;
    }

    /**
     * Nothing needs preparing before the filter is applied.
     */
    @Override
    public void preFilterHandling() {
    }
    /**
     * One monitor per dialog instance, handed to the framework through getLockObject.
     */
    private final Object lockObject = new Object();

    @Override
    @NotNull
    public Object getLockObject() {
        return lockObject;
    }

    /**
     * After the filter text changes, the left tree is rebuilt so that createNodes applies
     * acceptColumn again, and its checked ids are dropped because they may no longer be present. A
     * model error is only logged. The empty "rows" part and the returned path name the left tree
     * as the fragment to re-render.
     */
    @Override
    public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException {
        try {
            customizerAllColumns.getTableState().refreshModel(actionContext);
            customizerAllColumns.getTableState().getTreeState().getTreeSelectedModel().clearSelection();
        } catch (TableModelException e) {
            LOG.error(e.toString());
        }
        actionContext.setPart("rows", new Object[0]);
        return customizerAllColumns.getPath();
    }

    /**
     * Clearing uses the same rebuild, because an unset filter makes createNodes take every column
     * whose customizer visibility evaluates true.
     */
    @Override
    public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
        return postHandleApplyFilter(actionContext);
    }
    /**
     * Non-null when the dialog picks export columns, null for the ordinary visible-columns dialog.
     * It selects the title, the labels, the submit script arguments and the output type used for
     * visibility checks.
     */
    private final OutputType exportType;

    /**
     * The title key and the onsubmit attribute are computed inside the super call, so
     * createDialogAttr is static and builds the full path itself: parentPath "/page/t" with id
     * "cols" gives "/page/t/cols".
     */
    public ColumnDetailsCustomizer(@NotNull String id, @NotNull String parentPath, BaseRowTable viewComponent, LargeDataTable table,
            @Nullable OutputType exportType) {
        super(parentPath, id, I18N,
                (exportType != null) ? "chooseExportColumns" : "chooseColumnDetails", null,
                createDialogAttr(table, parentPath + '/' + id, exportType));
        this.exportType = exportType;
        this.viewComponent = viewComponent;
        this.table = table;
    }

    /**
     * Builds the onsubmit call onSubmitDialog('layoutId','path'). In export mode it adds the Ajax
     * delegate path, the export type name and a newWindow flag. Export mode therefore requires
     * table to be an AjaxTableComponent, otherwise the cast throws ClassCastException.
     */
    @NotNull
    private static String[][] createDialogAttr(@NotNull LargeDataTable table, @NotNull String path, @Nullable OutputType exportType) {
        StringBuilder s = new StringBuilder(64);
        s.append("return TableViewComponent.ColumnDetailsCustomizer.onSubmitDialog('").append(table.getLayoutId())
                .append("','").append(path).append("'");
        if (exportType != null) {
            // The flag is true for pdf or xml and false for every other export type.
            boolean newWindow = OutputType.pdf == exportType || OutputType.xml.equals(exportType);
            s.append(",'").append(((AjaxTableComponent) table).getAjaxDelegate().getPath()).append("','").append(exportType.toString()).append("', ")
                    .append(newWindow);
        }
        s.append(")");
        // Returned as a single attribute pair that the Dialog puts on its form.
        return new String[][]{{"onsubmit", s.toString()}};
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        // Each opening starts with no pending reset, and it records the active columns that a
        // later submit compares against.
        this.oldConfigBeforeReset = null;
        this.oldActiveColumns = viewComponent.getActiveColumns(renderContext);
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        // Runs on the first render only. It creates the filter form, the left tree with
        // onlyVisibleColumns false and the right tree with it true; later renders reuse all three.
        if (customizerAllColumns == null) {
            FilterModel filterModel = new FilterModel();
            filterForm = new FilterForm(path, filterModel, this);
            TreeTableCustomizerModel treeModel = new TreeTableCustomizerModel(false);
            customizerAllColumns = new CustomizerTreeTable(path, TABLE_COLUMN_SELECTOR_TREE, treeModel);
            // The left tree sorts by its single label column; the right tree keeps model order,
            // because that order is the column order written on submit.
            customizerAllColumns.getTableState().setSortColumn(0);
            customizerAllColumns.setOption("onSelect", "TableViewComponent.ColumnDetailsCustomizer.onColumnToShowSelection");
            // Rows the model reports as not selectable, such as the dimmed ones, are the rows
            // CustomizerNodeRenderer.isDisabled marks as disabled.
            customizerAllColumns.getTreeColumnCellRenderer().setDisabledMode(true);
            treeModel = new TreeTableCustomizerModel(true);
            customizerVisibleColumns = new CustomizerTreeTable(path, TABLE_VISIBLE_COLUMNS_TREE, treeModel);
            customizerVisibleColumns.setOption("onSelect", "TableViewComponent.ColumnDetailsCustomizer.onSelectedColumnsSelection");
            customizerVisibleColumns.getTreeColumnCellRenderer().setDisabledMode(true);
        }
        // refresh model
        try {
            // CustomizerTreeTable turns off refresh on render, so both models are refreshed here
            // explicitly. This throws away any unsubmitted add, remove or move. A failure is
            // logged and the tree renders whatever nodes it still holds.
            customizerAllColumns.getTableState().refreshModel(renderContext);
        } catch (TableModelException e) {
            LOG.error(e.toString());
        }
        // Each opening shows a fully expanded tree with nothing checked.
        customizerAllColumns.getTableState().getTreeState().expandAllTree(renderContext);
        customizerAllColumns.getTableState().getTreeState().getTreeSelectedModel().clearSelection();
        try {
            // Both refreshes finish before either tree renders. This matters because the left
            // model's getStyles reads node ids from the right model.
            customizerVisibleColumns.getTableState().refreshModel(renderContext);
        } catch (TableModelException e) {
            LOG.error(e.toString());
        }
        customizerVisibleColumns.getTableState().getTreeState().expandAllTree(renderContext);
        customizerVisibleColumns.getTableState().getTreeState().getTreeSelectedModel().clearSelection();
        // 460 x 380
        out.append("<div style=\"width:460px; height: 380px;\">");
        out.append("<div style=\"position: relative; width: 100%; ").append(" height: 320px; \">");
        // left tree table
        out.append("<div style=\"position: absolute; left: 0px; ").append(" height: 100%; width: 170px; \">");
        // filter
        out.append("<div>");
        // The filter form sits above the left tree, whose block is pushed 25 pixels down to make
        // room for it.
        filterForm.render(renderContext);
        out.append("</div>");
        out.append("<div style=\"top: 25px; position: absolute;  width: 100%; padding-top: 5px;\">");
        out.append("<span>");
        if (exportType != null) {
            out.append(I18N.getHtmlString(locale, "chooseColumnsToExport"));
        } else {
            out.append(I18N.getHtmlString(locale, "chooseVisibleColumns"));
        }
        out.append("</span>");
        out.append("<div>");
        // The select-all checkbox names the left tree's id, so the client handler acts on that
        // tree only.
        RenderUtils.renderCheckbox(out, "selectAll1", null, false, false, new String[][]{{"onclick",
                    "TableViewComponent.ColumnDetailsCustomizer.onSelectAll(event, 'tableColumnSelectorTree')"}});
        out.append(I18N.getHtmlString(locale, "selectAll"));
        out.append("</div>");
        out.append("<div class=\"wcfTableColumnSelector\"").append(" >");
        customizerAllColumns.render(renderContext);
        out.append("</div>");
        out.append("</div>");
        out.append("</div>"); // left tree table end
        // middle  - buttons
        out.append("<div style=\"position: absolute; left: 180px; ").append(" top: 140px; width 50px\">");
        // The show and hide buttons pass this dialog's path to their client handlers. Their labels
        // are HTML strings joined with escaped arrows inside the value attribute.
        out.append("<input id=\"columnSelectorShowButton\" ").append(" class=\"wcfTableColumnSelectorHideShowButton\" ").append(" type=\"button\" value=\"")
                .append(I18N.getHtmlString(locale, "showColumn")).append("&nbsp;&gt;\" onclick=\"")
                .append("TableViewComponent.ColumnDetailsCustomizer.onColumnShowClick(event, '").append(path).append("')\"/>").append("<br/>");
        out.append("<input id=\"columnSelectorHideButton\"").append(" class=\"wcfTableColumnSelectorHideShowButton\" ").append(" type=\"button\" value=\"&lt;&nbsp;")
                .append(I18N.getHtmlString(locale, "hideColumn")).append("\" onclick=\"")
                .append("TableViewComponent.ColumnDetailsCustomizer.onColumnHideClick(event, '").append(path).append("')\"/>");
        out.append("</div>"); // middle - buttons  end
        // right tree table
        out.append("<div style=\"position: absolute; left: 235px; ").append(" height: 100%; width: 170px; \">");
        out.append("<div style=\"top: 25px; position: absolute;  width: 100%; padding-top: 5px;\">");
        out.append("<span>");
        if (exportType != null) {
            out.append(I18N.getHtmlString(locale, "columnsToExport"));
        } else {
            out.append(I18N.getHtmlString(locale, "visibleColumns"));
        }
        out.append("</span>");
        out.append("<div>");
        // The second select-all checkbox targets the right tree's id in the same way.
        RenderUtils.renderCheckbox(out, "selectAll2", null, false, false, new String[][]{{"onclick",
                    "TableViewComponent.ColumnDetailsCustomizer.onSelectAll(event, 'tableVisibleColumnsTree')"}});
        out.append(I18N.getHtmlString(locale, "selectAll"));
        out.append("</div>");
        out.append("<div class=\"wcfTableColumnSelector\"").append(" >");
        customizerVisibleColumns.render(renderContext);
        out.append("</div>");
        out.append("</div>");
        out.append("</div>"); // right tree table end
        // up / down arrows
        out.append("<div style=\"position: absolute; left: 415px; ").append(" top: 140px; width 50px\">");
        // The arrow images are resolved under the current theme's request URL plus /images/table/.
        String themePath = renderContext.getTheme().getRequestUrl();
        // move up
        out.append(
                "<button id=\"columnSelectorUpButton\" ").append(" style=\"margin-bottom: 5px;\" class=\"wcfTableColumnSelectorHideShowButton\" type=\"button\"")
                .append(" onclick=\"TableViewComponent.ColumnDetailsCustomizer.onColumnMoveClick(event, '").append(path).append("', true)\">");
        StringBuilder sb = new StringBuilder(64);
        sb.append(themePath).append("/images/table/up.png");
        RenderUtils.renderImage(out, renderContext.getContextPath(), sb.toString(), null, "id", null, null, UP_DOWN_IMG_ATTRS);
        out.append("</button>").append("<br/>");
        // move down
        out.append(
                "<button id=\"columnSelectorDownButton\" ").append(" style=\"margin-bottom: 5px;\" class=\"wcfTableColumnSelectorHideShowButton\" type=\"button\"")
                .append(" onclick=\"TableViewComponent.ColumnDetailsCustomizer.onColumnMoveClick(event, '").append(path).append("', false)\">");
        sb = new StringBuilder(64);
        sb.append(themePath).append("/images/table/down.png");
        RenderUtils.renderImage(out, renderContext.getContextPath(), sb.toString(), null, "id", null, null, UP_DOWN_IMG_ATTRS);
        out.append("</button>");
        // reset button
        out.append("<button id=\"resetVisibleColumns\" class=\"wcfTableColumnSelectorHideShowButton\"  type=\"button\"").append(" onclick=\"TableViewComponent.ColumnDetailsCustomizer.onReset('").append(path)
                .append("')\">");
        out.append(I18N.getHtmlString(locale, "reset"));
        out.append("</button>");
        out.append("</div>"); // up / down arrows end
        out.append("</div>"); // 460x320 container end
        // description panel
        out.append("<div>").append(I18N.getHtmlString(locale, "description"));
        out.append("<div id=\"columnDescription\" style=\"padding: 5px;\" ").append(" class=\"topSeparator\"></div>");
        out.append("</div>");
        out.append("</div>"); // 460x380 container end
        // update down / up arrow buttons
        renderContext.getScriptOut().append("TableViewComponent.ColumnDetailsCustomizer.updateUpDownButtons();\n");
    }

    /**
     * The Export label replaces the Dialog's default button when the request carries a "type"
     * parameter. This depends on that parameter, not on exportType.
     */
    @Override
    protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException {
        if (renderContext.getParameter("type") != null) {
            Writer out = renderContext.getOut();
            out.write("<input type=\"submit\" name=\"submitBtn\" value=\"");
            out.write(Constants.I18N.getHtmlString(renderContext.getLocale(), "export"));
            out.write("\"/>");
        } else {
            super.renderSubmitButton(renderContext);
        }
    }

    @ProcessAction("reset")
    public String processReset(@NotNull ActionContext actionContext) {
        // Copies the current configuration into a fresh object of the same type before changing
        // it, so that close can hand the copy back. A second reset before the next render or
        // submit replaces the copy with the already reset configuration.
        final ConfigDataObject config = viewComponent.getConfiguration();
        oldConfigBeforeReset = new ConfigDataObjectImpl(config.getType());
        ConfigDataUtils.copy(oldConfigBeforeReset, config);
        List<ConfigDataObject> columns = config.getList("columns");
        // Unsetting "visible" on every column, "visible" and "columnOrder" on every group, and the
        // top-level "columnOrder" leaves only the defaults before the view state is rebuilt.
        for (ConfigDataObject column : columns) {
            column.unset("visible");
        }
        List<ConfigDataObject> groups = config.getList("groups");
        for (ConfigDataObject group : groups) {
            group.unset("visible");
            group.unset("columnOrder");
        }
        config.unset("columnOrder");
        refreshModel(actionContext);
        // Returns null, so no fragment is named for re-rendering.
        return null;
    }

    @ProcessAction("close")
    public String processClose(@NotNull ActionContext actionContext) {
        // Close does nothing unless a reset happened after the last render or submit. In that case
        // the pre-reset copy goes to the Ajax delegate.
        ConfigDataObject cdo=oldConfigBeforeReset;
        if(cdo!=null) ((AjaxTableComponent)table).getAjaxDelegate().resetConfigAfterExport(actionContext, cdo);
        return null;
    }

    /**
     * Reloads the view's table state first, then either refreshes its model when the column model
     * has a column iterator, or resets the model otherwise. A refresh error is logged rather than
     * thrown.
     */
    private void refreshModel(ComponentContext actionContext) {
        TableViewComponentModel viewComponentModel = viewComponent.getOriginalModel();
        viewComponent.reloadTableState(actionContext);
        if (viewComponentModel.hasColumnIterator()) {
            try {
                viewComponent.getTableState().refreshModel(actionContext);
            } catch (TableModelException e) {
                LOG.error("Error refreshing model", e);
            }
        } else {
            viewComponent.getTableState().getModel().reset();
        }
    }

    @ProcessAction("addNode")
    public String processAddNode(@NotNull ActionContext actionContext) {
        // The ids checked in the left tree are added to the right model. Adding one also creates
        // any of its parent groups that are missing there.
        TreeSelectionModel selectionModel = customizerAllColumns.getTableState().getTreeState().getTreeSelectedModel();
        Set<String> nodeIds = selectionModel.getSelectedNodeIds(actionContext);
        // Checked only when assertions are enabled; otherwise a null set would fail in the loop.
        assert nodeIds != null;
        TreeTableState state = customizerVisibleColumns.getTableState();
        TreeTableCustomizerModel model = (TreeTableCustomizerModel) state.getOriginalTreeTableModel();
        for (String nodeId : nodeIds) {
            model.addNode(actionContext, nodeId);
        }
        // The right tree is expanded so newly added children show, postRefresh updates its derived
        // state, and only the right tree is named for re-render. The left tree's checks are kept.
        state.getTreeState().expandAllTree(actionContext);
        state.postRefresh(actionContext);
        actionContext.setPart("rows", new Object[0]);
        return customizerVisibleColumns.getPath();
    }

    @ProcessAction("removeNode")
    public String processRemoveNode(@NotNull ActionContext actionContext) {
        // The ids checked in the right tree are removed from the right model. Removing a group
        // also drops its descendants' ids, so a descendant checked together with its group finds
        // no node and is skipped.
        TreeSelectionModel selectionModel = customizerVisibleColumns.getTableState().getTreeState().getTreeSelectedModel();
        Set<String> nodeIds = selectionModel.getSelectedNodeIds(actionContext);
        assert nodeIds != null;
        TreeTableState state = customizerVisibleColumns.getTableState();
        TreeTableCustomizerModel model = (TreeTableCustomizerModel) state.getOriginalTreeTableModel();
        for (String nodeId : nodeIds) {
            model.removeNode(nodeId);
        }
        state.postRefresh(actionContext);
        // The selection is cleared after removal because the checked ids no longer exist in the
        // model.
        selectionModel.clearSelection();
        actionContext.setPart("rows", new Object[0]);
        return customizerVisibleColumns.getPath();
    }

    @RenderPart("getColumnDescription")
    public void getColumnDescription(@NotNull FragmentContext fragmentContext) throws IOException {
        // The node is looked up through the left model. Only plain column elements have a
        // description; a group or unknown id writes nothing. The text is HTML-escaped before it is
        // written.
        String nodeId = fragmentContext.getParameter("nodeId");
        assert nodeId != null;
        TreeTableState state = customizerAllColumns.getTableState();
        TreeTableCustomizerModel model = (TreeTableCustomizerModel) state.getOriginalTreeTableModel();
        DataPoint dp = model.getColumnDescription(nodeId, fragmentContext);
        Writer out = fragmentContext.getOut();
        if (dp != null) {
            out.append(StringEscapeUtils.escapeHtml(dp.getRenderedText(fragmentContext)));
        }
    }

    @ProcessAction("moveNodeUp")
    public String processMoveNodeUp(@NotNull ActionContext actionContext) {
        // The node is swapped with the sibling before it, within the same parent only. For a first
        // child canMoveUp is false, and null is returned so nothing re-renders. nodeId must exist
        // in the right model.
        final String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;
        TreeTableState state = customizerVisibleColumns.getTableState();
        TreeTableCustomizerModel model = (TreeTableCustomizerModel) state.getOriginalTreeTableModel();
        if (model.canMoveUp(nodeId)) {
            model.raiseNode(nodeId);
            state.postRefresh(actionContext);
            actionContext.setPart("rows", new Object[0]);
            return customizerVisibleColumns.getPath();
        }
        return null;
    }

    @ProcessAction("moveNodeDown")
    public String processMoveNodeDown(@NotNull ActionContext actionContext) {
        // Mirror of the move up: a last child cannot be lowered, and the right tree is re-rendered
        // only after an actual move.
        final String nodeId = actionContext.getParameter("nodeId");
        assert nodeId != null;
        TreeTableState state = customizerVisibleColumns.getTableState();
        TreeTableCustomizerModel model = (TreeTableCustomizerModel) state.getOriginalTreeTableModel();
        if (model.canMoveDown(nodeId)) {
            model.lowerNode(nodeId);
            state.postRefresh(actionContext);
            actionContext.setPart("rows", new Object[0]);
            return customizerVisibleColumns.getPath();
        }
        return null;
    }

    @ProcessAction("CHANGE_VISIBLE_COLUMNS_ACTION")
    public String processChangeVisibleColumnsAction(@NotNull ActionContext actionContext) {
        // A reset that is being submitted can no longer be restored by close.
        this.oldConfigBeforeReset = null;
        // In export mode a copy of the configuration taken before any change is handed to the Ajax
        // delegate, ahead of the writes below.
        if (exportType != null) {
            ConfigDataObject config = viewComponent.getConfiguration();
            ConfigDataObject oldConfigBeforeSubmitExport = new ConfigDataObjectImpl(config.getType());
            ConfigDataUtils.copy(oldConfigBeforeSubmitExport, config);
            ((AjaxTableComponent)table).getAjaxDelegate().setViewConfigBeforeSubmitExport(oldConfigBeforeSubmitExport);
        }

        TreeTableCustomizerModel model = (TreeTableCustomizerModel) customizerVisibleColumns.getTableState().getOriginalTreeTableModel();
        SimpleTreeTableNode root = model.getRoot();
        // Order is written first: the right tree's child order becomes "columnOrder" on the top
        // configuration and on each group's configuration.
        applyHeadersOrder(root, viewComponent.getConfiguration(), actionContext);
        // apply visibility of the columns chosen in the visible-columns tree
        TableViewComponentModel viewComponentModel = viewComponent.getOriginalModel();
        // Visibility then follows membership in the right tree, starting at the top column
        // elements and recursing into groups.
        List<VCElement> elements = viewComponentModel.getTopColumnElements();
        List<String> iteratorHiddenCols = new ArrayList<String>();
        applyHeadersVisibility(elements, iteratorHiddenCols, actionContext);
        // The ids of hidden iterator-generated columns are stored as a list, replacing the
        // previous value.
        viewComponent.getConfiguration().set("iteratorHiddenColumnIds", iteratorHiddenCols);
        // reset model
        refreshModel(actionContext);
        // Export mode stops after updating the configuration and rebuilding the view state;
        // returning null names no fragment.
        if (exportType != null) {
            return null;
        }
        // When the view wants updates on changed active columns and the set differs from the one
        // captured at render, the Ajax delegate gets a "refresh". Otherwise the whole table is
        // reloaded and rendered.
        List<String> newActiveColumns = viewComponent.getActiveColumns(actionContext);
        if (viewComponent.updateWhenActiveColumnsChanged() && !oldActiveColumns.equals(newActiveColumns)) {
            actionContext.setPart("refresh", new Object[0]);
            return ((AjaxTableComponent) table).getAjaxDelegate().getPath();
        } else {
            actionContext.setPart("wholeReloadAndRender", new Object[0]);
            return table.getPath();
        }
    }

    /**
     * A column is visible exactly when its id is a node of the right tree. Both the
     * configuration's "visible" flag and the rendered header component are set. Elements hidden
     * from the customizer are skipped before the recursion, so their children keep their current
     * settings.
     */
    private void applyHeadersVisibility(@NotNull List<VCElement> elements, @NotNull List<String> iteratorHiddenCols,
            @NotNull ComponentContext componentContext) {
        TreeTableState state = customizerVisibleColumns.getTableState();
        // visible
        LargeDataTableState actualTableState = table.getTableState();
        for (VCElement element : elements) {
            final ConfigDataObject cdo = element.getConfigDataObject();
            if (!TableUtils.evaluateColumnVisibility(cdo.get("visibleInCusomizer"), componentContext)) {
                continue;
            }
            String colId = element.getId();
            Object node = state.getTreeTableModel().getNode(colId);
            ConfigColumnComponent actualTableHeader = actualTableState.getColumnComponent(colId);
            if (node != null) {
                cdo.set("visible", Boolean.valueOf(true));
                actualTableHeader.setVisible(true);
            } else {
                cdo.set("visible", Boolean.valueOf(false));
                actualTableHeader.setVisible(false);
                // Only ids containing "_wcf_iterator_" are collected, so the configuration lists
                // just the iterator instances that were hidden.
                if (colId.contains("_wcf_iterator_")) {
                    iteratorHiddenCols.add(colId);
                }
            }
            // Recurses through the original model's children, so nested group columns get the same
            // treatment.
            applyHeadersVisibility(viewComponent.getOriginalModel().getChildColumnElements(element), iteratorHiddenCols, componentContext);
        }
    }

    /**
     * Collects the right tree's child ids under node in display order, removes the iterator
     * suffix, and recurses into groups so each group's own configuration gets its own order. Old
     * entries missing from the tree are appended afterwards, so hidden columns keep their relative
     * order at the end. Example: tree [b, a] with old order [a, b, c] gives [b, a, c].
     */
    private void applyHeadersOrder(@NotNull SimpleTreeTableNode node, @NotNull ConfigDataObject configDataObject, @NotNull ComponentContext componentContext) {
        TreeTableState state = customizerVisibleColumns.getTableState();
        TreeTableCustomizerModel model = (TreeTableCustomizerModel) state.getOriginalTreeTableModel();
        List<?> children = model.getChildren(node, componentContext);
        Set<String> newColumnOrder = new LinkedHashSet<String>();
        for (Object child : children) {
            SimpleTreeTableNode treeNode = (SimpleTreeTableNode) child;
            String nodeId = treeNode.getUniqueId();
            // The element is looked up with the full id, before the suffix is cut, because the
            // model knows iterator columns by that id.
            VCElement element = viewComponent.getOriginalModel().getColumnElement(nodeId);
            // Cutting at "_wcf_iterator_" turns every instance of one iterator column into its
            // base id. The LinkedHashSet keeps one entry at the first position seen.
            int index = nodeId.indexOf("_wcf_iterator_");
            if (index != -1) {
                nodeId = nodeId.substring(0, index);
            }
            newColumnOrder.add(nodeId);
            if (element instanceof VCGroupElement) {
                final ConfigDataObject config = element.getConfigDataObject();
                applyHeadersOrder(treeNode,config,componentContext);
            }
        }
        List<String> oldColumnOrder = configDataObject.getList("columnOrder");
        for (String colId : oldColumnOrder) {
            if (!newColumnOrder.contains(colId)) {
                newColumnOrder.add(colId);
            }
        }
        configDataObject.set("columnOrder", new ArrayList<String>(newColumnOrder));
    }

    /**
     * Uses the rendered label data point and falls back to the element id when the model provides
     * no label.
     */
    private String getColumnLabel(@NotNull ComponentContext componentContext, @NotNull VCElement columnElement) {
        TableViewComponentModel model = viewComponent.getOriginalModel();
        DataPoint dp = model.getColumnLabel(columnElement, componentContext);
        if (dp != null) {
            return dp.getRenderedText(componentContext);
        }
        return columnElement.getId();
    }

    /**
     * A tree of CustomizerNode objects with a map from unique id to node. With onlyVisibleColumns
     * true it models the right tree of currently visible columns; with false, the left tree of all
     * customizer columns under the filter. CustomizerNode.addChild and clear keep the map in step
     * with the tree.
     */
    private class TreeTableCustomizerModel extends SimplifiedAbstractTreeTableModel {

        private CustomizerNode root;
        private Map<String, CustomizerNode> nodes;
        private boolean onlyVisibleColumns;

        private TreeTableCustomizerModel(boolean onlyVisibleColumns) {
            super(COLUMN_NAMES, I18N);
            this.onlyVisibleColumns = onlyVisibleColumns;
        }

        @Override
        public String getHeader(@NotNull ComponentContext componentContext, @NotNull Object columnElement) {
            // No header text is produced; rows show only labels.
            return null;
        }

        @Override
        public void refresh(@NotNull ComponentContext componentContext) throws TreeModelException {
            // Each refresh replaces the whole tree and the map, so earlier edits to this model are
            // gone. The hidden root's id is "/root", and it is registered in the map like any
            // other node.
            nodes = new HashMap<String, CustomizerNode>();
            root = new CustomizerNode("/root", "/root");
            nodes.put(root.getUniqueId(), root);
            TableViewComponentModel model = viewComponent.getOriginalModel();
            List<VCElement> topColumns = model.getTopColumnElements();
            createNodes(componentContext, topColumns, root, onlyVisibleColumns);
        }

        private void createNodes(@NotNull ComponentContext componentContext, @NotNull List<VCElement> columns, @NotNull SimpleTreeTableNode parentNode,
                boolean onlyVisibleColumnsInclude) {
            TableViewComponentModel model = viewComponent.getOriginalModel();
            for (VCElement column : columns) {
                if (!TableUtils.evaluateColumnVisibility(column.getConfigDataObject().get("visibleInCusomizer"), componentContext)) {
                    continue;
                }
                if (onlyVisibleColumnsInclude) {
                    ConfigColumnComponent component = table.getTableState().getColumnComponent(column.getId());
                    OutputType ouputType = (exportType != null) ? exportType : OutputType.ajax;
                    if (!component.isVisible(ouputType, componentContext)) {
                        continue;
                    }
                } else if (filterForm.getModel().isSet()) {
                    if (!acceptColumn(componentContext, column)) {
                        continue;
                    }
                }
                String id = model.getColumnElementId(column);
                // The text stays empty; labels come from getValueAt when rows are rendered.
                CustomizerNode customizerNode = new CustomizerNode(id, "");
                parentNode.addChild(customizerNode);
                List<VCElement> kids = model.getChildColumnElements(column);
                createNodes(componentContext, kids, customizerNode, onlyVisibleColumnsInclude);
            }
        }

        /**
         * Accepts an element when its own label passes the text filter or, recursively, any
         * descendant's label does. Example: a group labelled "Totals" with a child "Net amount"
         * and the filter "net" fails on its own label, but the child matches, so the group is
         * kept. createNodes then filters its children again.
         */
        private boolean acceptColumn(@NotNull ComponentContext componentContext, @NotNull VCElement colElement) {
            TableViewComponentModel model = viewComponent.getOriginalModel();
            FilterModel filterModel = (FilterModel) filterForm.getModel();
            Locale locale = componentContext.getLocale();
            String txt = getColumnLabel(componentContext, colElement);
            boolean accepted = filterModel.accept(txt, locale);
            if (!accepted) {
                List<VCElement> kids = model.getChildColumnElements(colElement);
                for (VCElement kid : kids) {
                    if (acceptColumn(componentContext, kid)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public String getEmptyMessage(@NotNull ComponentContext componentContext) {
            // Only the left tree shows the "noMatchingColumns" text when empty; the right tree
            // returns null.
            if (!onlyVisibleColumns) {
                return I18N.getString(componentContext.getLocale(), "noMatchingColumns");
            }
            return null;
        }

        /**
         * An unknown id is ignored. Otherwise the node is detached from its parent and its own id
         * is removed, and clear removes every descendant id from the map.
         */
        private void removeNode(@NotNull String nodeId) {
            CustomizerNode node = getNode(nodeId);
            if (node != null) {
                SimpleTreeTableNode parentNode = (SimpleTreeTableNode) getParentNode(node);
                assert parentNode != null;
                parentNode.removeChild(nodeId);
                nodes.remove(nodeId);
                node.clear();
            }
        }

        /**
         * Pushes the element and then each parent group, so polling yields the outermost group
         * first. Example: column c in group g inside group h gives h, g, c. Descending from root,
         * existing nodes are reused and missing ones created. For a group, its children are then
         * added by the left-tree rules, so a set filter limits which children are added.
         */
        private void addNode(@NotNull ComponentContext componentContext, @NotNull String nodeId) {
            TableViewComponentModel model = viewComponent.getOriginalModel();
            VCElement element = model.getColumnElement(nodeId);
            LinkedList<VCElement> stack = new LinkedList<VCElement>();
            stack.push(element);
            VCElement parentGroup = element.getParentGroup();
            while (parentGroup != null) {
                stack.push(parentGroup);
                parentGroup = parentGroup.getParentGroup();
            }
            SimpleTreeTableNode parentNode = getRoot();
            while (!stack.isEmpty()) {
                VCElement el = stack.poll();
                String id = el.getId();
                CustomizerNode node = getNode(id);
                if (node == null) {
                    node = new CustomizerNode(id, "");
                    parentNode.addChild(node);
                }
                parentNode = node;
            }
            if (element instanceof VCGroupElement) {
                List<VCElement> kids = model.getChildColumnElements(element);
                createNodes(componentContext, kids, parentNode, false);
            }
        }

        @Override
        @NotNull
        public SimpleTreeTableNode getRoot() {
            return root;
        }

        @Override
        @Nullable
        public CustomizerNode getNode(@NotNull String uniqueId) {
            return nodes.get(uniqueId);
        }

        @Override
        @NotNull
        public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext) {
            // The right tree keeps the default styles. The left tree returns STYLE_DIM_SET for any
            // node whose id also exists in the right model.
            if (onlyVisibleColumns) {
                return super.getStyles(node, componentContext);
            }
            TreeTableModel model = customizerVisibleColumns.getTableState().getOriginalTreeTableModel();
            String nodeId = getUniqueId(node);
            Object nodeFromAnotherModel = model.getNode(nodeId);
            if (nodeFromAnotherModel == null) {
                return super.getStyles(node, componentContext);
            }
            return STYLE_DIM_SET;
        }

        @Override
        @Nullable
        public String getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            // The column index is ignored; every cell shows the label of the column element with
            // the node's id.
            String id = ((CustomizerNode) node).getUniqueId();
            TableViewComponentModel model = viewComponent.getOriginalModel();
            VCElement columnElement = model.getColumnElement(id);
            return getColumnLabel(componentContext, columnElement);
        }

        @Override
        public Object getTooltip(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
            return null;
        }

        @Override
        public boolean isSelectable(@NotNull Object node, @NotNull ComponentContext componentContext) {
            // The hidden root and any node whose styles contain "dim" cannot be checked.
            return node != root && !getStyles(node, componentContext).contains("dim");
        }

        @Override
        public int getLevel(@NotNull Object node) {
            return ((SimpleTreeTableNode) node).getLevel();
        }

        /**
         * The node must exist in this model; the assert catches unknown ids only when assertions
         * are enabled.
         */
        private boolean canMoveUp(@NotNull String nodeId) {
            CustomizerNode node = getNode(nodeId);
            assert node != null;
            return node.isRaisable();
        }

        private boolean canMoveDown(@NotNull String nodeId) {
            CustomizerNode node = getNode(nodeId);
            assert node != null;
            return node.isLowerable();
        }

        /**
         * Moves the node one place earlier among its siblings; callers check canMoveUp first.
         */
        private void raiseNode(@NotNull String nodeId) {
            CustomizerNode node = getNode(nodeId);
            assert node != null;
            node.raise();
        }

        /**
         * Moves the node one place later among its siblings; callers check canMoveDown first.
         */
        private void lowerNode(@NotNull String nodeId) {
            CustomizerNode node = getNode(nodeId);
            assert node != null;
            node.lower();
        }

        /**
         * Applies only to top-level rows: it is true when a group row directly follows a plain
         * column row, which marks where groups begin after plain columns.
         */
        private boolean addTopBorder(@NotNull SimpleTreeTableNode currentNode, @NotNull SimpleTreeTableNode prevNode) {
            if (currentNode.getParent() != getRoot()) {
                return false;
            }
            TableViewComponentModel model = viewComponent.getOriginalModel();
            VCElement columnElement1 = model.getColumnElement(currentNode.getUniqueId());
            VCElement columnElement2 = model.getColumnElement(prevNode.getUniqueId());
            return (columnElement1 instanceof VCGroupElement) && (columnElement2 instanceof VCColumnElement);
        }

        @Nullable
        private DataPoint getColumnDescription(@NotNull String nodeId, @NotNull ComponentContext componentContext) {
            TableViewComponentModel model = viewComponent.getOriginalModel();
            VCElement columnElement = model.getColumnElement(nodeId);
            // Groups and ids unknown to the model have no description, so null is returned.
            if (columnElement instanceof VCColumnElement) {
                return model.getColumnDescription((VCColumnElement) columnElement, componentContext);
            }
            return null;
        }

        /**
         * Tree node whose child changes also update the enclosing model's id map, so getNode finds
         * every node that is in the tree.
         */
        private class CustomizerNode extends SimpleTreeTableNode {

            private CustomizerNode(@NotNull String uniqueId, @NotNull String text) {
                super(uniqueId, text, false);
            }

            @Override
            public void clear() {
                // Each child's id is removed, and the child is cleared recursively before this
                // node's own children are emptied, so a removed subtree leaves no ids in the map.
                List<? extends SimpleTreeNode> kids = getChildren();
                for (SimpleTreeNode node : kids) {
                    nodes.remove(node.getUniqueId());
                    node.clear();
                }
                childrenMap.clear();
            }

            @Override
            protected void setChildren(List<SimpleTreeNode> list) {
                // Routed through addChild so that every new child is also registered in the map.
                childrenMap.clear();
                // there are no checks to maintain proper order of children
                for (SimpleTreeNode node : list) {
                    addChild(node);
                }
            }

            @Override
            public void addChild(SimpleTreeNode child) {
                super.addChild(child);
                // Every child must be a CustomizerNode, or the cast throws.
                nodes.put(child.getUniqueId(), (CustomizerNode) child);
            }

            /**
             * true <-> parent's children are indexed(0...N-1) and this node's index is not 0
             */
            private boolean isRaisable() {
                // A node with no parent, such as root, can move neither way.
                SimpleTreeTableNode parentNode = getParent();
                if (parentNode != null) {
                    List<?> list = parentNode.getChildren();
                    return list.indexOf(this) != 0;
                }
                return false;
            }

            /**
             * true <=> parent's children are indexed(0...N-1) and this node's index is not N-1
             */
            private boolean isLowerable() {
                SimpleTreeTableNode parentNode = getParent();
                if (parentNode != null) {
                    List<?> list = parentNode.getChildren();
                    // With a single child, index 0 equals size minus 1, so that child can move
                    // neither up nor down.
                    return list.indexOf(this) != (list.size() - 1);
                }
                return false;
            }
        }
    }

    /**
     * Tree table setup shared by both customizer trees: a checkbox on every row, multi-selection,
     * no highlighting or grid, and a hidden root.
     */
    private class CustomizerTreeTable extends TreeTable {

        private CustomizerTreeTable(String parentPath, String id, @NotNull TreeTableModel model) {
            super(parentPath, id, model);
            setHighlightSelected(false);
            setHighlightOnHover(false);
            TreeTableState state = getTableState();
            setTreeColumnCellRenderer(new CustomizerNodeRenderer(this));
            state.setMultiSelection(true);
            state.setCheckboxVisible(true);
            // Refresh on render is off because renderBody refreshes both models itself, in an
            // order that getStyles depends on.
            state.setRefreshOnRender(false);
            state.setShowGrid(false);
            // Reselection is allowed so an already checked row can be picked again.
            state.setAllowReselection(true);
            state.getTreeState().setRenderRoot(false);
            // The layout id is wrapped in single quotes so the option carries a string value.
            setOption("parentTableId", '\'' + table.getLayoutId() + '\'');
        }

        @Override
        protected void renderRowAttributes(@NotNull RenderContext renderContext, int row) throws IOException {
            // The appended text opens with a closing quote and leaves its last value unclosed. It
            // depends on the row markup having an attribute value open before this call and
            // closing it afterwards.
            super.renderRowAttributes(renderContext, row);
            Object node = getCurrentNode(renderContext, row);
            TreeTableCustomizerModel tableModel = (TreeTableCustomizerModel) getTableState().getOriginalTreeTableModel();
            Writer out = renderContext.getOut();
            out.append("\" wcf:canMoveUp=\"");
            // The flags let the client enable the arrow buttons for the selected row without
            // another request.
            boolean up = tableModel.canMoveUp(tableModel.getUniqueId(node));
            out.append(String.valueOf(up));
            out.append("\" wcf:canMoveDown=\"");
            boolean down = tableModel.canMoveDown(tableModel.getUniqueId(node));
            out.append(String.valueOf(down));
        }

        @Override
        protected void addTableRowClassesAndStyles(@NotNull Set<String> classes, @NotNull StringBuilder styles, int row, @NotNull ComponentContext componentContext) {
            super.addTableRowClassesAndStyles(classes, styles, row, componentContext);
            TreeTableState treeTableState = getTableState();
            // The row is mapped to its sorted position, the previous sorted position is converted
            // back to a model row, and the two nodes are compared. The first sorted row gets no
            // separator.
            int sortedRow = treeTableState.getSortedRow(row);
            int prevSortedRowIndex = sortedRow - 1;
            int prevUnsortedRowIndex = treeTableState.getUnsortedRow(prevSortedRowIndex);
            if (prevSortedRowIndex >= 0) {
                SimpleTreeTableNode preNode = (SimpleTreeTableNode) treeTableState.getTreeState().getNodeFromRow(prevUnsortedRowIndex, componentContext);
                assert preNode != null;
                TreeTableCustomizerModel treeModel = (TreeTableCustomizerModel) treeTableState.getOriginalTreeTableModel();
                SimpleTreeTableNode currentNode = (SimpleTreeTableNode) getCurrentNode(componentContext, row);
                // Adds the "separator" class where addTopBorder reports that the first top-level
                // group follows a plain column.
                if (treeModel.addTopBorder(currentNode, preNode)) {
                    classes.add("separator");
                }
            }
        }

        /**
         * Renderer that disables a row when the model says its node is not selectable, and shows a
         * checkbox on every node.
         */
        private class CustomizerNodeRenderer extends TreeColumnCellRenderer {

            private CustomizerNodeRenderer(TreeTable treeTable) {
                super(treeTable);
            }

            @Override
            protected boolean isDisabled(@NotNull TreeTable treeTable, int row, @NotNull RenderContext renderContext) {
                TreeForTreeTableState treeState = treeTable.getTree().getTreeState();
                Object node = treeState.getNodeFromRow(row, renderContext);
                assert node != null;
                return !treeState.getModel().isSelectable(node, renderContext);
            }

            @Override
            protected boolean isShowCheckBox(@NotNull TreeTable treeTable, @NotNull Object node, @NotNull RenderContext renderContext) {
                return true;
            }
        }
    }

    /**
     * Plain text filter: no regex, no advanced mode, empty width and search context, and a client
     * class specific to this dialog.
     */
    private static class FilterModel extends BaseFilterModel {

        private FilterModel() {
            super(new BaseTextFilter());
        }

        @Override
        @NotNull
        public String getSearchFieldWidth() {
            return "";
        }

        @Override
        @NotNull
        public String getSearchContext(@NotNull ComponentContext actionContext) {
            return "";
        }

        @Override
        public boolean isRegexUsed() {
            return false;
        }

        @Override
        @NotNull
        public com.raldaro.wcf.portal.components.filter2.FilterModel.FilterStyle getFilterStyle() {
            return com.raldaro.wcf.portal.components.filter2.FilterModel.FilterStyle.text;
        }

        @Override
        public boolean isAdvancedMode() {
            return false;
        }

        @Override
        public boolean isRegexAllowed() {
            return false;
        }

        @Override
        @NotNull
        public String getFilterJSClassName() {
            return "TableViewComponent.ColumnDetailsCustomizer.SimpleColumnFilter";
        }

        @Override
        public void addJSOptions(@NotNull List<Pair<String, String>> options) {
        }

        /**
         * Advanced mode is off, so no advanced model is supplied.
         */
        @Override
        public AdvancedFilterModel getAdvancedFilterModel() {
            return null;
        }

        /**
         * Delegates to the base model's text filter; acceptColumn calls it with each column label.
         */
        private boolean accept(@NotNull String value, @NotNull Locale locale) {
            return textFilter.accept(value, locale);
        }
    }
}
