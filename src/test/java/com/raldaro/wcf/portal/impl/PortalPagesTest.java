package com.raldaro.wcf.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages of the portal (PortalServlet): a page of a view of the home's sample module, /page/VIEW, goes to a new book and shows
 * the view; its table's rows come as a fragment of the table's path.
 */
public class PortalPagesTest {

    private static String cookie;

    @BeforeClass
    public static void signIn() throws Exception {
        cookie = PortalServer.signIn();
    }

    /** Opens /page/VIEW, follows it to the book, and gives the page. */
    static String page(String cookie, String view) throws Exception {
        HttpURLConnection connection = PortalServer.request("/page/" + view, cookie, null);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        assertTrue(location, location.endsWith("/" + view));
        connection = PortalServer.request(location.substring(location.indexOf("/page/")), cookie, null);
        assertEquals(200, connection.getResponseCode());
        return new String(PortalServer.content(connection), "UTF-8");
    }

    /** The path of the (first) table on the page. */
    static String tablePath(String page) {
        return PortalViews.path(page, "new TableViewComponent(");
    }

    /** The rows of the table at the path, as the fragment the page's script asks for. */
    static String rows(String cookie, String table) throws Exception {
        return PortalViews.fragment(cookie, "/fragment" + table + "?_part=rows&VISIBLE_ROWS_PARAM=1000", null);
    }

    @Test
    public void theSampleModulesPageShowsItsTableWithTheModulesItems() throws Exception {
        String page = page(cookie, "system:sample");
        assertTrue(page, page.contains("<title>Overview - Portal</title>"));
        assertTrue(page, page.contains("header-id=\"item\""));
        // the book's header names the signed-in user
        assertTrue(page, page.indexOf("<span>admin</span>") > page.indexOf("<div id=\"header\" class=\"north\">"));
        String rows = rows(cookie, tablePath(page));
        assertTrue(rows, rows.contains(">system:sample.1</div>") && rows.contains(">Chart</div>"));
    }

    /** A page reloaded while a popup is open (the Reports menu's run-report popup) renders whole, with the popup. */
    @Test
    public void aPageReloadedWithAPopupOpenRendersWhole() throws Exception {
        String frame = PortalViews.path(page(cookie, "system:sample.1"), "Heartbeat.start(") + "/system:sample.1";
        PortalViews.fragment(cookie, "/fragment" + frame, "_action=runReport");
        String page = PortalViews.fragment(cookie, "/page" + frame, null);
        assertTrue(page, page.contains("Printed Items") && page.trim().endsWith("</html>"));
    }

    /** After a disconnect the book's timeout page names the user's session timeout. */
    @Test
    public void theTimeoutPageAfterADisconnectNamesTheSessionTimeout() throws Exception {
        String book = PortalViews.path(page(cookie, "system:sample.1"), "Heartbeat.start(");
        String timeout = PortalViews.fragment(cookie, "/fragment" + book, "_action=disconnect");
        assertTrue(timeout, timeout.contains("<span>This page has expired</span>")
                && timeout.contains("<div id=\"message\">Your session ended after 30 minutes without activity. Reconnect to go on.</div>"));
    }

    /** The view properties dialog refuses a refresh interval that is not a whole number with an error. */
    @Test
    public void aRefreshIntervalThatIsNoNumberIsRefused() throws Exception {
        String frame = PortalViews.path(page(cookie, "system:sample.2"), "Heartbeat.start(") + "/system:sample.2";
        String answer = PortalViews.fragment(cookie, "/fragment" + frame + "/0",
                "_action=editViewProperties&displayName=Chart&refreshRate=custom&interval=often");
        assertTrue(answer, answer.contains("often is not a whole number."));
    }

    @Test
    public void anUnknownViewShowsViewNotFound() throws Exception {
        assertTrue(page(cookie, "system:sample.9").contains("The view system:sample.9 was not found."));
    }

    @Test
    public void aFragmentOfABookTheSessionDoesNotHoldIsGone() throws Exception {
        assertEquals(410, PortalServer.request("/fragment/nobook/system:sample", cookie, null).getResponseCode());
    }

    @Test
    public void withoutSignInAPageIsTheSignInForm() throws Exception {
        HttpURLConnection connection = PortalServer.request("/page/system:sample", null, null);
        String body = new String(PortalServer.content(connection), "UTF-8");
        assertTrue(body, body.contains("<input type=\"password\" id=\"password\""));
    }
}
