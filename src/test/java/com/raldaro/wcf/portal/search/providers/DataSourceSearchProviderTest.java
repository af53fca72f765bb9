/*
 * Tests a search over the home's metadata2 instance. The search helper first opens a page so the
 * program reads its portal configuration. It then creates the wcf.dataSourceSearch provider from
 * the Factory, points it at the "default" instance, and runs the search in the calling thread. The
 * names of the results are collected for the test to check.
 */
package com.raldaro.wcf.portal.search.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.portal.SearchProvider;
import com.raldaro.wcf.portal.SearchResultEntry;
import com.raldaro.wcf.portal.config.Factory;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The data source search provider (wcf.dataSourceSearch of META-INF/portal.xml) over the home's metadata2 instance, in
 * the started program: it finds the module items by name.
 */
public class DataSourceSearchProviderTest {

    private static final SpecificTimeRange TIME_RANGE = new SpecificTimeRange(new Date(0), new Date(), 60000L, 100);

    private static Set<String> search(String words) throws Exception {
        // a page of the program, whose book reads META-INF/portal.xml through its header
        PortalViews.page(PortalServer.signIn(), "system:sample.1");
        // The provider is created through the Factory by its configured name,
        // wcf.dataSourceSearch.
        SearchProvider provider = Factory.createSearchProvider("wcf.dataSourceSearch");
        provider.setProvider(DataSourceManager.getInstanceHandler("metadata2").getInstance("default"));
        // The search runs as user:admin with an English locale and the fixed time range.
        // isSearchDone is asserted right after, so the search has to finish within this call.
        provider.searchInProcess(words, Locale.ENGLISH, "user:admin", TIME_RANGE);
        assertTrue(provider.isSearchDone());
        // The TreeSet drops duplicate names and sorts the rest, so the assertion message lists
        // them in order.
        Set<String> names = new TreeSet<String>();
        for (SearchResultEntry entry : provider.getResults(TIME_RANGE, false)) {
            names.add(entry.getName(Locale.ENGLISH));
        }
        return names;
    }

    @Test
    public void aWordOfTheSampleModuleFindsItsItemsAndOneThatIsNowhereFindsNone() throws Exception {
        Set<String> found = search("export");
        assertTrue(found.toString(), found.contains("Items Export"));
        // A word that matches nothing yields an empty set, not an error.
        assertEquals(0, search("nowhere").size());
    }
}
