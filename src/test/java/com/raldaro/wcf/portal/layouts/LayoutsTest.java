/*
 * Tests the layouts of the sample module in two ways. Some tests sign in and fetch pages through
 * PortalViews, then look for each layout's script or markup and its windows' titles. Others build
 * a grid or HTML table layout in the test itself, with a hidden window below, and render it
 * through its Ajax delegate. Further tests drive the browser view (179) by posting actions to the
 * paths of its split pane and tree. The last checks the text of the PDF and XML exports.
 */
package com.raldaro.wcf.portal.layouts;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.module.view.impl.WindowImpl;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.portal.util.MinimumComponentContext;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.ViewComponentBuilder;

import java.net.URLEncoder;

import org.junit.Test;

/**
 * The layouts of the sample module (views 170 to 183): each lays out its windows on the page, and its PDF and XML outputs
 * hold what its windows show; the browser (179) shows the view of the object chosen in its navigator.
 */
public class LayoutsTest {

    @Test
    public void eachLayoutPlacesItsWindows() throws Exception {
        String cookie = PortalServer.signIn();
        // Each pair gives a view number of the sample module and a piece of script or markup its
        // page has to contain.
        String[][] scripts = {{"170", "new ColumnLayout('"}, {"172", "new GridLayout('"}, {"173", "new CircularGauge('"},
                {"174", "new HorizontalSplitPane('"}, {"175", "new FixedLayout('"}, {"183", "new FixedPortalLayout('"},
                {"171", "<div class=\"horizontalSeparator\"></div>"}, {"181", "header-id=\"view\""}};
        for (String[] view : scripts) {
            String page = PortalViews.page(cookie, "system:sample." + view[0]);
            assertThat(page, containsString(view[1]));
            // No page may mention "Unsupported", whatever layout it uses.
            assertEquals(page, -1, page.indexOf("Unsupported"));
        }
        // Only these layouts are checked for their window's title, "Items of the sample module".
        for (String view : new String[] {"170", "172", "173", "175", "183"}) {
            assertThat(PortalViews.page(cookie, "system:sample." + view), containsString("<span>Items of the sample module</span>"));
        }
        // The switches show the view for the type of their input object, a module (view 180), or the view they name (16).
        assertThat(PortalViews.page(cookie, "system:sample.176"), containsString("The module of the items"));
        // View 177 shows the items view, not the module view that 176 and 178 show.
        assertThat(PortalViews.page(cookie, "system:sample.177"), containsString("Items of the sample module"));
        assertThat(PortalViews.page(cookie, "system:sample.178"), containsString("The module of the items"));
    }

    /** The data of a view drawn on a page of the main session. */
    public static class PageData extends MinimumComponentContext {
        /**
         * Uses a time range aligned to days, with both numbers 0.
         */
        public PageData() {
            super(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0));
        }

        @Override
        public String getSubSessionId() {
            // A null sub-session id makes the data belong to the main session, as the class
            // comment says.
            return null;
        }
    }

    /** A layout of the component, a visible window in row 0 and a hidden one in row 2, drawn with the data. */
    private static String drawWithAHiddenWindowBelow(String component, Object... rootKeysAndValues) throws Exception {
        // Starts the portal before the view is built and rendered.
        PortalServer.start();
        MinimumComponentContext data = new PageData();
        CompositeViewImpl view = new CompositeViewImpl(component, "layout");
        view.setConfiguration(ConfigDataUtils.createComponentConfig(component));
        // The extra arguments alternate between a key and a value. Each key has to be a String, or
        // the cast throws ClassCastException. An odd count makes the value read run past the array
        // end.
        for (int i = 0; i < rootKeysAndValues.length; i += 2) {
            view.getConfiguration().set((String) rootKeysAndValues[i], rootKeysAndValues[i + 1]);
        }
        BaseContainerViewComponent layout = (BaseContainerViewComponent) ViewComponentHost.build(view, data);
        // The step of 2 gives exactly two windows, row 0 and then row 2, so row 1 stays empty and
        // only the row 2 window is hidden.
        for (int row = 0; row < 3; row += 2) {
            ConfigDataObject config = ConfigDataUtils.createWindowConfig(component);
            config.set("row", row);
            // Both windows show view system:sample.16, named "0" and "2" after their rows.
            WindowImpl window = new WindowImpl(String.valueOf(row), "system:sample.16", Size.EMPTY_SIZE, config);
            layout.addViewComponent(new ViewComponentBuilder(layout, window).title(false).hidden(row == 2).build());
        }
        Container container = ViewComponentHost.container(data);
        // Grids are drawn by AjaxGrid and any other layout by AjaxHtmlTable. A layout that is
        // neither GridLayout nor HtmlTableLayout fails here with ClassCastException.
        AjaxDelegate ajax = layout instanceof GridLayout ? new AjaxGrid((GridLayout) layout, container) : new AjaxHtmlTable((HtmlTableLayout) layout, container);
        return ViewComponentHost.render(ajax, data);
    }

    /** A hidden window of a grid whose windows may collapse, in a row below the visible ones, leaves the grid drawn. */
    @Test
    public void aHiddenWindowBelowTheVisibleRowsLeavesTheGridDrawn() throws Exception {
        String html = drawWithAHiddenWindowBelow("wcf.grid2", "allowCollapse", true);
        // The hidden row 2 window is still placed, and no "could not be shown" message appears.
        assertThat(html, containsString("row: 2, col: 0"));
        assertEquals(html, -1, html.indexOf("could not be shown"));
    }

    /** So does a hidden window of an HTML table in a row below the visible ones. */
    @Test
    public void aHiddenWindowBelowTheVisibleRowsLeavesTheHtmlTableDrawn() throws Exception {
        String html = drawWithAHiddenWindowBelow("wcf.html-table");
        assertThat(html, containsString("Items of the sample module"));
        assertEquals(html, -1, html.indexOf("could not be shown"));
    }

    @Test
    public void theBrowserKeepsTheDividerPositionItIsSent() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.179");
        assertThat(page, containsString("new Tree('"));
        String browser = PortalViews.path(page, "new HorizontalSplitPane(");
        // The divider move is posted to the split pane's fragment path and answers 204 with no
        // body.
        assertEquals(204, PortalServer.request("/fragment" + browser, cookie, "_action=positionChanged&position=120").getResponseCode());
        // Drawing the browser's page again puts 120 as the split pane's position.
        assertThat(PortalViews.fragment(cookie, "/page" + browser, null), containsString("new HorizontalSplitPane('portalContents', '120', '"));
    }

    @Test
    public void anObjectChosenInTheBrowsersNavigatorShowsItsView() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.179");
        assertEquals(page, -1, page.indexOf("The module of the items"));
        String tree = PortalViews.path(page, "new Tree(");
        // Asks for the children of the modules node first, so the node chosen next is known to the
        // tree.
        PortalViews.fragment(cookie, "/fragment" + tree, "_action=children&id=system:sample.41:Root:modules");
        // The selection is posted to the tree's parent path, which is the tree path without its
        // last segment. The node id holds ':' and '|', so it is URL-encoded.
        String chosen = PortalViews.fragment(cookie, "/fragment" + tree.substring(0, tree.lastIndexOf('/')),
                "_action=nodeSelection&nodeId=" + URLEncoder.encode("system:sample.41:Root:modules::default:module|system:sample", "UTF-8"));
        assertThat(chosen, containsString("The module of the items"));
    }

    @Test
    public void thePdfAndXmlOutputsHoldTheWindows() throws Exception {
        assertThat(PortalViews.export("/pdf/system:sample.170"), containsString("Items of the sample module"));
        assertThat(PortalViews.export("/pdf/system:sample.174"), containsString("system:sample.14 Printed Items"));
        // The text of the window title directly followed by a line "CPU" shows both are in the
        // fixed layout's PDF, in that order.
        assertThat(PortalViews.export("/pdf/system:sample.175"), containsString("Items of the sample module\nCPU"));
        assertThat(PortalViews.export("/pdf/system:sample.176"), containsString("The module of the items"));
        assertThat(PortalViews.export("/pdf/system:sample.179"), containsString("Module items"));
        String copies = PortalViews.export("/pdf/system:sample.181");
        // The PDF of view 181 lists its objects under "Module views". The XML below gives the CPU
        // view as an object element with its id and label.
        assertThat(copies, containsString("Module views\nView\nOverview\n"));
        assertThat(PortalViews.export("/xml/system:sample.181"), containsString("<object type=\"View\" id=\"view|system:sample.12\" label=\"CPU\">"));
    }
}
