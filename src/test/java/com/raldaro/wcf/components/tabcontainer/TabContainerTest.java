package com.raldaro.wcf.components.tabcontainer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's tab view (system:sample.40) shows a tab for each of its windows, the tree and the table, with the first one's
 * contents; selecting the second tab (the "selectTab" action) gives the table.
 */
public class TabContainerTest {

    @Test
    public void theTabsShowTheFirstWindowAndSelectingTheSecondGivesTheTable() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.40");
        assertTrue(page, page.contains("'1', [{id:'1', label:'Tree'}, {id:'2', label:'Table'}]"));
        assertTrue(page, page.contains(">Modules</span>"));
        assertFalse(page, page.contains("header-id=\"item\""));

        int start = page.indexOf("path:'") + "path:'".length();
        String tabs = page.substring(start, page.indexOf('\'', start));
        String tab = PortalViews.fragment(cookie, "/fragment" + tabs, "_action=selectTab&id=2");
        assertTrue(tab, tab.contains("header-id=\"item\"") && !tab.contains(">Modules</span>"));
    }
}
