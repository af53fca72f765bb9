/*
 * Runs a search of modules on a daemon thread and keeps the rows that the table shows. startSearch
 * stops any running search, empties the rows and marks the search as not done before it starts a
 * new thread. The thread calls the subclass's search and hands the results to the handler's
 * doneSearch, which is skipped if the thread was interrupted. Only the latest thread may mark the
 * search done. The rows change only through setSearchResults.
 */
package com.raldaro.wcf.portal.editors.handlers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.SimplifiedAbstractTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table of the results of a search of modules. The search runs in its own thread and hands its results to the handler
 * when done; until then the table is empty and isSearchDone is false.
 */
public abstract class BaseSearchResultsTableModel extends SimplifiedAbstractTableModel {
    protected final AbstractModuleItemHandler<?> handler;
    /**
     * Volatile because the search thread and the request threads read and replace it.
     */
    private volatile List<SearchResult> results = Collections.emptyList();
    /**
     * Starts as true, so a model whose search has never run counts as done.
     */
    private volatile boolean searchDone = true;
    @Nullable
    private Thread searchThread;

    protected BaseSearchResultsTableModel(@NotNull AbstractModuleItemHandler<?> handler, @NotNull String[] columnNames) {
        super(columnNames, Constants.I18N);
        this.handler = handler;
    }

    /**
     * Finds the results of the last search again.
     */
    public abstract void reapplySearch(@NotNull ComponentContext componentContext);

    /**
     * Returns the results the search finds; the thread may be interrupted to stop it.
     */
    @NotNull
    protected abstract List<SearchResult> search(@NotNull ComponentContext componentContext);

    protected synchronized void startSearch(@NotNull final ComponentContext componentContext) {
        // Interrupts the previous thread and forgets it, so the old thread cannot set searchDone
        // for this new search.
        stopSearch();
        results = Collections.emptyList();
        searchDone = false;
        searchThread = new Thread("module search") {
            @Override
            public void run() {
                List<SearchResult> found = search(componentContext);
                // An interrupted search, for example one stopped by stopSearch or replaced by a
                // newer one, does not deliver its results.
                if (!isInterrupted()) {
                    handler.doneSearch(found, componentContext);
                }
                synchronized (BaseSearchResultsTableModel.this) {
                    // Without this check, an older thread that finishes late would mark the newer
                    // search as done while it is still running.
                    if (searchThread == this) {
                        searchDone = true;
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM alive while a search is still running.
        searchThread.setDaemon(true);
        searchThread.start();
    }

    public synchronized void stopSearch() {
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        searchDone = true;
    }

    public boolean isSearchDone() {
        return searchDone;
    }

    public void setSearchResults(@NotNull List<SearchResult> results) {
        // Takes a copy, so later changes to the caller's list do not change the rows.
        this.results = new ArrayList<SearchResult>(results);
    }

    @NotNull
    public List<SearchResult> getSearchResults() {
        return results;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext) {
    }

    @Override
    public int getRowCount(@NotNull ComponentContext componentContext) {
        return results.size();
    }

    @Override
    @Nullable
    public SearchResult getRowAt(int row) {
        // Reads the volatile field once, so the bounds check and the get use the same list even if
        // the results are replaced in between.
        List<SearchResult> list = results;
        return row >= 0 && row < list.size() ? list.get(row) : null;
    }

    @Override
    public int getRowIndexOf(@NotNull Object row) {
        return results.indexOf(row);
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext) {
        return Constants.I18N.getString(componentContext.getLocale(), "noSearchResult");
    }
}
