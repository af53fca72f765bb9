package com.raldaro.wcf.components.input.context;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's selections: the option selection (system:sample.133) offers its configured values, checks the one its
 * context selects and keeps the one picked (its "selection" action, which its flow answers with an update) checked when
 * drawn again; the single selection (system:sample.134) offers metadata2's modules by their ids; the time range selection
 * (system:sample.135), with no ranges of its own, offers the global ones. Each prints its label and current item as PDF.
 */
public class SelectionsTest {

    @Test
    public void theSelectionsOfferTheirItemsAndKeepTheOnePicked() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.133");
        assertTrue(page, page.contains("Metric:&nbsp;&nbsp;<input type=\"radio\"") && page.contains("checked=\"checked\" onclick=\"return Portal.fireAction('"));
        assertTrue(page, page.indexOf("checked") < page.indexOf(">cpu&nbsp;"));
        int start = page.indexOf("fireAction('", page.indexOf(">cpu&nbsp;")) + 12;
        String path = page.substring(start, page.indexOf('\'', start));
        String field = page.substring(page.indexOf("'", start + path.length() + 1) + 1, page.indexOf("=1'", start));
        PortalViews.fragment(cookie, "/fragment" + path, "_action=selection&" + field + "=1");
        String again = PortalViews.fragment(cookie, "/page" + path.substring(0, path.indexOf('/', 1)) + "/system:sample.133", null);
        assertTrue(again, again.contains("checked=\"checked\" onclick=\"return Portal.fireAction('" + path + "', '" + field + "=1', event)\">memory"));

        String modules = PortalViews.page(cookie, "system:sample.134");
        assertTrue(modules, modules.contains(">system:sample&nbsp;"));
        String ranges = PortalViews.page(cookie, "system:sample.135");
        assertTrue(ranges, ranges.contains(">Last 4 hours&nbsp;") && ranges.contains(">Last 7 days<"));

        assertTrue(PortalViews.pdf("system:sample.133").contains("Metric:  cpu"));
        assertTrue(PortalViews.pdf("system:sample.134").contains("Module: system:sample"));
        assertTrue(PortalViews.pdf("system:sample.135").contains("Range: Last 4 hours"));
    }
}
