package com.raldaro.wcf.components.export;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The export view of the sample module (system:sample.18): its page links its XML data and schema and previews its rows, the
 * module's items; its XML data holds their names.
 */
public class ExportViewTest {

    @Test
    public void theExportViewPreviewsAndExportsTheModulesItems() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.18");
        assertTrue(page, page.contains("<a href=\"/portal/xml/system:sample.18\">") && page.contains("<a href=\"/portal/xml/system:sample.18?_schema\">"));
        String table = page.substring(page.indexOf("new LargeDataTable('")).split("'")[1];
        String rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=100", null);
        assertTrue(rows, rows.contains(">Items Export<"));

        String xml = PortalViews.fragment(cookie, "/xml/system:sample.18", null);
        assertTrue(xml, xml.contains("Items Export") && xml.contains("Printed Items"));
        String schema = PortalViews.fragment(cookie, "/xml/system:sample.18?_schema", null);
        assertTrue(schema, schema.contains("name"));
    }
}
