package com.raldaro.wcf.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * A component's action over AJAX: a fragment request with "_action" runs the component's @ProcessAction handler, here the
 * sort of the sample's table, which then gives its rows in the new order. A form posts to its component's action URL, the
 * path followed by ".act"; a drop names the component the item is dragged from in "_dragSource".
 */
public class AjaxActionTest {

    @Test
    public void sortingTheTableByNameReordersItsRowsAndSortingAgainReversesThem() throws Exception {
        String cookie = PortalServer.signIn();
        String table = PortalPagesTest.tablePath(PortalPagesTest.page(cookie, "system:sample"));

        assertEquals(204, PortalServer.request("/fragment" + table, cookie, "_action=sort&column=1").getResponseCode());
        String rows = sortedRows(cookie, table);
        assertTrue(rows, rows.indexOf(">Chart<") < rows.indexOf(">Overview<") && rows.indexOf(">Overview<") < rows.indexOf(">Table<"));

        PortalServer.request("/fragment" + table, cookie, "_action=sort&column=1").getResponseCode();
        rows = sortedRows(cookie, table);
        assertTrue(rows, rows.indexOf(">Table<") < rows.indexOf(">Overview<") && rows.indexOf(">Overview<") < rows.indexOf(">Chart<"));
    }

    @Test
    public void sortingByAColumnPastTheLastUnsortsTheTable() throws Exception {
        String cookie = PortalServer.signIn();
        String table = PortalPagesTest.tablePath(PortalPagesTest.page(cookie, "system:sample"));
        PortalServer.request("/fragment" + table, cookie, "_action=sort&column=1").getResponseCode();
        sortedRows(cookie, table);

        assertEquals(200, PortalServer.request("/fragment" + table, cookie, "_action=sort&column=99").getResponseCode());
        // each row stands at its model index again
        String rows = PortalPagesTest.rows(cookie, table);
        assertTrue(rows, rows.contains("view-row-index=\"1\"  row-index=\"1\"") && rows.contains("view-row-index=\"2\"  row-index=\"2\""));
    }

    @Test
    public void theFilterFormPostedToItsActionUrlAppliesItsText() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalPagesTest.page(cookie, "system:sample.60");
        int start = page.indexOf("Portal.submitActionForm(this, '") + "Portal.submitActionForm(this, '".length();
        String url = page.substring(start, page.indexOf('\'', start)).replace("\\/", "/");
        assertTrue(url, url.endsWith(".act"));
        String answer = PortalViews.fragment(cookie, "/fragment" + url, "_action=apply&matchValues=tre");
        assertTrue(answer, answer.contains(" value=\"tre\"/>"));
        // A form in upload mode posts to the action URL of /page: the page is drawn after the action.
        answer = PortalViews.fragment(cookie, "/page" + url, "_action=apply&matchValues=loa");
        assertTrue(answer, answer.contains("<html") && answer.contains(" value=\"loa\"/>"));
    }

    @Test
    public void dataDroppedFromTheReportBuildersDataTreeBecomesAnInputOfTheReport() throws Exception {
        String cookie = PortalServer.signIn();
        String builder = PortalViews.path(PortalViews.page(cookie, "system:sample.10"), "new ReportBuilder");
        String tree = builder + "/dataTab/dataTree";
        assertTrue(PortalViews.fragment(cookie, "/fragment" + tree, null).contains("nodeid=\"system:system:sample.81\""));
        PortalServer.request("/fragment" + tree, cookie, "_action=select&selected=true&id=system:system:sample.81").getResponseCode();

        HttpURLConnection connection = PortalServer.request("/fragment" + builder, cookie, "_action=addContextInput&_dragSource=" + tree);
        assertEquals(200, connection.getResponseCode());
        assertEquals("[{\"key\":\"ModuleList\", \"name\":\"ModuleList\", \"type\":\"Module\", \"list\":true}]", connection.getHeaderField("X-JSON"));
    }

    /** The rows once the table's sort, which runs in the background, is done. */
    private static String sortedRows(String cookie, String table) throws Exception {
        for (int i = 0; i < 100; i++) {
            String rows = PortalPagesTest.rows(cookie, table);
            if (rows.contains(">Chart<")) {
                return rows;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the table's rows did not come back after the sort");
    }
}
