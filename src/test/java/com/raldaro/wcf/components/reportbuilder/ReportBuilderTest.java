package com.raldaro.wcf.components.reportbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The report builder of the sample module's report view (system:sample.10): it shows the report's table view as a reportlet
 * between its header and footer, and its addPageBreak action adds a page break to the report.
 */
public class ReportBuilderTest {

    @Test
    public void theReportShowsItsViewsAndAPageBreakAddedToIt() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.10");
        assertTrue(page, page.contains("<div class=\"viewName\">Table</div>"));
        assertTrue(page, page.contains("_pheader\" class=\"decorationReportlet\"") && page.contains("_pfooter\" class=\"decorationReportlet\""));

        String builder = PortalViews.path(page, "new ReportBuilder");
        HttpURLConnection connection = PortalServer.request("/fragment" + builder, cookie, "_action=addPageBreak");
        assertEquals(200, connection.getResponseCode());
        String portlet = connection.getHeaderField("X-WCF-PortletId");
        assertTrue(new String(PortalServer.content(connection), "UTF-8").contains("<div class=\"pageBreak\">"));
        page = PortalViews.fragment(cookie, "/page" + builder.substring(0, builder.indexOf("/0/")), null);
        assertTrue(page, page.indexOf("<div class=\"viewName\">Table</div>") < page.indexOf("id=\"" + portlet + "\""));
    }

    /** A reportlet's Preview control (showPreview on the reportlet) answers its view (the table, under the preview's path) in the preview box. */
    @Test
    public void theTablesPreviewShowsItsView() throws Exception {
        String cookie = PortalServer.signIn();
        String builder = PortalViews.path(PortalViews.page(cookie, "system:sample.10"), "new ReportBuilder");
        HttpURLConnection connection = PortalServer.request("/fragment" + builder + "/11", cookie, "_action=showPreview");
        String preview = new String(PortalServer.content(connection), "UTF-8");
        assertTrue(preview, preview.contains("<label>Preview</label>") && preview.contains(builder + "/11/preview/root/system:sample.1/"));
    }

    /** The report's header has a PDF part (its type holds the background the PDF root reads), and its root a properties dialog. */
    @Test
    public void theHeaderRendersAsPdfAndTheRootsPropertiesDialogOpens() throws Exception {
        String cookie = PortalServer.signIn();
        String builder = PortalViews.path(PortalViews.page(cookie, "system:sample.10"), "new ReportBuilder");
        HttpURLConnection pdf = PortalServer.request("/fragment" + builder + "/header?_part=pdf", cookie, null);
        assertTrue(pdf.getContentType(), pdf.getContentType().startsWith("application/pdf"));
        assertTrue(new String(PortalServer.content(pdf), "ISO-8859-1").startsWith("%PDF"));

        String dialog = PortalViews.fragment(cookie, "/fragment" + builder.substring(0, builder.indexOf("/0/") + 2) + "/wcf.editViewProperties", null);
        assertTrue(dialog, dialog.contains("name=\"orientation\"") && dialog.contains(">Landscape") && !dialog.contains("???"));
    }
}
