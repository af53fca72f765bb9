package com.raldaro.wcf.components.renderer.sql;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL column of the sample's table of renderers (system:sample.100, renderer system:sample.101) formats the stored SQL
 * through the SQL parser, the qp5app stand-in in stubs/qp5app: keywords in capitals, each main clause on its own line.
 */
public class SqlRendererTest {

    @BeforeClass
    public static void pointTheParserAtTheStandIn() {
        System.setProperty("wcf.qp5app.bin.dir", new File("stubs/qp5app/bin").getAbsolutePath());
    }

    @Test
    public void theStoredSqlIsFormattedByTheParser() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.100");
        String path = "/fragment" + PortalViews.path(page, "new TableViewComponent(") + "?_part=rows&VISIBLE_ROWS_PARAM=20";
        String rows = PortalViews.fragment(cookie, path, null);
        // The parser answers nothing while its process starts, and the renderer shows the text as stored meanwhile.
        for (int i = 0; i < 20 && !rows.contains("sqlkeyword"); i++) {
            Thread.sleep(500);
            rows = PortalViews.fragment(cookie, path, null);
        }
        assertTrue(rows, rows.contains("<span class=\"sqlkeyword\">SELECT</span> <span class=\"sqlidentifier\">name</span>"));
        assertTrue(rows, rows.contains("</span>\n<span class=\"sqlkeyword\">FROM</span> <span class=\"sqlidentifier\">items</span>"));
        assertTrue(rows, rows.contains("<span class=\"sqlliteral\">'view'</span>"));
    }
}
