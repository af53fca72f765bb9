package com.raldaro.wcf.components.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's filter page (system:sample.60): the filter view (61) filters the module's items by name and hands what it
 * leaves to the table beside it (62) as its filtered items. The table first shows all the items; applying a text keeps the
 * text in the filter's form and configuration, and the table of the frame the action's answer redraws shows only the items
 * whose names hold it.
 */
public class FilterComponentTest {

    @Test
    public void applyingATextNarrowsTheTableFedByTheFilter() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.60");
        String rows = rows(cookie, page);
        assertTrue(rows, rows.contains(">Tree question</div>") && rows.contains(">Load</div>"));

        int start = page.indexOf("', '", page.indexOf("new FilterViewComponent(")) + 4;
        String filter = page.substring(start, page.indexOf('\'', start)).replace("\\/", "/");
        String answer = PortalViews.fragment(cookie, "/fragment" + filter, "_action=apply&matchValues=tre");
        assertTrue(answer, answer.contains("name=\"matchValues\"") && answer.contains(" value=\"tre\"/>"));

        rows = rows(cookie, answer);
        assertTrue(rows, rows.contains(">Tree question</div>") && rows.contains(">Tree table</div>"));
        assertFalse(rows, rows.contains(">Load</div>"));
    }

    /** The rows of the page's table, as the fragment the page's script asks for. */
    private static String rows(String cookie, String page) throws Exception {
        int start = page.indexOf("new TableViewComponent('") + "new TableViewComponent('".length();
        return PortalViews.fragment(cookie, "/fragment" + page.substring(start, page.indexOf('\'', start)) + "?_part=rows&VISIBLE_ROWS_PARAM=1000", null);
    }
}
