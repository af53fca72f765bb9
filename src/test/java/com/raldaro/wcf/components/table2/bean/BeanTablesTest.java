package com.raldaro.wcf.components.table2.bean;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The bean tables of the sample module: the row tables of views 189 and 191 (cells edited in place) sort as a row table
 * does, and the tree tables of views 190 and 192 draw their modules on the page and in their PDF output.
 */
public class BeanTablesTest {

    @Test
    public void theBeanTablesWorkAsTheirTables() throws Exception {
        String cookie = PortalServer.signIn();
        for (String view : new String[] {"189", "191"}) {
            String rowTable = PortalViews.path(PortalViews.page(cookie, "system:sample." + view), "new TableViewComponent(");
            assertEquals(204, PortalServer.request("/fragment" + rowTable, cookie, "_action=sort&column=1").getResponseCode());
            assertThat(PortalViews.fragment(cookie, "/fragment" + rowTable + "?_part=rows", null), containsString("<div column-id=\"name\""));
        }
        for (String view : new String[] {"190", "192"}) {
            assertThat(PortalViews.page(cookie, "system:sample." + view), containsString("new TreeTableViewComponent('"));
            assertThat(PortalViews.export("/pdf/system:sample." + view), containsString("Sample system:sample\n"));
        }
    }
}
