package com.raldaro.wcf.components.table2.treetable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * The sample's tree table (system:sample.46) shows the modules as the rows of its tree, with their columns; expanding a
 * module (the tree's expand action) adds the rows of the lists it holds, which the table's rows then show. A node can be
 * selected, and the filter of a node's menu narrows the table to the objects below it that match and clears again.
 */
public class TreeTableViewComponentTest {

    private static final String MODULE = "system:sample.46:Root::default:module|system:sample";

    @Test
    public void theTreeTableShowsTheModuleAndExpandingItAddsItsViews() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.46");
        assertTrue(page, page.contains("header-id=\"name\"") && page.contains("header-id=\"id\""));
        String table = PortalViews.path(page, "new TreeTableViewComponent(");
        String rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains(">Sample</td>") && rows.contains(">system:sample</div>"));
        assertFalse(rows, rows.contains(">Views</td>"));

        // the table's tree has the table's id
        String tree = table + table.substring(table.lastIndexOf('/'));
        PortalViews.fragment(cookie, "/fragment" + tree, "_action=EXPAND_TREE_TABLE_NODE_ACTION&id="
                + URLEncoder.encode("system:sample.46:Root::default:module|system:sample", "UTF-8"));
        rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains(">Sample</td>") && rows.contains(">Views</td>"));
    }

    @Test
    public void aNodeIsSelectable() throws Exception {
        String cookie = PortalServer.signIn();
        String table = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.46"), "new TreeTableViewComponent(");
        String rows = PortalViews.fragment(cookie, table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains("selectable=\"true\"") && !rows.contains("selectable=\"false\""));

        PortalServer.request(table, cookie, "_action=selectItem&selected=true&nodeId=" + URLEncoder.encode(MODULE, "UTF-8"))
                .getResponseCode();
        rows = PortalViews.fragment(cookie, table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains("TreeTable.addDynamicSelection("));
    }

    @Test
    public void theNodeFilterAppliesAndClears() throws Exception {
        String cookie = PortalServer.signIn();
        String table = PortalViews.path(PortalViews.page(cookie, "system:sample.46"), "new TreeTableViewComponent(");
        // the filter belongs to the table's view, the table's parent
        String view = "/fragment" + table.substring(0, table.lastIndexOf('/'));
        String menu = PortalViews.fragment(cookie, view + "?_part=filterMenu&nodeId=" + URLEncoder.encode(MODULE, "UTF-8"), null);
        assertTrue(menu, menu.contains("name=\"searchField\""));

        String filtered = PortalViews.fragment(cookie, view + "/filterForm", "_action=apply&searchField=Tree");
        assertTrue(filtered, filtered.contains("header-id=\"name\"") && filtered.contains("value=\"Tree\""));
        // the filtered table's script starts its search at its own filter form
        int start = filtered.indexOf("','", filtered.indexOf("LargeDataTreeTable.startDelayFiltering(")) + 3;
        PortalViews.fragment(cookie, "/fragment" + filtered.substring(start, filtered.indexOf('\'', start)), "_action=apply&searchField=Tree");
        String rows = "";
        // the search runs in the background and adds each match as it finds it
        for (int i = 0; i < 20 && !rows.contains(">system:sample.46</div>"); i++, Thread.sleep(250)) {
            rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        }
        assertTrue(rows, rows.contains(">system:sample.41</div>") && rows.contains(">system:sample.46</div>")
                && !rows.contains(">system:sample</div>"));

        String cleared = PortalViews.fragment(cookie, view + "/filterForm", "_action=clear");
        assertTrue(cleared, cleared.contains("header-id=\"name\"") && !cleared.contains("value=\"Tree\""));
        rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains(">system:sample</div>") && !rows.contains(">system:sample.41</div>"));
    }
}
