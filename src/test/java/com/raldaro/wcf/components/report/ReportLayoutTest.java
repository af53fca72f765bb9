/*
 * Checks the report of view system:sample.14 in two ways. It loads the signed-in page and compares
 * where the header text and the table header appear. It also fetches the PDF and XML exports with
 * Basic authentication through export. It then checks that the header appears once for each PDF
 * page, and that the PDF holds one line for each item the XML lists.
 */
package com.raldaro.wcf.components.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * The report of the sample module's view system:sample.14: its header, a page decoration, above its table of the module's
 * items, in rows 0 and 1 of the report's column.
 */
public class ReportLayoutTest {

    @Test
    public void theReportShowsItsHeaderAboveItsTable() throws Exception {
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.14");
        int header = page.indexOf("<span>Items of the sample module</span>");
        int table = page.indexOf("header-id=\"item\"");
        // header > 0 fails when the header text is absent (indexOf gives -1). header < table also
        // fails when the table header is missing, since table is then -1.
        assertTrue(page, header > 0 && header < table);
        assertTrue(page, page.contains("row: 0\"") && page.contains("row: 1\"") && page.contains("new ColumnLayout('"));
    }

    /**
     * Asserts status 200 for any path. Paths that don't start with "/pdf" come back as the UTF-8
     * body. A PDF comes back as its page count, a newline, then the text PDFBox extracts.
     */
    private static String export(String path) throws Exception {
        HttpURLConnection connection = PortalServer.request(path, null, null);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String("admin:admin".getBytes("UTF-8")));
        assertEquals(path, 200, connection.getResponseCode());
        if (!path.startsWith("/pdf")) {
            return new String(PortalServer.content(connection), "UTF-8");
        }
        assertEquals("application/pdf", connection.getContentType());
        PDDocument document = PDDocument.load(PortalServer.content(connection));
        try {
            // Putting the count first lets the caller read it from the first line: a two-page
            // report gives "2\n" followed by its text. The finally block closes the document even
            // when text extraction throws.
            return document.getNumberOfPages() + "\n" + new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    /** The report's PDF output: its header on each page, and each row of its table (the table's XML gives them). */
    @Test
    public void thePdfHoldsTheHeaderOnEachPageAndEachRowOfTheTable() throws Exception {
        String pdf = export("/pdf/system:sample.14");
        int pages = Integer.parseInt(pdf.substring(0, pdf.indexOf('\n')));
        // A report of 3 pages must hold the header text exactly 3 times.
        assertEquals(pdf, pages, StringUtils.countMatches(pdf, "Items of the sample module"));
        int rows = StringUtils.countMatches(export("/xml/system:sample.1"), "<property id=\"item\">");
        assertTrue(pdf, rows > 30);
        // The item count from the XML export of system:sample.1 must equal the number of PDF lines
        // that begin with "system:".
        assertEquals(pdf, rows, StringUtils.countMatches(pdf, "\nsystem:"));
        assertTrue(pdf, pdf.contains("\nsystem:sample.14 Printed Items\n"));
    }
}
