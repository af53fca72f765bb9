package com.raldaro.wcf.components.renderer;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * The sample's table of renderers (system:sample.100) over the stored rows renderers-first and renderers-second: each
 * column shows its value through one of the sample's renderers, in the table's rows and in the view's PDF export (the
 * timeline's segments once the page's time range holds the stored history).
 * A value that fails (system:sample.272) shows its error's text through the home's default error renderer
 * (system:sample.271).
 */
public class RenderersTableTest {

    @Test
    public void theTableShowsEachValueThroughItsRenderer() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.100");
        String table = PortalViews.path(page, "new TableViewComponent(");
        String rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        // number percent (42.5 of 100) and number bar (150 of the configured maximum 200)
        assertTrue(rows, rows.contains("width: 42%; height: 10px; background-color: #3366cc;"));
        assertTrue(rows, rows.contains("width: 75%; height: 10px; background-color: #3366cc;"));
        // state (the stored "ok" and "failed"), range (42.5 below 50, 75 above)
        assertTrue(rows, rows.contains(">Running</div>") && rows.contains(">Stopped</div>"));
        assertTrue(rows, rows.contains(">Low</div>") && rows.contains(">High</div>"));
        // severity of a value that is no state: its null renderer, the null image renderer
        assertTrue(rows, rows.contains(">No severity</div>"));
        // severity counts (fatal 1, critical 2, ...) in the theme's alarm count colours
        assertTrue(rows, rows.contains("background-color: #dc3912; padding: 0px 0.25em; \">2</span>"));
        // progress of no tracker: the spinner
        assertTrue(rows, rows.contains("/images/busy/medium.gif"));
        // style: a box of the theme palette's green, then the label
        assertTrue(rows, rows.contains("key=color-r16g150b24-size-w10h10\" alt=\"\" width=\"10\" height=\"10\"/>&nbsp;first"));
        // threshold: up, up, up, down takes three quarters, then one quarter
        assertTrue(rows, rows.contains("' 75%')\" >&nbsp;</div><div style=\"width: 25%;"));
        // metric bar and baseline: the metric's current value against its calibrated maximum and its baseline
        assertTrue(rows, rows.contains("class=\"value\">42.5</div>") && rows.contains(", false, 42.5, 100.0, [20.0, 40.0], [], false);"));
        // pulse gauge: its image
        assertTrue(rows, rows.contains("style=\"width:60px; height:20px; background-image: url("));

        // timeline: the metric's history, once the page's time range holds it
        PortalViews.fragment(cookie, "/fragment" + table.substring(0, table.indexOf("/0/")) + "/0",
                "_action=setCustomTimeRange&fromDate=1/1/26+12:00:00+PM&toDate=1/1/26+12:30:00+PM&granularity=-1");
        rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=20", null);
        assertTrue(rows, rows.contains("Segment contains: &lt;br\\/&gt;1\\/1\\/26 12:00 PM - 1\\/1\\/26 12:10 PM 30.0"));

        HttpURLConnection pdf = PortalServer.request("/pdf/system:sample.100", null, null);
        pdf.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String("admin:admin".getBytes("UTF-8")));
        PDDocument document = PDDocument.load(PortalServer.content(pdf));
        try {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.contains("Running Low No severity") && text.contains("Stopped High No severity") && text.contains("42.5"));
        } finally {
            document.close();
        }
    }

    @Test
    public void aValueThatFailsShowsItsErrorThroughTheDefaultErrorRenderer() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.272");
        String table = PortalViews.path(page, "new TableViewComponent(");
        String rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows", null);
        // a path past the name's string, through the global option default_short_error_renderer
        assertTrue(rows, rows.contains("<span class=\"errorMessage\" style=\" white-space: nowrap; \">Leaf element (of type java.lang.String) found in element 2 of XPath name/length"));
    }
}
