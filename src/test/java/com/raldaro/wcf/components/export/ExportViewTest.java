package com.raldaro.wcf.components.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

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
        String rows = PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=200", null);
        assertTrue(rows, rows.contains(">Items Export<"));

        String xml = PortalViews.fragment(cookie, "/xml/system:sample.18", null);
        assertTrue(xml, xml.contains("Items Export") && xml.contains("Printed Items"));
        String schema = PortalViews.fragment(cookie, "/xml/system:sample.18?_schema", null);
        assertTrue(schema, schema.contains("name"));
    }

    /** "Save as report" of the export wizard stores the export as a report of the user's module; its PDF holds the rows. */
    @Test
    public void saveAsReportStoresTheExportAsAReportThatPrintsItsRows() throws Exception {
        String cookie = PortalServer.signIn();
        String table = PortalViews.path(PortalViews.page(cookie, "system:sample.18"), "new LargeDataTable");
        String root = table.substring(0, table.lastIndexOf('/'));
        String wizard = PortalViews.fragment(cookie, "/fragment" + root + "?_part=exportWizard", null);
        assertTrue(wizard, wizard.contains("name=\"saveAsReport\"") && !wizard.contains("???") && !wizard.contains("{0}"));
        String report = PortalViews.fragment(cookie, "/fragment" + root, "_action=saveReport");
        String module = IOUtils.toString(Registry.getInstance(PersistenceService.class).get("user:admin", ModuleManager.WCF_DEFINITION), "UTF-8");
        assertTrue(module, module.matches("(?s).*display-name=\"Items Export\"[^>]*component=\"wcf.report-builder\".*"));
        String pdf = PortalViews.pdf("user:admin." + StringUtils.substringBetween(report, "/user:admin.", "/"));
        assertTrue(pdf, pdf.contains("Printed Items") && !pdf.contains("Unsupported"));
    }

    /**
     * A session that opens the sample's overview (a table and a chart), draws the chart and prints a chart and a table finds
     * each string bundle of the data types and each theme style that it reads: none is logged missing.
     */
    @Test
    public void theSamplesPagesAndTheirPdfFindEveryStringBundleAndThemeStyle() throws Exception {
        final List<String> missing = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                String message = String.valueOf(record.getMessage());
                if (message.startsWith("Can't find resource bundle") || message.startsWith("No path matching")) {
                    missing.add(message);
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
            String page = PortalViews.page(cookie, "system:sample");
            String chart = page.substring(page.indexOf("new Chart('")).split("'")[5].substring("/portal".length());
            PortalViews.fragment(cookie, chart + "?_part=chartLayout&layout=true", null);
            PortalServer.content(PortalServer.request(chart + "?_part=chartImage", cookie, null));
            PortalViews.pdf("system:sample.2");
            assertTrue(PortalViews.pdf("system:sample.80").contains("Items Export"));
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        assertTrue(missing.toString(), missing.isEmpty());
    }

    /**
     * The export wizard's PDF report of table 1 prints the table alone when the texts are left empty; else it prints the typed
     * title, the before text, the table's rows and the after text in the preview's order, and so does the report saved from it.
     */
    @Test
    public void theWizardsPdfReportPrintsItsTitleAndTextsAroundTheView() throws Exception {
        String cookie = PortalServer.signIn();
        String root = PortalViews.path(PortalViews.page(cookie, "system:sample.1"), "new TableViewComponent");
        root = "/fragment" + root.substring(0, root.lastIndexOf('/'));
        String plain = wizardReport(cookie, root, "", "", "");
        assertTrue(plain, plain.startsWith("Table") && !plain.contains("Opening note") && !plain.contains("Closing note"));
        String pdf = wizardReport(cookie, root, "Walrus Summary Q3", "Opening note alpha", "Closing note omega");
        String report = PortalViews.fragment(cookie, root, "_action=saveReport");
        String saved = text(PortalServer.request("/pdf/user:admin." + StringUtils.substringBetween(report, "/user:admin.", "/"), cookie, null));
        String module = IOUtils.toString(Registry.getInstance(PersistenceService.class).get("user:admin", ModuleManager.WCF_DEFINITION), "UTF-8");
        assertTrue(module, module.contains("Closing note omega"));
        for (String text : new String[] {pdf, saved}) {
            int before = text.indexOf("Opening note alpha");
            assertTrue(text, text.startsWith("Walrus Summary Q3") && before > 0 && before < text.indexOf("Item Name")
                    && text.lastIndexOf("Items Export") < text.indexOf("Closing note omega"));
        }
    }

    /** The export wizard's PDF report of a view that holds a context of its own (the check box 138 on the stored host). */
    @Test
    public void theWizardsPdfReportOfAViewWithAContextPrintsIt() throws Exception {
        String cookie = PortalServer.signIn();
        String root = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.138"), "new InputComponent");
        String pdf = wizardReport(cookie, root, "Host Check", "Opening note", "Closing note");
        assertTrue(pdf, pdf.startsWith("Host Check") && pdf.contains("Monitored") && pdf.indexOf("Opening note") < pdf.indexOf("Closing note"));
    }

    /** The text of the PDF report that the export wizard of the component at the root path makes with the given title and texts. */
    private static String wizardReport(String cookie, String root, String title, String before, String after) throws Exception {
        PortalViews.fragment(cookie, root + "?_part=exportWizard", null);
        PortalViews.fragment(cookie, root + "/exportWizard", "_action=next&exportType=pdfReport");
        PortalViews.fragment(cookie, root + "/exportWizard", "_action=next&reportTitle=" + title + "&beforeText=" + before + "&afterText=" + after);
        assertEquals(204, PortalServer.request(root + "/exportWizard", cookie, "_action=finish").getResponseCode());
        return text(PortalServer.request(root + "?_part=exportFromWizard", cookie, null));
    }

    /** The text of the PDF answered, each page's in the order of its lines. */
    private static String text(HttpURLConnection connection) throws Exception {
        assertEquals("application/pdf", connection.getContentType().split(";")[0]);
        PDDocument document = PDDocument.load(PortalServer.content(connection));
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        } finally {
            document.close();
        }
    }
}
