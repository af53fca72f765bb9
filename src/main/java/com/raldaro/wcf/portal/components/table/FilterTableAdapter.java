/*
 * Presents a filtered view of a wrapped table model. When a filter is active it keeps the accepted
 * row objects in a list and translates view row positions back to the wrapped model's indexes
 * before delegating cell, style, tooltip and selection queries. Filtering runs either in one pass
 * through filter, or incrementally through prepareFilterInProcess followed by filterInProcess,
 * which appends rows one by one under the tableState lock and re-sorts after each so partial
 * results can be shown. A null row list means no filtering, so indexes pass straight through.
 * Every change of the row list goes through resetAll, which clears the index cache and raises the
 * flag read by hasNewData.
 */
package com.raldaro.wcf.portal.components.table;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.query.OrderByKey;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.portal.components.filter2.AdvancedFilterModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterTableAdapter extends SortModelAdapter implements FilterableTableModel {
    
    /**
     * Accepted row objects in display order; null means no filter is applied and row indexes are
     * used unchanged, while an empty list shows no rows.
     */
    private List<Object> filteredRows;
    /**
     * Drop-down match ranks paired with positions in filteredRows; the stored pairs are
     * MatchingResultPair instances, so the set orders them by rank first and position second.
     */
    private TreeSet<Pair<MatchingResult, Integer>> matchingResults;
    
    /**
     * Cache from filtered position to wrapped-model index, filled lazily by getOriginalIndex and
     * cleared in resetAll whenever the row list changes, since cached positions would then point
     * at the wrong rows.
     */
    private final DualHashBidiMap mappingIndexes = new DualHashBidiMap();
    /**
     * Set by resetAll and cleared by the first hasNewData call, so each reset is reported once.
     */
    private boolean hasNewdata = true;
    
    private final TableState tableState;
    
    public FilterTableAdapter(@NotNull TableModel model, @NotNull TableSelectionModel selectionModel, @NotNull TableState tableState) {
        super(model, selectionModel);
        this.tableState = tableState;
    }
    
    /**
     * Brings derived state in line with a new row list, because the selection, the inherited sort
     * state and the index cache all refer to positions in the old list; the incremental path holds
     * the tableState lock around this call.
     */
    private void resetAll(@NotNull final ComponentContext componentContext) {
        tableState.resetSelection(componentContext);
        reset();
        resetSortIndexes();
        mappingIndexes.clear();
        hasNewdata = true;
    }

    /**
     * Resolves a filtered position by taking the row object from filteredRows and asking the
     * wrapped model for its index, then caching the answer; e.g. if filteredRows holds the rows
     * found at model indexes 4 and 9, position 1 yields 9. Without a filter the index is returned
     * unchanged. The position must lie within filteredRows, or the list lookup throws.
     */
    @Override
    public int getOriginalIndex(final int filteredIndex) {
        int originalIndex;
        if (filteredRows != null) {
            Integer value = (Integer) mappingIndexes.get(filteredIndex);
            if (value == null) {
                final Object row = filteredRows.get(filteredIndex);
                value = model.getRowIndexOf(row);
                mappingIndexes.put(filteredIndex, value);
            }
            originalIndex = value;
        } else {
            originalIndex = filteredIndex;
        }
        return originalIndex;
    }

    /**
     * Rebuilds the row list in one pass: with a set filter every wrapped row is tested and
     * accepted non-null rows are kept, a search-mode filter that is not set yields an empty list,
     * and otherwise filtering is switched off. resetAll runs in all three cases.
     */
    @Override
    public void filter(@NotNull final ComponentContext componentContext) {
        final TableFilterModel filterModel = (TableFilterModel) tableState.getFilterModel();
        final boolean filterConfigured = filterModel != null && filterModel.isSet();
        final boolean searchMode = filterModel != null && filterModel.isSearchMode();
        final boolean advancedMode = filterModel != null && filterModel.isAdvancedMode();

        if (filterConfigured) {
            int topN = 0;
            SortModelAdapter sortAdapter = null;
            SortOrder order = null;
            if (advancedMode) {
                final AdvancedFilterModel advancedFilterModel = filterModel.getAdvancedFilterModel();
                assert advancedFilterModel != null;
                final List<OrderByKey> orderByKeys;
                topN = advancedFilterModel.getFilterQuery().getTopN();
                orderByKeys = advancedFilterModel.getSortKeys();
                // A row limit picks top rows only when there is something to rank by, so a helper
                // sort over the wrapped model is built from the first sort key and the loop visits
                // rows in that order; e.g. topN 3 with a descending key keeps the three highest
                // accepted rows by that column.
                if (topN > 0 && !orderByKeys.isEmpty()) {
                    sortAdapter = new SortModelAdapter(model, selectionModel);
                    final int sCol = getSortColumn(orderByKeys);
                    order = getSortOrder(orderByKeys);
                    sortAdapter.sort(tableState.createComparator(componentContext, sCol, order), componentContext);
                }
            }
            final List<Object> tmpList = new ArrayList<Object>();
            final int rowCount = model.getRowCount(componentContext);
            for (int i = 0; i < rowCount; i++) {
                int rowIndex = i;
                if (sortAdapter != null) {
                    // Turns the i-th sorted position into the wrapped model's index so accept and
                    // getRowAt see the real row.
                    rowIndex = sortAdapter.getUnsortedRow(i, order);
                }
                if (filterModel.accept(componentContext, rowIndex)) {
                    final Object row = model.getRowAt(rowIndex);
                    if (row != null) {
                        tmpList.add(row);
                        // Stops once topN rows are kept; with topN 0 the check is skipped and
                        // every row is scanned.
                        if (topN > 0 && tmpList.size() == topN) {
                            break;                                       
                        }                    
                    }
                }
            }
            filteredRows = tmpList;
        } else if (searchMode) {
            filteredRows = Collections.emptyList();
        } else {
            filteredRows = null;
        }
        resetAll(componentContext);
    }
    
    /**
     * After the wrapped data is refreshed, the filtered list and match ranks are dropped, so the
     * view passes rows through unfiltered until the next filter run.
     */
    @Override
    public void refresh(@NotNull final ComponentContext componentContext) throws TableModelException {
        super.refresh(componentContext);
        filteredRows = null;
        matchingResults = null;
    }

    /**
     * Read-and-clear: returns true once after each resetAll and false afterwards, so only the
     * first caller sees a given change.
     */
    @Override
    public boolean hasNewData() {
        final boolean tmp = hasNewdata;
        hasNewdata = false;
        return tmp;
    }

    /**
     * Starts an incremental run with an empty list and an empty rank set; filterInProcess appends
     * to both without creating them, so this must be called first, and until rows arrive the view
     * reports zero rows.
     */
    @Override
    public void prepareFilterInProcess(@NotNull final ComponentContext componentContext) {
        filteredRows = new ArrayList<Object>();
        matchingResults = new TreeSet<Pair<MatchingResult, Integer>>();
        synchronized (tableState) {
            resetAll(componentContext);
        }
    }

    /**
     * Only the first sort key counts; tableState turns its path into a column index.
     */
    private int getSortColumn(@NotNull final List<OrderByKey> byKeyList) {
        assert !byKeyList.isEmpty();
        final OrderByKey key = byKeyList.get(0);
        return tableState.getColumnIndex(key.getPath());
    }

    /**
     * Direction of the first sort key: descending when flagged, else ascending.
     */
    @NotNull
    private static SortOrder getSortOrder(@NotNull final List<OrderByKey> byKeyList) {
        assert !byKeyList.isEmpty();
        final OrderByKey key = byKeyList.get(0);
        return key.isDescending() ? SortOrder.DESCENDING : SortOrder.ASCENDING;
    }
    
    /**
     * Walks the ranked matches best rank first and, within a rank, in the order rows were found,
     * keeping positions whose row is selectable. It stops when dropDownLimit entries are
     * collected; a limit of zero or less never equals the size, so all selectable matches are
     * returned. The result holds positions in filteredRows, not wrapped-model indexes.
     */
    @Override
    @NotNull
    public List<?> getDropDownMatches(@NotNull final ComponentContext componentContext, final int dropDownLimit) {
        final List<Integer> resultList = new ArrayList<Integer>();
        for (final Pair<MatchingResult, Integer> pair : matchingResults) {
            final Integer index = pair.getSecond();
            if (isSelectable(componentContext, index)) {
                resultList.add(index);
                if (resultList.size() == dropDownLimit) {
                    break;
                }
            }
        }
        return resultList;
    }

    /**
     * Incremental counterpart of filter. The tableState lock is held only for short steps (reading
     * the configuration, preparing the sort, testing one row, storing one row), so other code
     * locking the same object can use the table between rows, and cancellation is checked at the
     * start of each step.
     */
    @Override
    public void filterInProcess(@NotNull final ComponentContext componentContext, final boolean dropDownSearch) {
        final TableFilterModel filterModel;
        final boolean filterConfigured;
        final boolean searchMode;
        final boolean advancedMode;
        synchronized (tableState) {
            componentContext.checkIfCancelled();
            filterModel = (TableFilterModel) tableState.getFilterModel();
            filterConfigured = filterModel != null && filterModel.isSet();
            searchMode = filterModel != null && filterModel.isSearchMode();
            advancedMode = filterModel != null && filterModel.isAdvancedMode();
        }
        if (filterConfigured) {
            SortModelAdapter sortAdapter = null;
            SortOrder order = null;
            int topN = 0;
            final int rowCount;
            synchronized (tableState) {
                componentContext.checkIfCancelled();
                rowCount = model.getRowCount(componentContext);
                if (advancedMode) {
                    // Drop-down search is not expected together with the advanced filter.
                    assert !dropDownSearch;
                    final AdvancedFilterModel advancedFilterModel = filterModel.getAdvancedFilterModel();
                    assert advancedFilterModel != null;
                    final List<OrderByKey> orderByKeys;
                    topN = advancedFilterModel.getFilterQuery().getTopN();
                    orderByKeys = advancedFilterModel.getSortKeys();
                    if (topN > 0 && !orderByKeys.isEmpty()) {
                        sortAdapter = new SortModelAdapter(model, selectionModel);
                        final int sCol = getSortColumn(orderByKeys);
                        order = getSortOrder(orderByKeys);
                        sortAdapter.sort(tableState.createComparator(componentContext, sCol, order), componentContext);
                    }
                }
            }
            for (int i = 0; i < rowCount; i++) {
                int rowIndex = i;
                // Stays nomatch for plain filtering, so only drop-down runs record ranks.
                MatchingResult matchingResult = MatchingResult.nomatch;
                final boolean accepted;
                synchronized (tableState) {
                    componentContext.checkIfCancelled();
                    if (sortAdapter != null) {
                        rowIndex = sortAdapter.getUnsortedRow(i, order);
                    }
                    if (dropDownSearch) {
                        matchingResult = filterModel.acceptFromDropDown(componentContext, rowIndex);
                        accepted = matchingResult != MatchingResult.nomatch;
                    } else {
                        accepted = filterModel.accept(componentContext, rowIndex);
                    }                
                }
                if (accepted) {
                    synchronized (tableState) {
                        componentContext.checkIfCancelled();
                        final Object row = model.getRowAt(rowIndex);
                        if (row != null) {
                            filteredRows.add(row);
                            if (matchingResult != MatchingResult.nomatch) {
                                // The rank is paired with the row's new position in filteredRows,
                                // which grows by one per stored row, so positions in the set are
                                // distinct and no pair is dropped as a duplicate.
                                final MatchingResultPair pair = new MatchingResultPair(matchingResult, filteredRows.size() - 1);
                                matchingResults.add(pair);                        
                            }
                            // Resetting and re-sorting after each stored row lets the table show
                            // partial results, and hasNewData reports each such step.
                            resetAll(componentContext);
                            tableState.sort(componentContext);
                            // topN of 0 disables this stop.
                            if (topN > 0 && filteredRows.size() == topN) {
                                break;                                       
                            }                                        
                        }                   
                    }                    
                }
            }
        } else if (!searchMode) {
            // Without a set filter and outside search mode, filtering is switched off; in search
            // mode nothing is done, so the empty list from prepareFilterInProcess stays and no
            // rows show.
            synchronized (tableState) {
                componentContext.checkIfCancelled();
                filteredRows = null;
                resetAll(componentContext);
                tableState.sort(componentContext);
            }
        }
    }
    
    /**
     * Maps the filtered position to the wrapped index before the inherited lookup.
     */
    @Override
    @Nullable
    public Object getRowAt(int row) {
        row = getOriginalIndex(row);
        return super.getRowAt(row);
    }

    /**
     * With a filter, returns the position in filteredRows, found by equals and -1 when the row is
     * not among them; otherwise the inherited lookup answers.
     */
    @Override
    public int getRowIndexOf(@NotNull final Object rowObject) {
        if (filteredRows != null) {
            return filteredRows.indexOf(rowObject);
        }

        return super.getRowIndexOf(rowObject);
    }

    /**
     * Headers do not depend on rows, so no index mapping is needed.
     */
    @Override
    @Nullable
    public Object getHeader(@NotNull final ComponentContext componentContext, @NotNull final Object columnElement) {
        return model.getHeader(componentContext, columnElement);
    }

    /**
     * This and the cell, progress, label, style and tooltip queries below share one pattern:
     * translate the filtered position through getOriginalIndex, then ask the wrapped model.
     */
    @Override
    public boolean isSelectable(@NotNull final ComponentContext componentContext, int row) {
        row = getOriginalIndex(row);
        return model.isSelectable(componentContext, row);
    }

    @Override
    public boolean isDraggable(@NotNull final ComponentContext componentContext, int row) {
        row = getOriginalIndex(row);
        return model.isDraggable(componentContext, row);
    }
    
    @Override
    public boolean isCellDataReady(@NotNull final ComponentContext componentContext, int row, final int column) {
        row = getOriginalIndex(row);
        return model.isCellDataReady(componentContext, row, column);
    }
    
    @Override
    public ProgressTracker getCellProgressTracker(int row, final int column, @NotNull final ComponentContext componentContext) {
        row = getOriginalIndex(row);
        return model.getCellProgressTracker(row, column, componentContext);
    } 

    @Override
    public String getCellProgressText(@NotNull final ComponentContext componentContext, int row, final int col) {
        row = getOriginalIndex(row);
        return model.getCellProgressText(componentContext, row, col);
    }
    
    @Override
    @NotNull
    public String getDropDownLabel ( @NotNull final ComponentContext componentContext, int row) {
        row = getOriginalIndex(row);
        return model.getDropDownLabel(componentContext, row);
    }
    
    /**
     * During an incremental run this grows as rows are stored.
     */
    @Override
    public int getRowCount(@NotNull final ComponentContext componentContext) {
        return filteredRows != null ? filteredRows.size() : model.getRowCount(componentContext);
    }

    @Override
    public Object getValueAt(@NotNull final ComponentContext componentContext, int row, final int column) {
        row = getOriginalIndex(row);
        return model.getValueAt(componentContext, row, column);
    }

    @Override
    public Object getValueForSortingAt(@NotNull final ComponentContext componentContext, int row, final int column) {
        row = getOriginalIndex(row);
        return model.getValueForSortingAt(componentContext, row, column);
    }

    @Override
    @NotNull
    public Set<String> getStyles(@NotNull final ComponentContext componentContext, int row, final int column) {
        row = getOriginalIndex(row);
        return model.getStyles(componentContext, row, column);
    }

    @Override
    @Nullable
    public Object getTooltip(@NotNull final ComponentContext componentContext, int row, final int column) {
        row = getOriginalIndex(row);
        return model.getTooltip(componentContext, row, column);
    }
    
    /**
     * Gives the rank set its order: lower MatchingResult ordinal first, then lower position; e.g.
     * (two, 2) sorts before (three, 0), and (one, 7) before (one, 9).
     */
    private static class MatchingResultPair extends Pair<MatchingResult, Integer> implements Comparable<MatchingResultPair> {        
            
        private MatchingResultPair(final MatchingResult matchingResult, final Integer index) {
            super(matchingResult, index);
        }
        
        @Override
        public int compareTo(final MatchingResultPair other) {
            // Ordinals are small, so the subtraction cannot overflow.
            int value = getFirst().ordinal() - other.getFirst().ordinal();
            if (value == 0) {
                value = getSecond().compareTo(other.getSecond());
            }
            return value;
        }        
    }
    
}
