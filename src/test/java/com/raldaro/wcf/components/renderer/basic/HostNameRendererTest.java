package com.raldaro.wcf.components.renderer.basic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample module's renderer system:sample.21, a host name renderer that keeps the host alone, renders the qualified ids
 * of the module's items in the table of view system:sample.20 up to their first dot: system:sample.1 shows as
 * system:sample.
 */
public class HostNameRendererTest {

    @Test
    public void theTableShowsEachItemsIdUpToItsFirstDot() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.20");
        int start = page.indexOf("new TableViewComponent('") + "new TableViewComponent('".length();
        String rows = PortalViews.fragment(cookie, "/fragment" + page.substring(start, page.indexOf('\'', start)) + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains(">system:sample</span>"));
        assertFalse(rows, rows.contains("system:sample.1"));
    }
}
