package com.raldaro.wcf.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * A component's action over AJAX: a fragment request with "_action" runs the component's @ProcessAction handler, here the
 * sort of the sample's table, which then gives its rows in the new order.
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
