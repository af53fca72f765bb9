package com.raldaro.wcf.components.quickview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The quick view of the sample module (view 214) over the domain association 215 (sample.rows): its table lists the
 * stored rows with their state and amount, and the summary of all of them is view 218; a row picked (selectObject) shows
 * the summary view 219 of its type's summary association 217, and explore opens that association's drill-down view; 219
 * shown alone, with no row, names its empty field.
 */
public class QuickViewTest {

    @Test
    public void aPickedRowShowsItsSummary() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.214");
        assertTrue(page, page.contains("class=\"questionTitle\">Stored rows</div>")
                && page.contains("Summary of all Stored rows") && page.contains("<span>The stored rows</span>"));
        String view = "/fragment" + PortalViews.path(page, "new QuickView(");
        String rows = PortalViews.fragment(cookie, view + "/qvObjectsTable?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains("rule-severity/plain/none11.png") && rows.contains(">50</span>") && rows.contains(">second</div>"));

        assertEquals(204, PortalServer.request(view + "/qvObjectsTable", cookie, "_action=selectItem&rowIndex=1&selected=true").getResponseCode());
        String summary = PortalViews.fragment(cookie, view, "_action=selectObject&index=1");
        assertTrue(summary, summary.contains("<span>update items set name = 'b' where id = 2</span>")
                && summary.contains("<span class=\"title\">Stored row</span>"));
        assertTrue(PortalViews.fragment(cookie, view, "_action=explore").contains("title=\"Renderers - Portal\""));
        String alone = PortalViews.page(cookie, "system:sample.219");
        assertTrue(alone, alone.contains("<span class=\"errorMessage\">No value for center</span>"));
    }
}
