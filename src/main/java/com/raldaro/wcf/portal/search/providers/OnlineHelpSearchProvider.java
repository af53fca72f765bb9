/*
 * Searches the help sets listed by JavaHelpManager and collects one result entry per page file,
 * counting the hits in each page. searchInProcess searches one help set at a time, each search
 * blocking until its query reports that it has finished, and sets searchDone however the loop
 * ends. Hits arrive through a listener and are merged into the entries map, while a poller reads
 * progress through hasNewData, getResults and getResultsCount. The map, the new-data flag after
 * construction and each entry's hit count are touched only while holding the map's lock.
 */
package com.raldaro.wcf.portal.search.providers;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.help.HelpSet;
import com.raldaro.wcf.help.JavaHelpManager;
import com.raldaro.wcf.help.SearchItem;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.SearchProvider;
import com.raldaro.wcf.portal.SearchResultActionHandler;
import com.raldaro.wcf.portal.SearchResultEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.help.search.SearchEvent;
import javax.help.search.SearchListener;
import javax.help.search.SearchQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Search provider of the online help ("wcf.onlineHelpSearch"): searches the JavaHelp search index of each help set and gives
 * one entry a page, with the number of hits in it.
 */
public class OnlineHelpSearchProvider implements SearchProvider {

    private static final Log LOG = LogFactory.getLog(OnlineHelpSearchProvider.class);

    private final String id;

    /** The entries found, by page file. Guarded by itself. */
    private final Map<String, HelpSearchResultEntry> entries = new LinkedHashMap<String, HelpSearchResultEntry>();

    /**
     * Volatile so a poller on another thread sees the change without locking. It is set in a
     * finally block, so an exception or an interrupt still marks the search done.
     */
    private volatile boolean searchDone = false;

    /**
     * Starts true so the first poll reports new data even before any hit has arrived.
     */
    private volatile boolean hasNewData = true;

    public OnlineHelpSearchProvider(@NotNull String id) {
        this.id = id;
    }

    public void setProvider(@NotNull Object resources) {
        // the help sets come from JavaHelpManager
    }

    public boolean hasNewData() {
        synchronized (entries) {
            // The flag is read and cleared under the same lock that addItem holds when it sets the
            // flag, so a hit added between the two steps cannot be lost.
            boolean tmp = hasNewData;
            hasNewData = false;
            return tmp;
        }
    }

    public boolean isSearchDone() {
        return searchDone;
    }

    public void searchInProcess(@NotNull String query, @NotNull Locale locale, @NotNull String serviceClassId,
            @NotNull SpecificTimeRange timeRange) {
        try {
            for (HelpSet helpSet : JavaHelpManager.getHelpSets()) {
                // Checked before each help set. An interrupt caught while waiting in search is
                // raised again on the thread, so the loop stops after the current help set.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                if (helpSet.isSearchable()) {
                    search(helpSet, query, locale);
                }
            }
        } finally {
            searchDone = true;
        }
    }

    private void search(@NotNull final HelpSet helpSet, @NotNull String query, @NotNull Locale locale) {
        final SearchQuery searchQuery = helpSet.getSearchQuery();
        // The single count is released by searchFinished. await then makes each help set's search
        // finish before the next one starts.
        final CountDownLatch finished = new CountDownLatch(1);
        searchQuery.addSearchListener(new SearchListener() {
            public void itemsFound(SearchEvent e) {
                Enumeration<?> items = e.getSearchItems();
                while (items.hasMoreElements()) {
                    addItem(helpSet, (javax.help.search.SearchItem) items.nextElement());
                }
            }

            public void searchStarted(SearchEvent e) {
            }

            public void searchFinished(SearchEvent e) {
                finished.countDown();
            }
        });
        try {
            searchQuery.start(query, locale);
            finished.await();
        } catch (InterruptedException e) {
            // On interrupt the query is stopped and the thread's interrupt flag is restored, which
            // ends the help-set loop in searchInProcess.
            searchQuery.stop();
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LOG.error("Error searching the help set " + helpSet.getName(), e);
        }
    }

    private void addItem(@NotNull HelpSet helpSet, @NotNull javax.help.search.SearchItem item) {
        String filename = item.getFilename();
        synchronized (entries) {
            // Entries are keyed by file name. The first item for a page creates its entry with
            // that item's title and one hit, and later items only add a hit, so three items for
            // one page give one entry with 3 hits.
            HelpSearchResultEntry entry = entries.get(filename);
            if (entry == null) {
                entries.put(filename, new HelpSearchResultEntry(item.getTitle(), new SearchItem(filename, helpSet.getTarget(filename))));
            } else {
                entry.hits++;
            }
            hasNewData = true;
        }
    }

    @NotNull
    public Collection<SearchResultEntry> getResults(@NotNull SpecificTimeRange timeRange, boolean reversedSort) {
        List<SearchResultEntry> results;
        synchronized (entries) {
            // Copied under the lock so the search can keep adding while the caller iterates. The
            // order is the one in which pages were first found, reversed on request.
            results = new ArrayList<SearchResultEntry>(entries.values());
        }
        if (reversedSort) {
            Collections.reverse(results);
        }
        return results;
    }

    public int getResultsCount() {
        synchronized (entries) {
            // Counts distinct pages, not hits.
            return entries.size();
        }
    }

    @NotNull
    public String getTitle(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "onlineHelpSearch");
    }

    public String getTooltip(@NotNull Locale locale) {
        return getTitle(locale);
    }

    @NotNull
    public String getId() {
        return id;
    }

    /**
     * A page of the help found, with the number of hits in it.
     */
    private class HelpSearchResultEntry implements SearchResultEntry {

        private final String title;

        private final SearchItem item;

        /**
         * Starts at 1 for the item that created the entry, and is changed only inside addItem
         * under the map's lock.
         */
        private int hits = 1;

        private HelpSearchResultEntry(@Nullable String title, @NotNull SearchItem item) {
            this.title = title;
            this.item = item;
        }

        @NotNull
        public String getUniqueId() {
            return item.getFilename();
        }

        @NotNull
        public String getName(@NotNull Locale locale) {
            // Falls back to the page's file name when the title is null or empty.
            return title == null || title.length() == 0 ? item.getFilename() : title;
        }

        public String getShortDescription(@NotNull Locale locale) {
            return null;
        }

        public String getLongDescription(@NotNull Locale locale) {
            return null;
        }

        public String getImageUrl(@NotNull RenderContext context) {
            return null;
        }

        public int getHits() {
            synchronized (entries) {
                return hits;
            }
        }

        public boolean newWindowMode() {
            return false;
        }

        public String getProviderName(@NotNull Locale locale) {
            return getTitle(locale);
        }

        public SearchResultActionHandler getActionHandler() {
            return null;
        }

        @NotNull
        public Object getItem() {
            return item;
        }
    }
}
