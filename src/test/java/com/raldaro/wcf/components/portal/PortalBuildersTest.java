package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.components.portal.wizards.panels.SelectObjectsPanel;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The portal builders, run by a signed-in user from a page of the sample module as the page's scripts run them: a
 * wizard's panels are shown, their input posted with "next" and "finish", then the frame or the portal takes what the
 * wizard built. A new dashboard, the view added to it and a new report are stored in the user's module.
 */
public class PortalBuildersTest {

    private static String cookie;

    @BeforeClass
    public static void signIn() throws Exception {
        cookie = PortalServer.signIn();
    }

    /** Opens the view's page in a new book and gives the path of its frame. */
    private static String openPage(String view) throws Exception {
        String location = PortalServer.request("/page/" + view, cookie, null).getHeaderField("Location");
        location = location.substring(location.indexOf("/page/") + "/page".length());
        assertEquals(200, PortalServer.request("/page" + location, cookie, null).getResponseCode());
        return location;
    }

    /** Sends the fragment request of the component at the path (a GET without a body) and gives the answer. */
    private static String fragment(String path, String body, int status) throws Exception {
        HttpURLConnection connection = PortalServer.request("/fragment" + path, cookie, body);
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertEquals(content, status, connection.getResponseCode());
        return content;
    }

    /** The user's module as stored, empty before the first store. */
    private static String userModule() throws Exception {
        try {
            return IOUtils.toString(Registry.getInstance(PersistenceService.class).get("user:admin", ModuleManager.WCF_DEFINITION), "UTF-8");
        } catch (FileNotFoundException e) {
            return "";
        }
    }

    /** Builds a two-column dashboard of the name with its wizard and gives the path of its portlet container. */
    private static String newDashboard(String name) throws Exception {
        String frame = openPage("system:sample");
        String wizard = frame + "/wcf.createPortal";
        assertTrue(fragment(wizard, null, 200).contains("value=\"empty\""));
        assertTrue(fragment(wizard, "_action=next&option=empty", 200).contains("name=\"name\""));
        fragment(wizard, "_action=next&name=" + name.replace(' ', '+'), 200);
        fragment(wizard, "_action=finish&option=2", 204);
        String page = fragment(frame, "_action=addPortal", 200);
        // The user's own dashboard is editable: its script is the one of an editable layout.
        return StringUtils.substringBetween(StringUtils.substringAfter(page, "new ColumnPortalLayout("), ", '", "'");
    }

    @Test
    public void aDashboardFromItsWizardTakesAViewFromTheAddViewWizardAndTheUsersModuleHoldsBoth() throws Exception {
        String container = newDashboard("Disk board");
        String module = userModule();
        String portal = StringUtils.substringBetween(module, "display-name=\"Disk board\"", "</composite-view>");
        assertTrue(module, portal.contains("component=\"wcf.portal\"") && portal.contains("<integer value=\"2\"/>"));

        assertTrue(fragment(container, "_action=createView", 200).contains("wcf.addViewElements"));
        // Without data picked in the tree, an existing view is added: the sample's one view meant as a portlet.
        fragment(container + "/createView", "_action=next", 200);
        fragment(container + "/createView", "_action=finish", 204);
        fragment(container, "_action=wizardAddView", 200);
        portal = StringUtils.substringBetween(userModule(), "display-name=\"Disk board\"", "</composite-view>");
        assertTrue(portal, portal.contains("<window id=\"1\" view=\"system:sample.80\">"));
        // A text block shows its text on the dashboard.
        String text = fragment(container, "_action=addText&labelText=Board+words", 200);
        assertTrue(text, text.contains("Board words") && !text.contains("Unsupported") && !text.contains("???"));
    }

    @Test
    public void aPortletThatTheAddViewWizardBuildsFromPickedDataIsConfiguredInItsEditorAndTheUsersModuleHoldsTheChange() throws Exception {
        String container = newDashboard("Facts board");
        String tree = container + "/createView/wcf.addViewElements/tree";
        fragment(container, "_action=createView", 200);
        // The sample's query of the modules, opened in the data tree: the sample module's name is shown as a property.
        assertTrue(fragment(tree + "/tree", "_action=EXPAND_TREE_TABLE_NODE_ACTION&id=system:system:sample.81", 200).contains(">Sample<"));
        fragment(tree, "_action=selectItem&selected=true&nodeId=system:system:sample.81:1", 204);
        fragment(container + "/createView", "_action=next&option=property", 200);
        fragment(container + "/createView/wcf.selectPropertiesPanel/propertiesTable", "_action=TOGGLE_SELECT_ITEM&rowIndex=6&selected=true", 204);
        fragment(container + "/createView", "_action=next&option=wcf.key-value", 200);
        fragment(container + "/createView", "_action=next", 200);
        fragment(container + "/createView", "_action=finish", 204);
        assertTrue(fragment(container, "_action=wizardAddView", 200).contains("Sample"));

        String menu = fragment(container, "_part=windowMenu&id=1", 200);
        assertTrue(menu, menu.contains("showEditorDialog") && !menu.contains("{0}"));
        String editor = container + "/1/wcf.portletEditor";
        // Its properties table leaves the tree column's empty cells empty (the home's short null renderer).
        String editorPage = fragment(editor, null, 200);
        assertTrue(editorPage, editorPage.contains("name=\"title\"") && !editorPage.contains(">null<"));
        fragment(editor, "_action=setProperty&name=title&value=Sample+facts", 200);
        fragment(editor, "_action=saveConfig", 204);
        String portal = StringUtils.substringBetween(userModule(), "display-name=\"Facts board\"", "</composite-view>");
        assertTrue(portal, portal.contains("component=\"wcf.key-value\"") && portal.contains("Sample facts"));
        // The portlet's title is the one set in its editor.
        String page = new String(PortalServer.content(PortalServer.request("/page" + container.substring(0, container.indexOf("/0/")), cookie, null)), "UTF-8");
        assertTrue(page, page.contains("class=\"title\">Sample facts</span>"));
    }

    /** A table view that the add-view wizard makes on a dashboard shows its rows with no SEVERE line logged. */
    @Test
    public void aTableViewThatTheAddViewWizardMakesOnADashboardRendersAndExportsWithNoSevereLine() throws Exception {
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
            String container = newDashboard("Names board");
            String tree = container + "/createView/wcf.addViewElements/tree";
            fragment(container, "_action=createView", 200);
            fragment(tree + "/tree", "_action=EXPAND_TREE_TABLE_NODE_ACTION&id=system:system:sample.81", 200);
            fragment(tree, "_action=selectItem&selected=true&nodeId=system:system:sample.81", 204);
            fragment(container + "/createView", "_action=next", 200);
            fragment(container + "/createView/wcf.selectPropertiesForListPanel/propertiesTable", "_action=TOGGLE_SELECT_ITEM&rowIndex=6&selected=true", 204);
            fragment(container + "/createView", "_action=next", 200);
            fragment(container + "/createView", "_action=next", 200);
            fragment(container + "/createView", "_action=finish", 204);
            String table = PortalViews.path(fragment(container, "_action=wizardAddView", 200), "new TableViewComponent(");
            assertTrue(fragment(table + "?_part=rows&VISIBLE_ROWS_PARAM=100", null, 200).contains(">Sample<"));
            String root = table.substring(0, table.lastIndexOf('/'));
            assertTrue(fragment(root + "?_part=pdf", null, 200).startsWith("%PDF"));
            assertTrue(fragment(root + "?_part=xml", null, 200).contains("Sample"));
        } finally {
            Logger.getLogger("").removeHandler(handler);
        }
        assertTrue(severe.toString(), severe.isEmpty());
    }

    @Test
    public void theDashboardWizardStaysOnAPanelWhoseInputItRefuses() throws Exception {
        String wizard = openPage("system:sample") + "/wcf.createPortal";
        fragment(wizard, null, 200);
        // The home's report wizard query (the sample's modules) offers the application objects; back, an empty start.
        assertTrue(fragment(wizard, "_action=next&option=applicationObjects", 200).contains("Application objects"));
        fragment(wizard, "_action=prev", 200);
        fragment(wizard, "_action=next&option=empty", 200);
        assertTrue(fragment(wizard, "_action=next&name=+", 200).contains("name=\"name\""));
        assertTrue(fragment(wizard, "_action=finish&name=", 200).contains("name=\"name\""));
        assertTrue(fragment(wizard, "_action=next&name=Spare", 200).contains("value=\"3\""));
    }

    /** The report wizard's direct copy of a report that cannot be copied refuses the panel's input and keeps the report it had. */
    @Test
    public void aDirectCopyThatFailsKeepsTheReportWizardOnItsPanel() throws Exception {
        CompositeViewImpl report = new CompositeViewImpl("wcf.report-builder", "report");
        CompositeViewImpl input = new CompositeViewImpl("wcf.report-builder", "input") {
            @Override
            public Definition createCopy(Module targetModule, Locale targetLocale) throws ModuleOperationException {
                throw new ModuleOperationException("not copied");
            }
        };
        SelectObjectsPanel panel = new SelectObjectsPanel("/wizard", report, input, new SimpleContext(), Locale.ENGLISH, false, true);
        assertFalse(panel.processInput(ViewComponentHost.proxy(ComponentContext.class, new Object(), Collections.<String, Object>emptyMap())));
        assertSame(report, panel.getReportalView());
    }

    /** Creates an empty report with the report wizard of the sample's page and gives the path of its report builder. */
    private static String newReport() throws Exception {
        String frame = openPage("system:sample");
        fragment(frame + "/wcf.createReport", null, 200);
        fragment(frame + "/wcf.createReport", "_action=finish&option=empty", 204);
        String page = fragment(frame, "_action=addReportal", 200);
        assertFalse(page, page.contains("???") || page.contains("{0}"));
        return StringUtils.substringBetween(StringUtils.substringAfter(page, "new ReportBuilder("), ", '", "'");
    }

    @Test
    public void aReportTakesTextATitlePageAndATableViewAndItsReportletsAreMovedAndRemoved() throws Exception {
        String report = newReport();
        String id = report.substring(report.lastIndexOf('.') + 1);
        String dialog = fragment(report + "/createText", null, 200);
        assertFalse(dialog, dialog.contains("???"));
        assertTrue(fragment(report, "_action=addText&labelText=Opening+words", 200).contains("Opening words"));
        fragment(report, "_action=toggleDecoration&key=showTitlePage", 200);
        fragment(report, "_action=addPageBreak", 200);
        String stored = StringUtils.substringBetween(userModule(), "<composite-view id=\"" + id + "\"", "\n    </composite-view>");
        assertTrue(stored, stored.contains("display-name=\"Report Generated titlePage\"") && stored.contains("component=\"wcf.report-text\"")
                && stored.indexOf("<window id=\"1\"") < stored.indexOf("<window id=\"2\""));

        // The page break goes before the text, then the text is removed.
        fragment(report, "_action=movePortlet&portlet=x_p2&before=x_p1", 204);
        stored = StringUtils.substringBetween(userModule(), "<composite-view id=\"" + id + "\"", "\n    </composite-view>");
        assertTrue(stored, stored.indexOf("<window id=\"2\"") < stored.indexOf("<window id=\"1\""));
        fragment(report, "_action=removePortlet&portlet=x_p1", 200);
        stored = StringUtils.substringBetween(userModule(), "<composite-view id=\"" + id + "\"", "\n    </composite-view>");
        assertTrue(stored, stored.contains("component=\"wcf.page-break\"") && !stored.contains("<window id=\"1\""));

        // A table of the sample's modules query showing their names (row 6 of the properties), its columns set in the
        // columns editor.
        String tree = report + "/createView/wcf.addViewElements/tree";
        fragment(report, "_action=createView", 200);
        fragment(tree + "/tree", "_action=EXPAND_TREE_TABLE_NODE_ACTION&id=system:system:sample.81", 200);
        fragment(tree, "_action=selectItem&selected=true&nodeId=system:system:sample.81", 204);
        fragment(report + "/createView", "_action=next", 200);
        fragment(report + "/createView/wcf.selectPropertiesForListPanel/propertiesTable", "_action=TOGGLE_SELECT_ITEM&rowIndex=6&selected=true", 204);
        assertTrue(fragment(report + "/createView", "_action=next", 200).contains("Alignment"));
        fragment(report + "/createView", "_action=next", 200);
        fragment(report + "/createView", "_action=finish", 204);
        assertTrue(fragment(report, "_action=wizardAddView", 200).contains("List of Module"));
        stored = StringUtils.substringBetween(userModule(), "<composite-view id=\"" + id + "\"", "\n    </composite-view>");
        assertTrue(stored, stored.contains("component=\"wcf.table.row-table\"") && stored.contains("<query-selection-rv query=\"system:sample.81\"/>"));
        // The report's PDF holds the table's rows under its title.
        String whole = PortalViews.export("/pdf/user:admin." + id);
        String pdf = StringUtils.substringAfter(whole, "List of Module");
        assertTrue(whole, pdf.contains("Sample") && pdf.contains("System"));
    }

    @Test
    public void aReportsAddViewWizardOffersTheSampleViewMeantAsAReportletAndAddsIt() throws Exception {
        String report = newReport();
        String id = report.substring(report.lastIndexOf('.') + 1);
        fragment(report, "_action=createView", 200);
        // The first panel offers no finish: the wizard stays on it.
        assertTrue(fragment(report + "/createView", "_action=finish", 200).contains("wcf.addViewElements"));
        // Without data picked in the tree, the existing views meant as reportlets are offered: the sample's view 80.
        assertTrue(fragment(report + "/createView", "_action=next", 200).contains("system:sample.80"));
        fragment(report + "/createView", "_action=finish", 204);
        assertTrue(fragment(report, "_action=wizardAddView", 200).contains("Items"));
        String stored = StringUtils.substringBetween(userModule(), "<composite-view id=\"" + id + "\"", "</composite-view>");
        assertTrue(stored, stored.contains("view=\"system:sample.80\""));
    }

    @Test
    public void theReportsPdfHoldsItsTextAndItsKeyValuePortlet() throws Exception {
        String report = newReport();
        fragment(report, "_action=addText&labelText=Opening+words", 200);
        // A key-value portlet of the sample module's name, picked in the data tree.
        String tree = report + "/createView/wcf.addViewElements/tree";
        fragment(report, "_action=createView", 200);
        fragment(tree + "/tree", "_action=EXPAND_TREE_TABLE_NODE_ACTION&id=system:system:sample.81", 200);
        fragment(tree, "_action=selectItem&selected=true&nodeId=system:system:sample.81:1", 204);
        fragment(report + "/createView", "_action=next&option=property", 200);
        fragment(report + "/createView/wcf.selectPropertiesPanel/propertiesTable", "_action=TOGGLE_SELECT_ITEM&rowIndex=6&selected=true", 204);
        fragment(report + "/createView", "_action=next&option=wcf.key-value", 200);
        fragment(report + "/createView", "_action=next", 200);
        fragment(report + "/createView", "_action=finish", 204);
        String title = StringUtils.substringBetween(fragment(report, "_action=wizardAddView", 200), "<div class=\"viewName\">", "</div>");
        String pdf = PortalViews.export("/pdf/user:admin." + report.substring(report.lastIndexOf('.') + 1));
        assertTrue(pdf, pdf.contains("Opening words") && StringUtils.substringAfter(pdf, title).contains("Sample"));
        assertFalse(pdf, pdf.contains("Unsupported"));
    }

    /** The title page's editor and the header's open from their window controls; the PDF starts with the title page. */
    @Test
    public void aReportsTitlePageAndHeaderAreEditedInTheirEditorsAndItsPdfHoldsThem() throws Exception {
        String report = newReport();
        fragment(report, "_action=addText&labelText=Opening+words", 200);
        fragment(report, "_action=toggleDecoration&key=showTitlePage", 200);
        assertTrue(fragment(report, "_part=windowMenu&id=titlePage", 200).contains("showEditorDialog"));
        String editor = report + "/titlePage/wcf.portletEditor";
        assertTrue(fragment(editor, null, 200).contains("name=\"textField_21\""));
        // The header's, the body's and the footer's texts (textField_ position column).
        fragment(editor, "_action=saveConfig&textField_11=Top+line&textField_21=Quarterly+review&textField_33=Last+line", 204);
        assertTrue(fragment(report, "_part=windowMenu&id=header", 200).contains("showEditorDialog"));
        fragment(report + "/header/wcf.portletEditor", "_action=saveConfig&defaultHeight=on&textField_12=Every+page", 204);
        String pdf = PortalViews.export("/pdf/user:admin." + report.substring(report.lastIndexOf('.') + 1));
        assertTrue(pdf, pdf.startsWith("Top line\nQuarterly review\n") && pdf.contains("Last line") && pdf.contains("Every page")
                && pdf.indexOf("Last line") < pdf.indexOf("Opening words"));
    }

    /** The sample's portlet wrapper 247 hands the first module to the view it wraps, the module's views table 182. */
    @Test
    public void aPortletWrapperShowsAndPrintsTheViewItWraps() throws Exception {
        String page = PortalViews.page(cookie, "system:sample.247");
        assertTrue(page, page.contains("header-id=\"view\"") && !page.contains("Unsupported"));
        assertTrue(PortalViews.export("/pdf/system:sample.247").contains("Printed Items"));
    }

    @Test
    public void theReportsMenuRunsAndManagesReportsThroughTheViewsTheSettingsName() throws Exception {
        String frame = openPage("system:sample");
        assertTrue(fragment(frame + "?_part=showReport", null, 200).contains("[Run report]]></item><item action=\"manageReport\""));
        assertTrue(fragment(frame, "_action=runReport", 200).contains("Items of the sample module"));
        assertTrue(fragment(frame, "_action=manageReport", 200).contains("title=\"Table - Portal\""));
    }

    @Test
    public void aReportFromItsWizardIsStoredInTheUsersModule() throws Exception {
        int reports = StringUtils.countMatches(userModule(), "component=\"wcf.report-builder\"");
        newReport();

        assertEquals(reports + 1, StringUtils.countMatches(userModule(), "component=\"wcf.report-builder\""));
    }

    /** The report wizard's application objects show their type; a report on one refers to it, so no module is copied. */
    @Test
    public void aReportOnAnApplicationObjectRefersToTheObject() throws Exception {
        String frame = openPage("system:sample");
        String wizard = frame + "/wcf.createReport";
        fragment(wizard, null, 200);
        String objects = fragment(wizard, "_action=next&option=applicationObjects", 200);
        assertTrue(objects, objects.contains(">Module<") && !objects.contains("ObjectEntry"));
        fragment(wizard + "/wcf.selectAppObject/objectsTable", "_action=TOGGLE_SELECT_ITEM&rowIndex=0&selected=true", 204);
        fragment(wizard, "_action=finish", 204);
        fragment(frame, "_action=addReportal", 200);
        String module = userModule();
        assertTrue(module, module.contains("unique-id=\"module|system:sample\"") && StringUtils.countMatches(module, "<module ") == 1);
    }
}
