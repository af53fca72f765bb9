/*
 * Runs a free-text search against one searchable data source and turns each hit into a portal
 * search result entry. searchInProcess fills an insertion-ordered set under lockObject, while
 * getResults, getResultsCount and hasNewData read it under the same lock, so another thread can
 * poll and show hits as they arrive. setProvider must be called first; with no data source the
 * search returns at once and searchDone is not set. When an entry is acted on, it walks its
 * object's type hierarchy for a drilldown reaction and runs it through SearchExecutionHelper.
 */
package com.raldaro.wcf.portal.search.providers;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.IconSize;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.PredefinedTag;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.util.IconUtils;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.data.datasource.SearchableDataSource;
import com.raldaro.wcf.data.datasource.search.SearchResult;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.SearchProvider;
import com.raldaro.wcf.portal.SearchResultActionHandler;
import com.raldaro.wcf.portal.SearchResultEntry;
import com.raldaro.wcf.portal.components.filter2.BaseTextFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceSearchProvider implements SearchProvider {

    private static final Log LOG = LogFactory.getLog(DataSourceSearchProvider.class);

    /**
     * Cap on the entries getResults returns when partial is true: with 20 collected items, a
     * partial call yields the first 9 and a full call yields all 20.
     */
    private static final int MAX_NUM = 9;

    /**
     * Keeps the order the data source produced and drops hits that are equal to one already held;
     * only read or written while holding lockObject.
     */
    private final Set<DataObject> items = new LinkedHashSet<DataObject>();

    private final Object lockObject = new Object();

    private final String id;

    /**
     * Volatile so a polling thread sees completion without taking the lock; it is set after the
     * result iterator is exhausted or the thread is interrupted.
     */
    private volatile boolean searchDone = false;

    /**
     * Starts true, so the first poll reports new data even before any hit has arrived.
     */
    private volatile boolean hasNewData = true;

    private SearchableDataSource dataSource;

    public DataSourceSearchProvider(@NotNull String id) {
        this.id = id;
    }

    @Override
    public void setProvider(@NotNull Object object) {
        // Throws ClassCastException if the object is not a SearchableDataSource.
        dataSource = (SearchableDataSource)object;
    }

    @Override
    public boolean hasNewData() {
        // Reading and clearing under the lock means a hit added by the search thread sets the flag
        // either before the read or after the reset, so it is never lost.
        synchronized (lockObject) {
            boolean tmp = hasNewData;
            hasNewData = false;
            return tmp;
        }
    }

    @Override
    public boolean isSearchDone() {
        return searchDone;
    }

    @Override
    public void searchInProcess(@NotNull String value, @NotNull Locale locale, @NotNull String userModuleName,
            @NotNull SpecificTimeRange timeRange) {
        if (dataSource == null) {
            return;
        }
        BaseTextFilter filter = new BaseTextFilter();
        filter.setTextCondition(value, false);
        filter.setLocale(locale);
        SearchResult searchResult = dataSource.search(filter, timeRange);
        if (searchResult != null) {
            Iterator<? extends DataObject> it = searchResult.getResultIterator();
            // Thread.interrupted() also clears the interrupt status; on interruption the loop
            // stops, the hits gathered so far stay in items and searchDone is still set.
            while (!Thread.interrupted() && it.hasNext()) {
                // The lock is taken per hit rather than for the whole loop, so readers can
                // interleave with a long-running result iterator.
                synchronized (lockObject) {
                    items.add(it.next());
                    hasNewData = true;
                }
            }
        }
        searchDone = true;
    }

    @NotNull
    @Override
    public Collection<SearchResultEntry> getResults(@NotNull SpecificTimeRange timeRange, boolean partial) {
        List<SearchResultEntry> results = new ArrayList<SearchResultEntry>();
        synchronized (lockObject) {
            if (items.isEmpty()) {
                return Collections.emptyList();
            }
            int i = 0;
            // i counts the entries added so far; the break at MAX_NUM applies only to partial
            // requests.
            for (DataObject item : items) {
                if (partial && i >= MAX_NUM) {
                    break;
                }
                // Wrappers are built fresh on each call and carry the caller's time range, which
                // is later used to label the object.
                results.add(new DataSourceSearchResultEntry(item, timeRange));
                i++;
            }
        }

        // Callers get a read-only snapshot that later additions to items do not affect.
        return Collections.unmodifiableList(results);
    }

    @Override
    public int getResultsCount() {
        synchronized (lockObject) {
            return items.size();
        }
    }

    @NotNull
    @Override
    public String getTitle(@NotNull Locale locale) {
        return Constants.I18N.getHtmlString(locale, "dataSourceSearch");
    }

    @Override
    public String getTooltip(@NotNull Locale locale) {
        return getTitle(locale);
    }

    @NotNull
    @Override
    public String getId() {
        return id;
    }

    /**
     * Adapts one data object to the result-entry contract; the name comes from the object's label
     * in the given time range, the description from its type's display name.
     */
    private static class DataSourceSearchResultEntry implements SearchResultEntry {

        private final DataObject dataObject;

        private final SpecificTimeRange timeRange;

        private DataSourceSearchResultEntry(@NotNull DataObject dataObject, @NotNull SpecificTimeRange timeRange) {
            this.dataObject = dataObject;
            this.timeRange = timeRange;
        }

        @NotNull
        @Override
        public String getUniqueId() {
            return dataObject.getUniqueId();
        }

        @NotNull
        @Override
        public String getName(@NotNull Locale locale) {
            return dataObject.getLabel(locale, timeRange);
        }

        @Override
        public String getShortDescription(@NotNull Locale locale) {
            Type type = dataObject.getType();
            return TypeUtils.getTypeDisplayName(type, locale);
        }

        @Override
        public String getLongDescription(@NotNull Locale locale) {
            return getShortDescription(locale);
        }

        @Nullable
        @Override
        public String getImageUrl(@NotNull RenderContext renderContext) {
            // Returns null when no icon is found for the object; otherwise the image string may be
            // rewritten by the custom URL handler.
            final IconUtils.ImageDetails details = IconUtils.findImage(renderContext, dataObject, IconSize.normal, null);
            return details == null ? null : CustomURLHandler.checkAndProcessIfNeeded(renderContext,
                    details.getImageReference().getImageString());
        }

        @Override
        public int getHits() {
            return 1;
        }

        @Override
        public boolean newWindowMode() {
            return false;
        }

        @Override
        public SearchResultActionHandler getActionHandler() {
            // A new handler per call; as an inner class it reaches the enclosing entry's
            // dataObject.
            return new DynamicDSSearchResultActionHandler();
        }

        @Override
        public String getProviderName(@NotNull Locale locale) {
            return Constants.I18N.getHtmlString(locale, "dataSourceSearch");
        }

        @NotNull
        @Override
        public Object getItem() {
            return dataObject;
        }

        private class DynamicDSSearchResultActionHandler implements SearchResultActionHandler {

            @Override
            public String handleAction(@NotNull ActionContext actionContext, @NotNull Book book) throws IOException {
                Locale locale = actionContext.getLocale();
                Type type = dataObject.getType();
                // The localized type name is used only in the error message and log; the context
                // key is replaced with the unlocalized name inside the loop.
                String typeName = type.getName(locale);

                Reaction r = null;
                List<String> errors = actionContext.getErrors();
                String defaultContextKey = typeName;
                // Find a drilldown reaction for the object's type or one of its super types
                while (r == null && type != null) {
                    // After the loop the key holds the name of the type whose reaction was found:
                    // for an object of type B whose super type A has the drilldown reaction, the
                    // key ends as A's name.
                    defaultContextKey = type.getName();
                    r = ModuleManager.getTypeFlowReaction(type.getNamespace(), defaultContextKey, false,
                            PredefinedTag.drilldown.name());
                    type = type.getSuperType();
                }
                // Execute reaction if found
                if (r != null) {
                    SimpleContext context = new SimpleContext();
                    // The object is stored under the matched type's name, so the reaction sees it
                    // under the key it was defined for.
                    context.put(defaultContextKey, dataObject);
                    actionContext.setContext(context);
                    SearchExecutionHelper executionHelper = new SearchExecutionHelper(actionContext, book, dataObject);
                    // Returns the path of the book that shows the view, or null if the helper did
                    // not show one in the current book.
                    return executionHelper.execute(r);
                } else {
                    errors.add(Constants.I18N.getHtmlString(locale, "errorMissingReactionForType",
                            new Object[] { typeName }));
                    LOG.error("A valid flow reaction cannot be found through the type mapping for type of " + typeName + ".");
                }
                return null;
            }
        }
    }
}
