package com.raldaro.wcf.components.table2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's row tables (system:sample.1 and .20): their rows can be selected, and the column customizer (its icon,
 * its popup, and the column details and export dialogs) changes the visible columns.
 */
public class RowTableViewComponentTest {

    @Test
    public void theRowsAreSelectableAndSelectAllSelectsThem() throws Exception {
        String cookie = PortalServer.signIn();
        String table = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.1"), "new TableViewComponent(");
        String rows = PortalViews.fragment(cookie, table + "?_part=rows", null);
        assertTrue(rows, rows.contains("selectable=\"true\"") && !rows.contains("selectable=\"false\""));

        PortalViews.fragment(cookie, table, "_action=SELECT_ALL");
        rows = PortalViews.fragment(cookie, table + "?_part=rows", null);
        assertTrue(rows, rows.contains("addDynamicSelection("));
    }

    @Test
    public void theColumnCustomizerHidesAColumnAndItsDialogsOpen() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.1");
        // A row table that the portal's wizard did not build leaves portal editing off, so it shows its customizer.
        assertTrue(page, page.contains("_TableCustomizer\""));
        String table = "/fragment" + PortalViews.path(page, "new TableViewComponent(");
        String customizer = PortalViews.fragment(cookie, table + "?_part=popupCustomizer", null);
        assertTrue(customizer, customizer.contains("Show columns") && customizer.contains("node-id=\"item\""));

        String tree = table + "/tableCustomizer" + table.substring(table.lastIndexOf('/')) + "_tableCustomizerTree";
        PortalServer.request(tree, cookie, "_action=TOGGLE_SELECT_ITEM&nodeId=item&selected=false").getResponseCode();
        PortalViews.fragment(cookie, table + "/tableCustomizer", "_action=CHANGE_VISIBLE_COLUMNS_ACTION");
        String rows = PortalViews.fragment(cookie, table + "?_part=rows", null);
        assertTrue(rows, rows.contains("column-id=\"name\""));
        assertFalse(rows, rows.contains("column-id=\"item\""));

        String other = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.20"), "new TableViewComponent(");
        String details = PortalViews.fragment(cookie, other + "?_part=columnsDetailsDialog", null);
        assertTrue(details, details.contains("<div class=\"title\">Choose the column details</div>"));
        String export = PortalViews.fragment(cookie, other + "?_part=exportDialog&type=csv", null);
        assertTrue(export, export.contains("<div class=\"title\">Choose the columns to export</div>"));
    }
}
