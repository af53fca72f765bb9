package com.raldaro.wcf.components.table2.bean;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The bean tables of the sample module: the row table of view 189 sorts as a row table does, and the tree table of view
 * 190 draws its modules on the page and in its PDF output.
 */
public class BeanTablesTest {

    @Test
    public void theBeanTablesWorkAsTheirTables() throws Exception {
        String cookie = PortalServer.signIn();
        String rowTable = PortalViews.path(PortalViews.page(cookie, "system:sample.189"), "new TableViewComponent(");
        assertEquals(204, PortalServer.request("/fragment" + rowTable, cookie, "_action=sort&column=1").getResponseCode());
        assertThat(PortalViews.page(cookie, "system:sample.190"), containsString("new TreeTableViewComponent('"));
        assertThat(PortalViews.export("/pdf/system:sample.190"), containsString("Sample system:sample\n"));
    }
}
