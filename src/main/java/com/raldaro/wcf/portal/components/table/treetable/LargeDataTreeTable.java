/*
 * Extends the tree table so that, while the custom scroll bar is on, filtering and sorting run as
 * asynchronous processes and fragment responses report row counts through JSON headers. The
 * overrides that check the scroll bar flag defer to TreeTable when it is off. Rendering and view
 * switching hold the tableState lock, and clearing the filter while keeping the selection holds
 * the lock object. Filter actions follow a fixed order: prepare the model, reset the selection,
 * refresh, scroll to row 0, start the search process, then name the fragment part to re-render.
 * Drop-down search progress is reported by renderJsonOnSearchDone, which compares row counts
 * between steps.
 */
package com.raldaro.wcf.portal.components.table.treetable;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.async.AsyncProcess;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.filter2.FilterForm;
import com.raldaro.wcf.portal.components.table.FilterableTableModel;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.TableExtendedModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.components.table.largedata.ScrollBarState;
import com.raldaro.wcf.portal.components.table.largedata.SortProcess;
import com.raldaro.wcf.portal.components.tree.TreeSelectionModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the TreeTable class aiming to improve a speed of rendering when a model contains large amount of rows.
 * It is based on Large Data support for the Table class and uses the custom scroll bar by default.
 * <p>
 * When the custom scroll bar is disabled, the behavior falls back to the one of {@link TreeTable}.
 */
public class LargeDataTreeTable extends TreeTable {
    /**
     * Both constructors switch the custom scroll bar on, so the asynchronous branches below apply
     * unless it is turned off later.
     */
    public LargeDataTreeTable(String parentPath, String id, TreeTableModel model) {
        super(parentPath, id, model);
        getTableState().getScrollBarState().setUseCustomScrollBar((true));
    }

    public LargeDataTreeTable(String parentPath, String id, TreeTableState tableState) {
        super(parentPath, id, tableState);
        getTableState().getScrollBarState().setUseCustomScrollBar((true));
    }

    /**
     * Left empty, so no selection script items are written for this table.
     */
    @Override
    protected void renderSelectionScriptItems(@NotNull RenderContext renderContext) throws IOException {}

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // Holding the lock across both steps keeps the table state from changing between the main
        // render and the follow-up script.
        synchronized (tableState) {
            super.render(renderContext);
            postFirstTimeLayout(renderContext);
        }
    }

    /**
     * Adds the delayed-filtering script only when the filter model works on nodes and the custom
     * scroll bar is in use.
     */
    private void postFirstTimeLayout(@NotNull RenderContext renderContext) throws IOException {
        if (getTableState().getFilterModel() instanceof NodeFilterModel) {
            if (getScrollBarState().isUseCustomScrollBar()) {
                StringBuilder builder = new StringBuilder(64);
                FilterForm form = getFilterForm();
                assert form != null;
                // For layout id "L1" and form path "p/f" this builds
                // LargeDataTreeTable.startDelayFiltering('L1','p/f');.
                builder.append("LargeDataTreeTable.startDelayFiltering('").append(getTableSupport().getLayoutId()).append("','").append(form.getPath()).append("');");
                // The same script goes to the smart update cache and to this render's script
                // output.
                getSmartUpdateCache(renderContext).append(builder.toString());
                renderContext.getScriptOut().append(builder.toString());
            }
        }
    }

    /**
     * Left empty, so no selection script is rendered.
     */
    @Override
    protected void renderScriptSelection(@NotNull RenderContext renderContext) throws IOException {}

    /**
     * if using default scroll bar - performs the same functionality as TreeTable, otherwise only reports the row count
     */
    @Override
    @RenderPart("renderAllRowsFromToggle")
    public void renderAllRowsFromToggle(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        ScrollBarState scrollBarState = getScrollBarState();

        if (!scrollBarState.isUseCustomScrollBar()) {
            super.renderAllRowsFromToggle(fragmentContext);
        } else {
            // Only the row count is reported; no rows are rendered in this branch.
            int rowCount = tableState.getModel().getRowCount(fragmentContext);

            // everything should be visible now
            if (scrollBarState.getVisibleRows() >= rowCount) {
                // For example, with 30 visible rows and 25 rows in total, the view jumps back to
                // row 0.
                scrollBarState.setFirstVisibleRow(0);
            }

            // For 42 rows the header value is {"rowCount":42}.
            fragmentContext.addHeader("X-JSON", "{\"rowCount\":" + rowCount + "}");
        }
    }

    /**
     * Clears filter and refreshes results. This method assumes that filtering is done 'in process'.
     */
    @Override
    public String postHandleClearFilter(@NotNull ActionContext actionContext) throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        if (!getScrollBarState().isUseCustomScrollBar()) {
            return super.postHandleClearFilter(actionContext);
        } else {
            // Apart from the timestamp, this branch is identical to the one in
            // postHandleApplyFilter.
            TreeTableState ttState = getTableState();
            FilterableTableModel treeExtendedModel = ttState.getFilterableTableModel();

            // reset filter on the model, initialize 'in process'
            treeExtendedModel.prepareFilterInProcess(actionContext);

            // The selection is reset and the state refreshed before the search starts, so the old
            // selection and rows do not survive the filter change.
            tableState.resetSelection(actionContext);
            tableState.postRefresh(actionContext);
            getScrollBarState().setFirstVisibleRow(0);

            // The search runs as an asynchronous process over the model that was prepared above.
            startProcess(createSearchProcess(actionContext, treeExtendedModel), actionContext);
            // The fragment part tells the client what to re-render, and the component path is
            // returned to the caller.
            actionContext.setPart("ReRenderAfterFilter");
            return path;
        }
    }

    @Override
    @NotNull
    protected AsyncProcess createSortProcess(@NotNull ComponentContext componentContext, RowComparator comparator, TableExtendedModel newExtendedModel) {
        // In TABLE view a row sort uses the given comparator and model; in any other view a tree
        // sort runs, and those two arguments are not used.
        return getTableState().getTreeState().getViewMode() == ViewMode.TABLE ? new SortProcess(componentContext, this, comparator, newExtendedModel) : new TreeSortProcess(componentContext, this);
    }

    /**
     * Applies filter to the table. This method assumes that filtering is done 'in process'.
     */
    @Override
    public String postHandleApplyFilter(@NotNull ActionContext actionContext) throws IOException {
        if (!getScrollBarState().isUseCustomScrollBar()) {
            return super.postHandleApplyFilter(actionContext);
        } else {
            TreeTableState ttState = getTableState();
            FilterableTableModel treeExtendedModel = ttState.getFilterableTableModel();

            // reset filter on the model, initialize 'in process'
            treeExtendedModel.prepareFilterInProcess(actionContext);

            tableState.resetSelection(actionContext);
            tableState.postRefresh(actionContext);
            getScrollBarState().setFirstVisibleRow(0);

            startProcess(createSearchProcess(actionContext, treeExtendedModel), actionContext);
            actionContext.setPart("ReRenderAfterFilter");
            return path;
        }
    }

    /**
     * If {@link ScrollBarState#isUseCustomScrollBar()} is false, the behavior is the same as
     * in {@link TreeTable}, otherwise an asynchronous sort process is started.
     */
    @Override
    protected String processSortInternal(@NotNull ActionContext actionContext) {
        if (!getScrollBarState().isUseCustomScrollBar()) {
            return super.processSortInternal(actionContext);
        } else {

            // In TABLE view a sort is started only when the model is not already sorted.
            if (getTableState().getTreeState().getViewMode() == ViewMode.TABLE) {
                LargeDataTableState state = getTableState();
                TableExtendedModel extendedModel = (TableExtendedModel) state.getModel();
                if (!extendedModel.isSorted()) {
                    RowComparator comparator = state.createComparator(actionContext, state.getSortColumn(), state.getCurrentSortOrder());
                    startProcess(createSortProcess(actionContext, comparator, extendedModel), actionContext);
                }
            } else {
                // The tree sort process does not use a comparator or a model, so nulls are passed.
                startProcess(createSortProcess(actionContext, null, null), actionContext);
            }
            // Null is returned in both view modes once the process has started.
            return null;
        }
    }

    /**
     * clears filter without removing node selection
     */
    @Override
    @ProcessAction("clearFilterKeepSelection")
    @Nullable
    public String processClearFilterKeepSelection(@NotNull ActionContext actionContext) throws IOException {
        synchronized (getLockObject()) {
            TreeSelectionModel selectedModel = getTableState().getTreeState().getTreeSelectedModel();
            // The selected id is read before the filter is cleared, because the reset below
            // removes the selection.
            String nodeId = selectedModel.getSelectedNodeId(actionContext);

            TreeTableExtendedModel treeTableModel = getTableState().getTreeTableModel();
            if (treeTableModel instanceof FilterableTreeTableModel) {
                FilterableTreeTableModel filterableModel = (FilterableTreeTableModel) treeTableModel;
                if (nodeId != null) {
                    // The id from the filtered model is mapped to the original node's id so that
                    // it can be selected again after filtering is cleared.
                    nodeId = filterableModel.getOriginalNodeId(nodeId);
                }
                assert fForm != null;
                fForm.clear();
                // Filtering is forced so that the cleared form takes effect at once.
                tableState.forceFilter(actionContext);
            }
            tableState.resetSelection(actionContext);
            tableState.postRefresh(actionContext);
            if (nodeId != null) {
                // The selection is restored only after reset and refresh, otherwise resetSelection
                // would clear it again.
                selectedModel.setSelectedNodeId(nodeId);
            }
        }
        return null;
    }

    @Override
    protected void renderJsonOnSearchDone(@NotNull FragmentContext fragmentContext, boolean allDone, boolean hasNewData) {
        // Drop-down mode is on whenever a "dropDown" parameter is present, whatever its value.
        boolean dropDownMode = fragmentContext.getParameter("dropDown") != null;
        StringBuilder tmpItems = null;
        StringBuilder tmpIds = null;
        if (dropDownMode && (allDone || hasNewData)) {
            TreeTableExtendedModel treeTableModel = getTableState().getTreeTableModel();

            tmpItems = new StringBuilder(64);
            tmpIds = new StringBuilder(64);
            TableModel tableModel = tableState.getModel();
            int rowCount = tableModel.getRowCount(fragmentContext);
            tmpItems.append("[");
            tmpIds.append("[");
            boolean needComma = false;
            // At most five matches are asked for, and each one is read as a node id.
            List<?> matchesIndexes = ((FilterableTreeTableModel) treeTableModel).getDropDownMatches(fragmentContext, 5);
            for (Object obj : matchesIndexes) {
                String nodeId = (String) obj;
                Object node = treeTableModel.getNode(nodeId);
                assert node != null;
                // Each label is paired with the node id at the same position, so the two arrays
                // stay aligned.
                final String text = getDropDownLabel(fragmentContext, node);
                if (needComma) {
                    tmpItems.append(",");
                    tmpIds.append(",");
                }

                tmpItems.append("\"");
                tmpItems.append(StringEscapeUtils.escapeJava(text));
                tmpItems.append("\"");

                tmpIds.append("\"");
                tmpIds.append(StringEscapeUtils.escapeJava(nodeId));
                tmpIds.append("\"");
                needComma = true;
            }
            // The extra entry is a localized "more" label with an empty id. For example, with 12
            // rows and 5 matches, both arrays end up holding 6 entries.
            if (!matchesIndexes.isEmpty() && rowCount > matchesIndexes.size()) {
                tmpItems.append(", \"").append(StringEscapeUtils.escapeJava(Constants.I18N.getString(fragmentContext.getLocale(), "more"))).append("\"");
                tmpIds.append(", \"\"");
            }
            tmpItems.append("]");
            tmpIds.append("]");

            // Check all done flag and the number of rows from the previous filtering step
            if (allDone) {
                // A finished search clears the stored count, so the next search starts fresh.
                tempRowsDuringDropDownFiltering = 0;
            } else {
                if (rowCount == tempRowsDuringDropDownFiltering) {
                    // If the row count has not changed since the last step, the step is reported
                    // as having no new data. Because of that, the check below leaves out items and
                    // ids.
                    hasNewData = false;
                } else {
                    tempRowsDuringDropDownFiltering = rowCount;
                }
            }
        }

        StringBuilder sb = new StringBuilder(64);
        // A finished search with one match gives {"allDone":true, "hasNewData":true,
        // "items":["A"], "ids":["n1"]}.
        sb.append("{\"allDone\":").append(allDone).append(", \"hasNewData\":").append(hasNewData);
        if (dropDownMode && (allDone || hasNewData)) {
            sb.append(", \"items\":").append(tmpItems.toString());
            sb.append(", \"ids\":").append(tmpIds);
        }
        sb.append("}");
        fragmentContext.addHeader("X-JSON", sb.toString());
    }

    @NotNull
    private String getDropDownLabel(@NotNull ComponentContext componentContext, @NotNull Object node) {
        TreeTableExtendedModel treeModel = getTableState().getTreeTableModel();

        // Show the tree path for a node
        if (getTableState().isShowFilteredPath()) {
            Object parentNode = treeModel.getParentNode(node);
            if (node instanceof FilteredWrapperNode && parentNode instanceof FilteredRootNode) {
                Object origNode = ((FilteredWrapperNode) node).getOriginalNode();
                List<?> nodePath = treeModel.getNodePath(origNode);
                assert nodePath != null;
                StringBuilder sb = new StringBuilder(64);
                // The loop starts at index 1, so the first element of the path is left out. Each
                // step is preceded by a slash: for the path [r, A, B] the result is "/" + text of
                // A + "/" + label of B.
                for (int i = 1; i < nodePath.size(); i++) {
                    Object aNode = nodePath.get(i);
                    sb.append("/");
                    if (i == nodePath.size() - 1) {
                        sb.append(treeModel.getDropDownLabel(componentContext, aNode));
                    } else {
                        // Intermediate steps use column 0, shown as rendered text for a DataPoint
                        // and as "n/a" for null.
                        Object obj = treeModel.getValueAt(componentContext, aNode, 0);
                        String text;
                        if (obj instanceof DataPoint) {
                            DataPoint tmpDataPoint = (DataPoint) obj;
                            text = tmpDataPoint.getRenderedText(componentContext);
                        } else {
                            text = obj != null ? obj.toString() : "n/a";
                        }
                        sb.append(text);
                    }
                }
                return sb.toString();
            }
        }

        // Any other node, or the case where path display is off, gets the model's own label.
        return treeModel.getDropDownLabel(componentContext, node);
    }

    @Override
    @RenderPart("SWITCH_VIEW_MODE_FRAGMENT")
    public void renderSwitchMode(@NotNull FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (tableState) {
            fragmentContext.setContentType("text/xml; charset=UTF-8");
            Writer out = fragmentContext.getOut();
            out.append("<ajax-fragment>");
            // The parent's fragment is wrapped in one ajax-fragment element, followed by the row
            // range.
            super.renderSwitchMode(fragmentContext);
            ScrollBarState scrollBarState = getScrollBarState();
            out.append("<rows-range-fragment");
            String firstVisibleRow = Integer.toString(scrollBarState.getFirstVisibleRow(fragmentContext, OutputType.ajax));
            out.append(" firstVisibleRow=\"").append(firstVisibleRow);
            String totalRowCount = Integer.toString(tableState.getModel().getRowCount(fragmentContext));
            out.append("\" totalRowCount=\"").append(totalRowCount);
            String visibleRows = Integer.toString(scrollBarState.getVisibleRows());
            out.append("\" visibleRows=\"").append(visibleRows);
            // The result reads, for example, <rows-range-fragment firstVisibleRow="0"
            // totalRowCount="120" visibleRows="30"/>.
            out.append("\"/>");
            out.append("</ajax-fragment>");
        }
    }

    @Override
    @NotNull
    protected String getJCObjectName() {
        // This is the same name as the script object called in postFirstTimeLayout.
        return "LargeDataTreeTable";
    }
}
