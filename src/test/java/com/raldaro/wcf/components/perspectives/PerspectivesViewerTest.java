package com.raldaro.wcf.components.perspectives;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The perspectives viewer of the sample module (view 211) over the stored perspectives perspective-places and
 * perspective-hosts: its tiles carry each perspective's counts, the first by order is picked, and its overview (view 212)
 * lists that perspective's objects; a tile's selection action picks another perspective and severity, whose objects the
 * overview lists then.
 */
public class PerspectivesViewerTest {

    @Test
    public void tilesShowTheStoredPerspectivesAndASelectionPicksOne() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.211");
        assertTrue(page, page.contains("', 'places', 'none', [{id:'places', name:'Places', order:1, iconL:'', iconS:'', total:'2', "
                + "counts:['0', '0', '1', '1']}, {id:'hosts', name:'Hosts', order:2, iconL:'', iconS:'', total:'1', "
                + "counts:['0', '1', '0', '0']}], 'critical', false)"));
        String table = "/fragment" + PortalViews.path(page, "new TableViewComponent(");
        String rows = PortalViews.fragment(cookie, table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains(">Toronto</div>") && rows.contains(">Halifax</div>"));

        String viewer = "/fragment" + PortalViews.path(page, "new PerspectivesViewer(");
        String selected = PortalViews.fragment(cookie, viewer, "_action=selection&id=hosts&severity=critical");
        assertTrue(selected, selected.contains(".reloadTiles('hosts', 'critical', [{id:'places'"));
        rows = PortalViews.fragment(cookie, table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains(">sample</div>") && !rows.contains(">Toronto</div>"));
    }
}
