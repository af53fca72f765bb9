package com.raldaro.wcf.components.syndication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's syndication view (system:sample.223) shows the stored feed sample-feed: its title and description over
 * its items, each with its title, published date and description, on its page and as RSS (/feed/VIEW). Its
 * feedItemSelection action finds an item of a data source by its unique id and runs the view's update; an id the data
 * source does not know breaks the flow (no content).
 */
public class SyndicationTest {

    @Test
    public void theFeedShowsItsItemsAndAnItemOfADataSourceIsSelected() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.223");
        assertTrue(page, page.contains("Sample news</a></div><div class=\"feedDescription\">What changed in the sample module</div>"));
        assertTrue(page, page.contains("Maps added</a> <span class=\"feedItemDate\">1/2/26 12:00:00 PM</span>"
                + "<div class=\"feedItemDescription\">The maps mark the stored places.</div>"));

        String feed = PortalViews.export("/feed/system:sample.223");
        assertTrue(feed, feed.contains("<title>Sample news</title>") && feed.contains("<title>Maps added</title>")
                && feed.contains("<pubDate>Fri, 02 Jan 2026 12:00:00 GMT</pubDate>"));

        String view = "/fragment" + PortalViews.path(page, "Portal.fireAction(");
        String item = "_action=feedItemSelection&dataSourceType=metadata2&dataSourceId=default&uniqueId=module%7C";
        String selected = PortalViews.fragment(cookie, view, item + "system%3Asample");
        assertTrue(selected, selected.contains("<timeRangeMenu>"));
        assertEquals(204, PortalServer.request(view, cookie, item + "system%3Anone").getResponseCode());
    }
}
