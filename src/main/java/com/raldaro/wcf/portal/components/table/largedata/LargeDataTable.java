/*
 * Renders a table that can show large data sets through a custom scroll bar and runs its sorting
 * and filtering as background processes. While the custom scroll bar is on, the full table render
 * writes only one hidden placeholder row. The visible window of rows is later fetched through the
 * "rows" fragment, which reads the first visible row and visible row count that the client sends.
 * Sort and filter actions stop any earlier process and start a new one. The client then polls
 * "SORT_DONE" or "SEARCH_DONE", and those check the running process under a lock kept just for it.
 * Rendering and actions otherwise synchronize on the table's own lock object.
 */
package com.raldaro.wcf.portal.components.table.largedata;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.async.AsyncProcess;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.ConfigColumnDataComponent;
import com.raldaro.wcf.portal.components.table.FilterableTableModel;
import com.raldaro.wcf.portal.components.table.RowComparator;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableExtendedModel;
import com.raldaro.wcf.portal.components.table.TableModel;
import com.raldaro.wcf.portal.components.table.TableSelectionModel;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;
import com.raldaro.wcf.services.task.QueueType;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LargeDataTable extends Table {
    /**
     * Shared by every instance; startProcess uses it to queue background sort and search processes
     * per sub-session.
     */
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);

    /**
     * Largest number of matches requested from the model for one drop-down answer; a "more" entry
     * is added beyond it.
     */
    protected static final int DROP_DOWN_VISIBLE_LIMIT = 5;

    private static final String START_ROW_INDEX_PARAM = "START_ROW_INDEX_PARAM";
    private static final String VISIBLE_ROWS_PARAM = "VISIBLE_ROWS_PARAM";
    /**
     * Render attribute set only while renderTable runs with the custom scroll bar; renderRows and
     * addCellContentStyles read it to render a single hidden row.
     */
    protected static final String CUSTOM_SCROLLBAR_SINGLE_ROW = "CUSTOM_SCROLLBAR_SINGLE_ROW";

    protected TableSupport tableSupport;
    private boolean reserveSpaceForHorizontalScrollbar = true;
    /**
     * Kept as text because it is appended as-is into the client options script; setScrollLeft only
     * ever stores a numeric string or "0".
     */
    private String containerDivScrollLeft = "0";
    /**
     * Process currently sorting or searching, or null; read and written only while holding
     * runningProcessLock.
     */
    private AsyncProcess runningProcess;
    /**
     * Row count seen on the previous unfinished drop-down search poll; renderJsonOnSearchDone uses
     * it to tell whether new rows arrived since then.
     */
    protected int tempRowsDuringDropDownFiltering;
    /**
     * Separate from getLockObject, so starting, stopping and checking the process needs only this
     * small lock.
     */
    private final Object runningProcessLock = new Object();

    public LargeDataTable(final String parentPath, @NotNull final String id) {
        // A new state is created here, so the other constructor turns on the custom scroll bar for
        // it.
        this(parentPath, id, new LargeDataTableState());
    }

    public LargeDataTable(final String parentPath, @NotNull final String id, @NotNull final LargeDataTableState tableState) {
        super(parentPath, id, tableState);
        // Every instance starts in custom scroll bar mode, whatever state is passed in; callers
        // must turn it off on the state afterwards if they want the plain table.
        tableState.getScrollBarState().setUseCustomScrollBar(true);
    }


    @Override
    protected void renderTable(@NotNull final RenderContext renderContext) throws IOException {
        // The attribute lives only for the full render: it is removed right after
        // super.renderTable, so row fragments rendered later carry no hidden style.
        if (getScrollBarState().isUseCustomScrollBar()) {
            renderContext.setAttribute(CUSTOM_SCROLLBAR_SINGLE_ROW, true);
        }
        super.renderTable(renderContext);
        renderContext.removeAttribute(CUSTOM_SCROLLBAR_SINGLE_ROW);
    }

    @Override
    protected void addCellContentStyles(@NotNull final RenderContext renderContext, @NotNull final StringBuilder styles, @NotNull final Set<String> classes, final int row, @NotNull final String colId) {
        super.addCellContentStyles(renderContext, styles, classes, row, colId);

        // Row -1 gets none of these styles; only real row indexes are sized, hidden or given
        // wrapping rules.
        if (row != -1) {
            final ScrollBarState scrollBarState = getScrollBarState();

            if (renderContext.getAttribute(CUSTOM_SCROLLBAR_SINGLE_ROW) != null) {
                styles.append(" visibility: hidden; ");
            }

            if (scrollBarState.isUseCustomScrollBar()) {
                String width = null;

                // In stack mode a column may give its own height; a null there falls back to the
                // shared large-data row height.
                if (tableState.isInStackMode()) {
                    final ConfigColumnDataComponent column = (ConfigColumnDataComponent) tableState.getColumnComponent(colId);
                    width = column.getAdditionalStackingHeight();
                }
                if (width == null) {
                    width = scrollBarState.getLargeDataRowHeight(renderContext);
                }

                styles.append("height: ").append(width).append(";");
                // Internet Explorer cells also get relative positioning alongside the fixed
                // height.
                if (renderContext.getUserAgent().getType() == UserAgent.Type.ie) {
                    styles.append("position: relative;");
                }
            }

            final int columnIndex = tableState.getColumnIndex(colId);
            if (columnIndex != -1) {
                // A null answer from the state is treated as false, so such cells get
                // "white-space: normal".
                Boolean nowrap = tableState.isCellNowrap(columnIndex, renderContext);
                if (nowrap == null) {
                    nowrap = false;
                }
                if (nowrap) {
                    styles.append("white-space: nowrap;");
                } else {
                    styles.append("white-space: normal;");
                }
            }
        }
    }

    @Override
    public LargeDataTableState getTableState() {
        return (LargeDataTableState) super.getTableState();
    }

    @Override
    @RenderPart("ReRenderAfterFilter")
    public void reRenderAfterFilter(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        // Drop-down requests only get the search status JSON, not a table re-render.
        if (fragmentContext.getParameter("dropDown") != null) {
            renderSearchDone(fragmentContext);
        } else {
            synchronized (getLockObject()) {
                // With the custom scroll bar nothing is written here; rows reach the client
                // through the "rows" fragment instead.
                if (!getScrollBarState().isUseCustomScrollBar()) {
                    super.reRenderAfterFilter(fragmentContext);
                }
            }
        }
    }

    @ProcessAction("SET_SCROLL_LEFT")
    public String setScrollLeft(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final String scrollLeft = actionContext.getParameter("scrollLeft");
            // only numeric values are written into the client script
            containerDivScrollLeft = scrollLeft != null && scrollLeft.matches("-?\\d+(\\.\\d+)?") ? scrollLeft : "0";
        }

        return null;
    }

    @ProcessAction("SET_START_ROW_INDEX_ACTION")
    public String setStartRowIndex(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final String startRowIndexString = actionContext.getParameter(START_ROW_INDEX_PARAM);
            // The client reports its scroll position as a row index; the next "rows" fragment
            // starts rendering from it.
            getTableSupport().getScrollBarState().setFirstVisibleRow(Integer.valueOf(startRowIndexString));
        }

        return null;
    }

    @Override
    @ProcessAction("refresh")
    public String processRefresh(@NotNull final ActionContext actionContext) {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            // In custom scroll bar mode super still refreshes the state, but its result is dropped
            // so the action returns null.
            if (getScrollBarState().isUseCustomScrollBar()) {
                super.processRefresh(actionContext);
                return null;
            } else {
                return super.processRefresh(actionContext);
            }
        }
    }

    @Override
    public String processSetSingleRange(@NotNull final ActionContext actionContext) {
        // Each selection action stops any running sort or search before super changes the
        // selection.
        stopProcess();
        return super.processSetSingleRange(actionContext);
    }

    @Override
    public String processSelectItem(@NotNull final ActionContext actionContext) {
        stopProcess();
        return super.processSelectItem(actionContext);
    }

    @Override
    public String processAddRange(@NotNull final ActionContext actionContext) {
        stopProcess();
        return super.processAddRange(actionContext);
    }

    @Override
    public String processSelectAll(@NotNull final ActionContext actionContext) {
        stopProcess();
        return super.processSelectAll(actionContext);
    }

    @Override
    public String processUnselectAll(final ActionContext actionContext) {
        stopProcess();
        return super.processUnselectAll(actionContext);
    }

    @Override
    @RenderPart("rows")
    public void renderGetRows(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            // Without the custom scroll bar, super renders the rows instead of this XML envelope.
            if (getScrollBarState().isUseCustomScrollBar()) {
                final ScrollBarState sbState = getTableSupport().getScrollBarState();

                final String visibleRowsString = fragmentContext.getParameter(VISIBLE_ROWS_PARAM);
                // Visible row count is updated only when the client sends it; otherwise the
                // previous count from the scroll bar state is used.
                if (visibleRowsString != null) {
                    sbState.setVisibleRows(Integer.valueOf(visibleRowsString));

                    final boolean initRender = Boolean.parseBoolean(fragmentContext.getParameter("INIT_RENDER_PARAM"));
                    // Only on the first fetch after a render does the table support run its
                    // post-get-rows step.
                    if (initRender) {
                        getTableSupport().postGetRowsAction(fragmentContext);
                    }
                }

                final Writer out = fragmentContext.getOut();
                final ScrollBarState scrollBarState = getScrollBarState();
                fragmentContext.setContentType("text/xml; charset=UTF-8");

                // Envelope shape: an ajax-fragment element whose attributes hold the first visible
                // row, the echoed request-count and the total row count, wrapping rows HTML and
                // optional script in CDATA sections.
                out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                        .append("<ajax-fragment first-visible-row=\"").
                        append(Integer.toString(scrollBarState.getFirstVisibleRow(fragmentContext, OutputType.ajax))).
                        append("\" request-count=\"").append(StringEscapeUtils.escapeXml(fragmentContext.getParameter("request-count")));

                final String rowCount = Integer.toString(tableState.getModel().getRowCount(fragmentContext));

                out.append("\" total-row-count=\"").append(rowCount).
                        append("\">\n")
                        .append("<html-rows><![CDATA[");

                // Writes the HTML rows into the same writer, between the CDATA markers opened
                // above.
                getTableSupport().renderRowsFragmentSmart(fragmentContext);
                out.append("]]></html-rows>\n");

                // Script produced while rendering the rows is collected here; a script-rows
                // element is added only when it is not empty.
                final String scriptText = fragmentContext.getScriptOut().toString();

                if (scriptText.length() != 0) {
                    out.append("<script-rows><![CDATA[").append(scriptText)
                            .append("]]></script-rows>\n");
                }

                out.append("</ajax-fragment>");

            } else {
                super.renderGetRows(fragmentContext);
            }
        }
    }

    /**
     * Stops and replaces any earlier process under the lock, so at most one process is tracked at
     * a time. The task manager start runs after the lock is released.
     */
    protected void startProcess(@NotNull final AsyncProcess process, @NotNull final ComponentContext componentContext) {
        synchronized (runningProcessLock) {
            if (runningProcess != null) {
                runningProcess.stop();
            }
            runningProcess = process;
        }

        TASK_MANAGER_SERVICE.start(process, componentContext.getSubSessionId(), QueueType.session, 0L);
    }

    /**
     * Safe to call when nothing runs; it also clears the reference, so renderSortingDone and
     * renderSearchDone then see no process.
     */
    public void stopProcess() {
        synchronized (runningProcessLock) {
            if (runningProcess != null) {
                runningProcess.stop();
            }
            runningProcess = null;
        }
    }

    /**
     * Clears the slot only if this exact process is still the tracked one, so a stopped older
     * process cannot wipe out a newer one when it finishes.
     */
    public void removeProcess(@NotNull final AsyncProcess process) {
        synchronized (runningProcessLock) {
            if (runningProcess == process) {
                runningProcess = null;
            }
        }
    }

    @ProcessAction("STOP_PROCESS")
    public String processStopProcess(@NotNull final ActionContext actionContext) {
        stopProcess();
        return null;
    }

    @Override
    @ProcessAction("sort")
    public String processSort(@NotNull final ActionContext actionContext) {
        stopProcess();
        return super.processSort(actionContext);
    }

    @Override
    @Nullable
    protected String processSortInternal(@NotNull final ActionContext actionContext) {
        // Without the custom scroll bar, sorting is left to super and no background process is
        // used.
        if (!getScrollBarState().isUseCustomScrollBar()) {
            return super.processSortInternal(actionContext);
        }

        final LargeDataTableState state = getTableState();
        final TableExtendedModel extendedModel = getTableExtendedModel();

        // A sort process is started only when the extended model is not already sorted; either way
        // the action returns null.
        if (!extendedModel.isSorted()) {
            // The comparator is built from the state's current sort column and order, so
            // super.processSort must have updated them before this point.
            final RowComparator comparator = state.createComparator(actionContext, state.getSortColumn(), state.getCurrentSortOrder());
            startProcess(createSortProcess(actionContext, comparator, extendedModel), actionContext);
        }

        return null;
    }

    @NotNull
    protected AsyncProcess createSortProcess(@NotNull final ComponentContext componentContext, final RowComparator comparator, final TableExtendedModel extendedModel) {
        return new SortProcess(componentContext, this, comparator, extendedModel);
    }

    @Override
    public String postHandleClearFilter(@NotNull final ActionContext actionContext) throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        // Without the custom scroll bar, super clears the filter in the usual way.
        if (!getScrollBarState().isUseCustomScrollBar()) {
            return super.postHandleClearFilter(actionContext);
        }

        final TableExtendedModel extendedModel = getTableExtendedModel();
        ((FilterableTableModel) extendedModel).prepareFilterInProcess(actionContext);

        tableState.resetSelection(actionContext);
        tableState.postRefresh(actionContext);

        // Goes back to the top row, since the old scroll position may lie past the end of the new
        // result.
        getScrollBarState().setFirstVisibleRow(0);
        startProcess(createSearchProcess(actionContext, (FilterableTableModel) extendedModel), actionContext);

        // Tells the response to render the "ReRenderAfterFilter" part, which in custom mode
        // reports search status only.
        actionContext.setPart("ReRenderAfterFilter");

        return path;
    }

    @NotNull
    protected SearchProcess createSearchProcess(@NotNull final ComponentContext componentContext, @NotNull final FilterableTableModel filterModel) {
        // Drop-down mode is passed on when the request carries a "dropDown" parameter.
        return new SearchProcess(componentContext, this, filterModel, componentContext.getParameter("dropDown") != null);
    }

    /**
     * Uses the state's model if it already supports the extended interface. Otherwise it builds an
     * extended model from the plain one and stores it on the state.
     */
    private TableExtendedModel getTableExtendedModel() {
        final TableModel model = tableState.getModel();

        final TableExtendedModel extendedModel;
        if (model instanceof TableExtendedModel) {
            extendedModel = (TableExtendedModel) model;
        } else {
            extendedModel = tableState.createTableExtendedModel(model);
            tableState.setTableExtendedModel(extendedModel);
        }
        return extendedModel;
    }

    @Override
    public void preFilterHandling() {
        // Any running sort or search is stopped before a filter change is handled.
        stopProcess();
    }

    @Override
    public String postHandleApplyFilter(@NotNull final ActionContext actionContext) throws IOException {
        if (!getScrollBarState().isUseCustomScrollBar()) {
            return super.postHandleApplyFilter(actionContext);
        }

        // Same steps as postHandleClearFilter: prepare the filter, reset selection and refresh, go
        // to row 0, start the search and render "ReRenderAfterFilter".
        final TableExtendedModel extendedModel = getTableExtendedModel();
        ((FilterableTableModel) extendedModel).prepareFilterInProcess(actionContext);

        tableState.resetSelection(actionContext);
        tableState.postRefresh(actionContext);

        getScrollBarState().setFirstVisibleRow(0);
        startProcess(createSearchProcess(actionContext, (FilterableTableModel) extendedModel), actionContext);

        actionContext.setPart("ReRenderAfterFilter");

        return path;
    }

    @Override
    @NotNull
    protected String getEmptyFilterResultsMessage(@NotNull final Locale locale) {
        boolean isSearching = false;

        // While a search is running, an empty result means "not found yet", so a "filtering..."
        // text is shown instead of the usual empty message.
        synchronized (runningProcessLock) {
            if (runningProcess instanceof SearchProcess) {
                isSearching = true;
            }
        }

        if (isSearching) {
            return Constants.I18N.getString(locale, "filtering...");
        } else {
            return super.getEmptyFilterResultsMessage(locale);
        }
    }

    @RenderPart("SORT_DONE")
    public void renderSortingDone(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        boolean shouldRenderInfo = false;

        synchronized (runningProcessLock) {
            // A null process means the sort has finished or been stopped, and only then is the
            // sort info rendered; otherwise the poll gets an empty answer.
            if (runningProcess == null) {
                shouldRenderInfo = true;
            }
        }

        if (shouldRenderInfo) {
            renderSort(fragmentContext);
        }
    }

    @RenderPart("SEARCH_DONE")
    public void renderSearchDone(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        boolean shouldRenderInfo = false;
        boolean allDone = false;

        synchronized (runningProcessLock) {
            // Any state other than a running SearchProcess counts as done, including no process at
            // all or a running sort.
            if (runningProcess instanceof SearchProcess) {
                shouldRenderInfo = true;
            } else {
                allDone = true;
            }
        }

        synchronized (getLockObject()) {
            boolean hasNewData = false;
            // New-data status is asked of the model only while a search is running.
            if (shouldRenderInfo) {
                final FilterableTableModel tModel = tableState.getFilterableTableModel();
                hasNewData = tModel.hasNewData();
            }
            renderJsonOnSearchDone(fragmentContext, allDone, hasNewData);
        }
    }

    @ProcessAction("clearFilterAndSelect")
    @Nullable
    public String processClearFilterAndSelect(@NotNull final ActionContext actionContext) throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            // Relies on the filter form existing; the form is cleared and the filter forced before
            // the selection is reset.
            assert fForm != null;
            fForm.clear();
            tableState.forceFilter(actionContext);

            tableState.resetSelection(actionContext);
            tableState.postRefresh(actionContext);

            // Selecting through processSelectItem also stops any running process before the item
            // is selected.
            processSelectItem(actionContext);
        }

        return null;
    }

    @ProcessAction("clearFilterKeepSelection")
    @Nullable
    public String processClearFilterKeepSelection(@NotNull final ActionContext actionContext) throws IOException {
        if (timestampProvider != null) {
            actionContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final TableSelectionModel selectionModel = getTableState().getTableSelectionModel();
            // The index is read before the filter is cleared, since it refers to a row of the
            // filtered result.
            Integer index = selectionModel.getSelectionIndex(actionContext);

            final TableModel model = getTableState().getModel();

            if (model instanceof FilterableTableModel) {
                final FilterableTableModel filterableModel = (FilterableTableModel) model;
                if (index != null && index != -1) {
                    // Maps a filtered row back to its row in the full model. For example, filtered
                    // row 2 that was model row 37 becomes 37, which stays valid once the filter is
                    // gone.
                    index = filterableModel.getOriginalIndex(index);
                }
                assert fForm != null;
                fForm.clear();
                tableState.forceFilter(actionContext);
            }

            tableState.resetSelection(actionContext);
            tableState.postRefresh(actionContext);

            // An index of -1 or null means nothing was selected, so the selection is cleared
            // instead of restored.
            if (index != null && index != -1) {
                selectionModel.setSelectionIndex(index, actionContext);
            } else {
                selectionModel.clearSelection();
            }
        }

        return null;
    }

    @RenderPart("GET_SELECTED_ITEM_LABEL")
    public void renderSelectedItemLabel(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            final Integer index = getTableState().getTableSelectionModel().getSelectionIndex(fragmentContext);

            // Without a selected row no header is added, and the response carries no label.
            if (index != null && index != -1) {
                final String label = getTableState().getModel().getDropDownLabel(fragmentContext, index);
                final StringBuilder sb = new StringBuilder(64);
                // The label is escaped with Java string rules before going into the JSON text of
                // the X-JSON header.
                sb.append("{\"label\": \"").append(StringEscapeUtils.escapeJava(label)).append("\"}");
                fragmentContext.addHeader("X-JSON", sb.toString());
            }
        }
    }

    protected void renderJsonOnSearchDone(@NotNull final FragmentContext fragmentContext, final boolean allDone, boolean hasNewData) {
        final boolean dropDownMode;

        dropDownMode = fragmentContext.getParameter("dropDown") != null;

        StringBuilder tmpItems = null;
        StringBuilder tmpIds = null;

        // Item lists are built only for drop-down requests that are finished or have new rows;
        // otherwise the JSON holds just the two flags.
        if (dropDownMode && (allDone || hasNewData)) {
            tmpItems = new StringBuilder(64);
            tmpIds = new StringBuilder(64);
            TableExtendedModel tableModel = (TableExtendedModel) tableState.getModel();
            final int rowCount = tableModel.getRowCount(fragmentContext);
            // Returns up to DROP_DOWN_VISIBLE_LIMIT row indexes; each becomes a label in "items"
            // and its model-wide index in "ids", in the same order.
            final List<?> matchesIndexes = ((FilterableTableModel) tableModel).getDropDownMatches(fragmentContext, DROP_DOWN_VISIBLE_LIMIT);
            tmpItems.append("[");
            tmpIds.append("[");
            boolean needComma = false;
            for (final Object rowObj : matchesIndexes) {
                final Integer row = (Integer) rowObj;
                final String text = tableModel.getDropDownLabel(fragmentContext, row);
                if (needComma) {
                    tmpItems.append(",");
                    tmpIds.append(",");
                }
                tmpItems.append("\"");
                tmpItems.append(StringEscapeUtils.escapeJava(text));
                tmpItems.append("\"");
                tmpIds.append(((FilterableTableModel) tableModel).getOriginalIndex(row));
                needComma = true;
            }
            // For example, 12 rows and 5 matches give five labels plus a "more" label, with an
            // empty string as its id. With no matches, nothing is added.
            if (!matchesIndexes.isEmpty() && rowCount > matchesIndexes.size()) {
                tmpItems.append(", \"");
                tmpItems.append(StringEscapeUtils.escapeJava(Constants.I18N.getString(fragmentContext.getLocale(), "more")));
                tmpItems.append("\"");
                tmpIds.append(", \"\"");
            }

            tmpItems.append("]");
            tmpIds.append("]");

            // A finished search resets the remembered count. While still running, an unchanged row
            // count turns hasNewData false, so the items built above are left out below and the
            // client keeps its list.
            if (allDone) {
                tempRowsDuringDropDownFiltering = 0;
            } else if (rowCount == tempRowsDuringDropDownFiltering) {
                hasNewData = false;
            } else {
                tempRowsDuringDropDownFiltering = rowCount;
            }
        }

        final StringBuilder sb = new StringBuilder(64);
        sb.append("{\"allDone\":").append(allDone).append(", \"hasNewData\":").append(hasNewData);
        // This must match the check above: the builders are filled only then, and hasNewData may
        // have been turned false since.
        if (dropDownMode && (allDone || hasNewData)) {
            sb.append(", \"items\":").append(tmpItems.toString());
            sb.append(", \"ids\":").append(tmpIds);
        }
        sb.append("}");
        fragmentContext.addHeader("X-JSON", sb.toString());
    }

    @Override
    @RenderPart("sort")
    public void renderSort(@NotNull final FragmentContext fragmentContext) throws IOException {
        if (timestampProvider != null) {
            fragmentContext.setTimestamp(timestampProvider.getTimestamp());
        }

        synchronized (getLockObject()) {
            renderSortInfo(fragmentContext);
            // In custom scroll bar mode only the sort info is sent; the rows come later through
            // the "rows" fragment.
            if (!getScrollBarState().isUseCustomScrollBar()) {
                renderRowsFragment(fragmentContext);
                RenderUtils.renderScript(fragmentContext.getOut(), fragmentContext.getScriptOut(), false);
            }
        }
    }

    @Override
    protected void renderScriptSelection(@NotNull final RenderContext renderContext) throws IOException {
        // intentionally empty
    }

    @Override
    protected void renderRows(@NotNull final RenderContext renderContext) throws IOException {
        // The loading-cell timer is reset before rows are rendered and registered again at the
        // end, covering the cells of this render only.
        resetLoadingCellTimer(renderContext);
        resetDynamicSelection(renderContext);

        final int modelRowCount = tableState.getModel().getRowCount(renderContext);

        if (modelRowCount > 0) {
            final ScrollBarState scrollBarState = getTableSupport().getScrollBarState();

            // During the full table render in custom mode only one row is written. It is a real
            // first row in legacy natural-width mode, and a hidden placeholder otherwise.
            if (scrollBarState.isUseCustomScrollBar() && (renderContext.getAttribute(CUSTOM_SCROLLBAR_SINGLE_ROW) != null)) {

                if (scrollBarState.isNaturalWidthLegacy()) {
                    renderRowsRange(renderContext, 0,1);
                } else {
                    // render only one row
                    renderInvisibleRow(renderContext);
                }
            }
            else if (scrollBarState.isUseCustomScrollBar() && !renderContext.isPrintFmt()) {
                // render visible rows plus two extra rows
                final int rowsToRender = scrollBarState.getVisibleRows() + 2;
                final int firstVisNode = scrollBarState.getFirstVisibleRow(renderContext, OutputType.ajax);
                final int stateRowCount = tableState.getRowCount(renderContext, OutputType.ajax);
                // Stops at the end of the data. For example, 20 visible rows give 22 to render,
                // and with first row 95 of 100 only 5 are rendered.
                final int actualNumberOfRowsToRender = Math.min(rowsToRender, stateRowCount - firstVisNode);
                renderRowsRange(renderContext, firstVisNode, actualNumberOfRowsToRender);
            } else {
                //render all rows
                renderRowsRange(renderContext, 0, getTableState().getRowCount(renderContext, OutputType.ajax));
            }

        } else {
            renderEmptyRow(renderContext);
        }

        registerLoadingCellTimer(renderContext);
    }

    private void renderInvisibleRow(@NotNull final RenderContext renderContext) throws IOException {
        // In stack mode the real first row is rendered. Otherwise one placeholder row spans all
        // columns and is hidden at the large-data row height, so the table gets one row's height.
        if (tableState.isInStackMode()) {
            renderRow(renderContext, 0);
        } else {
            final Writer out = renderContext.getOut();
            out.append("<tr>");
            final int columnCount = getColumnCount(renderContext);
            out.append("<td colspan=\"");
            out.append(Integer.toString(columnCount));
            out.append("\">");
            out.append("<div style=\"");
            out.append(" visibility: hidden; height: ");
            out.append(getScrollBarState().getLargeDataRowHeight(renderContext));
            out.append(";\">how are you doing???</div>");
            out.append("</td>");
            out.append("</tr>");
        }
    }

    @Override
    protected void markSelectionOnRender(@NotNull final RenderContext renderContext) throws IOException {

        // In custom scroll bar mode selection is not marked during the full render.
        if (!getScrollBarState().isUseCustomScrollBar()) {
            super.markSelectionOnRender(renderContext);
        }
    }

    @Override
    public void startTable(@NotNull final RenderContext renderContext) throws IOException {
        // Table support output opens before super's table start and closes after super's table
        // end, so it wraps the whole table.
        getTableSupport().startTable(renderContext);
        super.startTable(renderContext);
    }

    @Override
    public void renderToolbar(@NotNull final RenderContext renderContext) throws IOException {
        // The toolbar is rendered only without the custom scroll bar.
        if (!getScrollBarState().isUseCustomScrollBar()) {
            super.renderToolbar(renderContext);
        }
    }

    @Override
    public void endTable(@NotNull final RenderContext renderContext) throws IOException {
        super.endTable(renderContext);
        getTableSupport().endTable(renderContext);
    }

    @NotNull
    @Override
    protected String getJCObjectName() {
        // Name of the client-side object used for this table.
        return "LargeDataTable";
    }

// ********************** Scroll Bar properties ************************

    public void setReserveSpaceForHorizontalScrollbar(final boolean value) {
        this.reserveSpaceForHorizontalScrollbar = value;
    }

    @Override
    protected void renderSelectionScriptItems(@NotNull final RenderContext renderContext) throws IOException {
        // intentionally empty
    }

    @Override
    public void renderScriptOptions(@NotNull final RenderContext renderContext) throws IOException {
        // Each value here starts with ", ", so it continues the option list that super opened.
        super.renderScriptOptions(renderContext);

        final Writer scriptOut = renderContext.getScriptOut();
        final ScrollBarState scrollBarState = getScrollBarState();

        final String rowIndex = Integer.toString(scrollBarState.getFirstVisibleRow(renderContext, OutputType.ajax));
        scriptOut.write(", firstVisibleRow: ");
        scriptOut.append(rowIndex);

        scriptOut.append(", rowCount: ");
        // Total model row count, the same value the "rows" fragment sends as total-row-count.
        scriptOut.append(String.valueOf(tableState.getModel().getRowCount(renderContext)));

        scriptOut.append(", useCustomScrollBar: ");
        scriptOut.append(String.valueOf(scrollBarState.isUseCustomScrollBar()));

        scriptOut.append(", largeDataVisibleRowLimit: ");
        scriptOut.append(String.valueOf(scrollBarState.getLargeDataVisibleRowLimit()));

        scriptOut.append(", reserveSpaceForHorizontalScrollbar: ");
        scriptOut.append(String.valueOf(reserveSpaceForHorizontalScrollbar));

        scriptOut.append(", containerDivScrollLeft: ");
        scriptOut.append(containerDivScrollLeft);

        scriptOut.append(", naturalWidthLegacy: ");
        scriptOut.append(String.valueOf(scrollBarState.isNaturalWidthLegacy()));

    }

    // ********************** SUPPORT METHODS ************************

    public ScrollBarState getScrollBarState() {
        return getTableState().getScrollBarState();
    }

    @Override
    public String getLayoutId() {
        return getTableSupport().getLayoutId();
    }

    public TableSupport getTableSupport() {
        // Created lazily on first use and then reused, so its scroll bar state and layout stay the
        // same for later calls.
        if (tableSupport == null) {
            tableSupport = new TableSupport(this);
        }
        return tableSupport;
    }

    public boolean renderRowsOnDataReady() {
        // True only without the custom scroll bar; in custom mode rows are fetched through the
        // "rows" fragment instead.
        return !getScrollBarState().isUseCustomScrollBar();
    }
}
