package com.raldaro.wcf.components.report;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The report of the sample module's view system:sample.14: its header, a page decoration, above its table of the module's
 * items, in rows 0 and 1 of the report's column.
 */
public class ReportLayoutTest {

    @Test
    public void theReportShowsItsHeaderAboveItsTable() throws Exception {
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.14");
        int header = page.indexOf("<span>Items of the sample module</span>");
        int table = page.indexOf("header-id=\"item\"");
        assertTrue(page, header > 0 && header < table);
        assertTrue(page, page.contains("row: 0\"") && page.contains("row: 1\"") && page.contains("new ColumnLayout('"));
    }
}
