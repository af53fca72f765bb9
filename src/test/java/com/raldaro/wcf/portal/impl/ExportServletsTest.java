/*
 * Requests the export servlets of the running program for views of the sample module, and parses
 * each answer with the library of its format. PDFBox extracts text from /pdf and POI reads /excel.
 * /xml gets a DOM parse plus text checks, and Rome reads /feed. export builds every request and
 * adds a BASIC Authorization header only when signedIn is set; pdfText turns PDF bytes into plain
 * text. Errors differ by format. An unknown view gives status 500 from /xml, a PDF with the
 * message from /pdf, and an error feed from /feed. A request without credentials gets 401 and a
 * challenge.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.PortalServer;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;

/**
 * The exports of the sample module's table view (the views of the module, by id and name) through the program in its
 * host: /pdf, /excel, /xml and /feed, behind BASIC sign-in.
 */
public class ExportServletsTest {

    /**
     * The sample's table view; its row for system:sample.2, named Chart, is what the format tests
     * look for.
     */
    private static final String TABLE = "/system:sample.1";

    /**
     * The header must be added before the caller reads the status, type or content, because
     * HttpURLConnection sends the request at that point.
     */
    private static HttpURLConnection export(String path, boolean signedIn) throws Exception {
        HttpURLConnection connection = PortalServer.request(path, null, null);
        if (signedIn) {
            // BASIC credentials are the user name and password joined by a colon and encoded in
            // Base64.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String("admin:admin".getBytes("UTF-8")));
        }
        return connection;
    }

    /**
     * The document is closed in finally even when text extraction fails.
     */
    private static String pdfText(byte[] content) throws Exception {
        PDDocument document = PDDocument.load(content);
        try {
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    @Test
    public void pdfHoldsTheTable() throws Exception {
        HttpURLConnection connection = export("/pdf" + TABLE, true);
        assertEquals("application/pdf", connection.getContentType());
        // The extracted text holds a row's cells separated by a space.
        assertThat(pdfText(PortalServer.content(connection)), containsString("system:sample.2 Chart"));
    }

    @Test
    public void excelHoldsTheTable() throws Exception {
        HttpURLConnection connection = export("/excel" + TABLE, true);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", connection.getContentType());
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(PortalServer.content(connection)));
        Sheet sheet = workbook.getSheetAt(0);
        StringBuilder rows = new StringBuilder();
        // getLastRowNum is zero-based, so the <= bound includes the last row; each row up to it
        // must exist.
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            rows.append(sheet.getRow(r).getCell(0)).append('|').append(sheet.getRow(r).getCell(1)).append('\n');
        }
        assertThat(rows.toString(), containsString("system:sample.2|Chart\n"));
    }

    @Test
    public void xmlHoldsTheTable() throws Exception {
        HttpURLConnection connection = export("/xml" + TABLE, true);
        assertThat(connection.getContentType(), containsString("text/xml"));
        String xml = new String(PortalServer.content(connection), "UTF-8");
        // The parse fails the test unless the export is well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        // A row's properties follow in column order, item then name, each on its own line.
        assertThat(xml, containsString("<property id=\"item\">system:sample.2</property>\n<property id=\"name\">Chart</property>"));
    }

    /** The tree table's XML opens the component's element once and closes each element it opens. */
    @Test
    public void xmlOfATreeTableHoldsTheComponentOnce() throws Exception {
        String xml = new String(PortalServer.content(export("/xml/system:sample.46", true)), "UTF-8");
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        String start = "<object type=\"wcf.table.tree-table\" id=\"system:sample.46\" label=\"Tree table\">\n";
        // Equal first and last positions mean the opening element appears at most once; the next
        // assertion requires it to be there.
        assertEquals(xml.indexOf(start), xml.lastIndexOf(start));
        // The tree table's Children object must come directly after the component's opening
        // element.
        assertThat(xml, containsString(start + "<object type=\"wcf.table.tree-table:Children\""));
    }

    /**
     * The tree's PDF holds its nodes, the page decoration's its text, and the text input's (no PDF output) says so: their
     * types have the background the PDF root reads.
     */
    @Test
    public void pdfOfTheTreeAndOfThePageDecorationHoldsTheirContent() throws Exception {
        assertThat(pdfText(PortalServer.content(export("/pdf/system:sample.41", true))), containsString("Global time ranges"));
        assertThat(pdfText(PortalServer.content(export("/pdf/system:sample.16", true))), containsString("Items of the sample module"));
        assertThat(pdfText(PortalServer.content(export("/pdf/system:sample.48", true))), containsString("The view Name cannot be exported as PDF."));
    }

    /** ?_schema gives an xs:schema naming the columns, of a row table and of a tree table. */
    @Test
    public void schemaOfATableAndOfATreeTableNamesTheirColumns() throws Exception {
        String table = new String(PortalServer.content(export("/xml" + TABLE + "?_schema", true)), "UTF-8");
        assertThat(table, containsString("<xs:schema"));
        // The schema lists the column ids as enumeration values in column order.
        assertThat(table, containsString("<xs:enumeration value=\"item\"/>\n<xs:enumeration value=\"name\"/>"));
        String treeTable = new String(PortalServer.content(export("/xml/system:sample.46?_schema", true)), "UTF-8");
        assertThat(treeTable, containsString("<xs:enumeration value=\"name\"/>\n<xs:enumeration value=\"id\"/>"));
    }

    /** A table without data (62, fed by a filter that has not run) exports the message of the home's default null renderer. */
    @Test
    public void aTableWithoutDataExportsTheDefaultNullRenderersMessage() throws Exception {
        assertThat(new String(PortalServer.content(export("/xml/system:sample.62", true)), "UTF-8"), containsString("<message></message>"));
    }

    /** No view component of the program writes feed entries: the channel names the view the feed is not given for. */
    @Test
    public void feedIsAnRssChannelNamingTheView() throws Exception {
        HttpURLConnection connection = export("/feed" + TABLE, true);
        assertThat(connection.getContentType(), containsString("text/xml"));
        SyndFeed feed = new SyndFeedInput().build(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        assertEquals("rss_2.0", feed.getFeedType());
        assertEquals("The view Table cannot be given as a feed.", feed.getDescription());
    }

    @Test
    public void anUnknownViewIsAnErrorInEachFormat() throws Exception {
        // A missing view id in the known module is answered with status 500 by /xml.
        assertEquals(500, export("/xml/system:sample.99", true).getResponseCode());
        HttpURLConnection pdf = export("/pdf/system:nosuch.1", true);
        // The PDF export returns a PDF that holds the error message instead of an error status.
        assertThat(pdfText(PortalServer.content(pdf)), containsString("View not found: system:nosuch.1"));
        HttpURLConnection feed = export("/feed/system:nosuch.1", true);
        assertThat(feed.getContentType(), containsString("text/xml"));
        SyndFeed error = new SyndFeedInput().build(new InputStreamReader(feed.getInputStream(), "UTF-8"));
        assertEquals("Feed not available", error.getTitle());
        assertEquals("View not found: system:nosuch.1", error.getDescription());
    }

    @Test
    public void anExportWithoutSignInIsRefused() throws Exception {
        // Without the Authorization header, the servlet refuses the request and asks for BASIC
        // sign-in.
        HttpURLConnection connection = export("/excel" + TABLE, false);
        assertEquals(401, connection.getResponseCode());
        assertEquals("Basic realm=\"Portal\"", connection.getHeaderField("WWW-Authenticate"));
    }
}
