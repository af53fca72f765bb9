package com.raldaro.wcf.components.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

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
 * The table of hosts (system:sample.260) of the sample data source (the stand-in for the monitoring server) draws each
 * host's cpu metric through the time-plot renderer (system:sample.115), on its page and in its PDF.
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
        // severity: the stored severity's icon
        assertTrue(rows, rows.contains("plain/normal11.png\" class=\"image-rendering\" width=\"11\" height=\"11\" alt=\"Normal\"/>"));
        // severity counts (fatal 1, critical 2, ...) in the theme's alarm count colours, a zero in the renderer's zero colours
        assertTrue(rows, rows.contains("background-color: #dc3912; padding: 0px 0.25em; \">2</span>"));
        assertTrue(rows, rows.contains(" color: gray; background-color: #eeeeee; padding: 0px 0.25em; \">0</span>"));
        // progress of the tracker of a count started in the background (function 240): its percentage bar
        assertTrue(rows, rows.contains("<table class=\"progressTable\" ><tr><td style=\"width: 3em; text-align: right;\">"));
        // style: a box of the theme palette's green, then the label
        assertTrue(rows, rows.contains("key=color-r16g150b24-size-w10h10\" alt=\"\" width=\"10\" height=\"10\"/>&nbsp;first"));
        // threshold: a run of each history value, coloured by the severity of the threshold that holds it; the last run
        // takes its own share only
        assertTrue(rows, rows.contains("background: #109618; position: relative; float: left;\" onmouseover=\"Tooltip.setupFromText(this, 'Normal 33%')"));
        assertTrue(rows, rows.contains("background: #ff6600; position: relative; float: left;\" onmouseover=\"Tooltip.setupFromText(this, 'Critical 33%')\" >&nbsp;</div></div>"));
        // metric bar and baseline: the metric's current value against its calibrated maximum and its baseline
        assertTrue(rows, rows.contains("class=\"value\">42.5</div>") && rows.contains(", false, 42.5, 100.0, [20.0, 40.0], [], false);"));
        // pulse gauge: its image, whose pulse moves at the speed of the stored metric's value (frames of an animated GIF)
        assertTrue(rows, rows.contains("style=\"width:60px; height:20px; background-image: url(/portal"));
        int image = rows.indexOf("background-image: url(/portal") + 29;
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(PortalServer.request(rows.substring(image, rows.indexOf(')', image)), cookie, null).getInputStream()));
        assertTrue(gif.getNumImages(true) > 1);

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
            assertTrue(text, text.contains("Running Low 1, 2, 0,") && text.contains("Stopped High 0, 0, 3,") && text.contains("42.5"));
        } finally {
            document.close();
        }
    }

    /** The count that the progress column starts in the background (function 239, through 240) ends with no SEVERE line. */
    @Test
    public void theTableRendersWithNoSevereLine() throws Exception {
        final List<String> severe = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(record.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);
        try {
            String cookie = PortalServer.signIn();
            String table = PortalViews.path(PortalViews.page(cookie, "system:sample.100"), "new TableViewComponent(");
            assertTrue(PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows", null).contains("progressTable"));
            // the count's four steps of a second
            Thread.sleep(5500);
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        assertTrue(severe.toString(), severe.isEmpty());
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

    @Test
    public void theHostsTableDrawsEachHostsMetricAsATimePlot() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.260");
        String rows = PortalViews.fragment(cookie, "/fragment" + PortalViews.path(page, "new TableViewComponent(") + "?_part=rows", null);
        // the lines of the histories on the 100 by 20 canvas, 0 to 100 high: system10's 10 to 40, system11's 80 to 70
        assertTrue(rows, rows.contains(">system10</div>") && rows.contains(",[[0,20,40,60,80,100]],\n[[17,15,16,14,15,12]],"));
        assertTrue(rows, rows.contains(">system11</div>") && rows.contains(",[[0,20,40,60,80,100]],\n[[5,8,6,9,7,6]],"));

        List<BufferedImage> plots = PortalViews.pdfImages("system:sample.260");
        assertEquals(2, plots.size());
        assertEquals(100, plots.get(0).getWidth());
    }
}
