/*
 * Drives the running portal over HTTP through PortalServer, with two tests that use MapElementTree
 * and UploadedFileImpl directly. A server test signs in for a cookie, gets a session either from
 * the first long poll of /server/events or from window.name in a /view page, posts to /server/root
 * to render, posts actions as JSON to /server/action, and polls the events until an expected JSON
 * fragment appears. The cookie and session id travel in the Cookie and X-Session headers; the
 * helpers keep no state between calls. Most asserts match exact JSON text, so they depend on the
 * key order the server writes.
 */
package com.raldaro.forge.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldaro.forge.ui.core.module.map.MapElement;
import com.raldaro.forge.ui.core.module.map.MapElementTree;
import com.raldaro.forge.ui.core.module.map.MapRepository;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.prototype.PersistenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The UI sessions of AjaxServlet in the host: the long poll of /server/events opens a session and carries its messages, the
 * root is rendered on request, a view's action (a method marked as its handler) runs on the session's queue; signing out ends
 * the user's sessions. The native view types and the sample's forge views (cartridges/default/namespaces/sample): an input's
 * action (a number field's text becomes a number of its type argument, and text that is no number keeps its value), a toolbar's button, the file upload as the drop
 * target, a tree table's nodes and their children, a custom toolbar's action, a download's content, the map topology's
 * stored places, the value editor that a container hosts for its value's type, the function libraries called from the language,
 * the WCF adapter, the topologies' node and edge associations and the domain viewer's domains found through their
 * indexes, the chart's time axis, and the wizard that the sample shows as a pop-up, which its cancel closes.
 */
public class AjaxServletTest {

    @Test
    public void aSessionRendersItsRootAndAViewsActionChangesItsState() throws Exception {
        String cookie = PortalServer.signIn();
        // The first poll with no id opens a session; the regex keeps the value of the id field
        // from its session message.
        String session = poll(cookie, "/server/events", "\"type\":\"session\"").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        // Posting to /server/root with an empty body renders the root; the reconnecting poll then
        // carries the Label view.
        assertEquals(200, post(cookie, session, "/server/root", null));
        poll(cookie, "/server/events?reconnect=1&id=" + session, "\"view\":\"Label\"");

        String page = new String(PortalServer.content(PortalServer.request("/view/forge.definitions.CollapsibleWidget", cookie, null)), "UTF-8");
        // The /view page assigns the session id to window.name; (?s) lets the regex match across
        // the page's lines.
        session = page.replaceAll("(?s).*window.name = '([^']+)'.*", "$1");
        post(cookie, session, "/server/root", null);
        poll(cookie, "/server/events?reconnect=1&id=" + session, "\"collapsed\":false");
        // toggle is a handler of the widget and answers 200; repaintAll is not and answers 404.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main\",\"action\":\"toggle\"}"));
        assertEquals(404, post(cookie, session, "/server/action", "{\"path\":\"/main\",\"action\":\"repaintAll\"}"));
        // The root is rendered again, and the events now show the widget collapsed.
        post(cookie, session, "/server/root", null);
        poll(cookie, "/server/events?reconnect=1&id=" + session, "\"collapsed\":true");
    }

    @Test
    public void signingOutEndsTheUsersSessionsAndShowsTheSignInForm() throws Exception {
        String cookie = PortalServer.signIn();
        String session = poll(cookie, "/server/events", "\"type\":\"session\"").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertNotNull(Session.getInstance(session));

        // /logout answers with a 302 redirect and removes the user's session.
        assertEquals(302, PortalServer.request("/logout", cookie, null).getResponseCode());
        assertNull(Session.getInstance(session));
        // The same cookie now gets the sign-in form, with a password field and the ended-session
        // text.
        String page = new String(PortalServer.content(PortalServer.request("/page", cookie, null)), "UTF-8");
        assertTrue(page, page.contains("id=\"password\"") && page.contains("Your session ended"));
    }

    @Test
    public void aNativeViewTypeOpensASessionAndAnInputsActionComesBackOnTheEvents() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "forge.ui.core.TextField");
        events(cookie, session, "\"view\":\"TextField\"");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main\",\"action\":\"setValue\",\"args\":{\"value\":\"abc\"}}"));
        post(cookie, session, "/server/root", null);
        // The root is rendered again after the action so the new value comes back on the events.
        events(cookie, session, "\"value\":\"abc\"");
        session = open(cookie, "sample.NumberFieldView");
        events(cookie, session, "\"view\":\"NumberField\"");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/number\",\"action\":\"setValue\",\"args\":{\"value\":\"5\"}}"));
        post(cookie, session, "/server/root", null);
        // The closing brace after 5 shows the value came back as a number, not as the text 5.
        events(cookie, session, "\"value\":5}");
    }

    @Test
    public void aNumberFieldKeepsItsValueWhenTheTextIsNoNumber() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.NumberFieldView");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/number\",\"action\":\"setValue\",\"args\":{\"value\":\"5\"}}"));
        post(cookie, session, "/server/root", null);
        events(cookie, session, "\"value\":5}");
        // 5x is no number, so after rendering the field still holds 5.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/number\",\"action\":\"setValue\",\"args\":{\"value\":\"5x\"}}"));
        post(cookie, session, "/server/root", null);
        events(cookie, session, "\"value\":5}");
    }

    @Test
    public void aLargeTableShowsItsColumnAndTheCellsOfTheRowsInView() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.LargeTableView");
        events(cookie, session, "\"headerValue\":\"Name\"");
        // The table sends cells only after the client reports its layout: here 10 cached rows and
        // column 0 only.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/table\",\"action\":\"setLayoutParameters\","
                + "\"args\":{\"cachedRowCount\":10,\"firstVisibleColumn\":0,\"lastVisibleColumn\":0}}"));
        // A cell's path is the table path plus row,column, so 1,0 is row 1, column 0.
        events(cookie, session, "\"path\":\"/main/table/1,0\",\"data\":{\"data\":{\"content\":\"second\"}");
    }

    @Test
    public void aTreeTableShowsItsNodesAndTheChildrenOfANodeExpanded() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.TreeTableView");
        events(cookie, session, "\"headerValue\":\"Name\"");
        // Row 0 is expanded before the layout is set, so the cells sent include that node's
        // children.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/table\",\"action\":\"toggle\",\"args\":{\"rowIndex\":0,\"subAction\":\"expand\"}}"));
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/table\",\"action\":\"setLayoutParameters\","
                + "\"args\":{\"cachedRowCount\":10,\"firstVisibleColumn\":0,\"lastVisibleColumn\":0}}"));
        String rows = events(cookie, session, "\"content\":\"SECOND\"");
        // In a tree table a cell path carries the node's key ahead of the column.
        assertTrue(rows, rows.contains("\"path\":\"/main/table/Root:0:3,0\",\"data\":{\"data\":{\"content\":\"memory\"}"));
    }

    @Test
    public void anIteratorShowsAViewAnItemThatItsSetupCreates() throws Exception {
        String cookie = PortalServer.signIn();
        // Item 1 of the iterator shows a view whose content is second.
        events(cookie, open(cookie, "sample.IteratorView"), "\"path\":\"/main/iterator/1\",\"data\":{\"data\":{\"content\":\"second\"}");
    }

    @Test
    public void aTabManagersTabIsChosenThroughItsAction() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.TabManagerView");
        events(cookie, session, "\"labels\":[\"First\",\"Second\"]");
        // Choosing index 1 makes the second tab current and sends the spec of its custom widget.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/tabs\",\"action\":\"setCurrentIndex\",\"args\":{\"index\":1}}"));
        events(cookie, session, "\"currentIndex\":1,\"spec\":{\"view\":\"CustomWidget\",\"id\":\"sample.SecondTab\"");
    }

    @Test
    public void aMenuListsItsItemsOnAClickAndRunsTheItemClicked() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.MenuView");
        events(cookie, session, "\"label\":\"Menu\"");
        // A click without an index lists the menu's items; one with index 0 runs the first item,
        // Disable.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/menu\",\"action\":\"click\",\"args\":{}}"));
        events(cookie, session, "\"items\":[{\"className\":\"\",\"label\":\"Disable\"}]");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/menu\",\"action\":\"click\",\"args\":{\"index\":0}}"));
        events(cookie, session, "\"disabled\":true");
    }

    @Test
    public void aToolbarsButtonRunsItsOnClickWithTheButton() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.ButtonToolbarView");
        String items = events(cookie, session, "\"label\":\"Press\"");
        // The first toolbar events hold each item's settings, from labels and contents to weight
        // and size.
        assertTrue(items, items.contains("[\"first\",\"second\"]") && items.contains("\"label\":\"Compact\"")
                && items.contains("\"content\":\"Text\"") && items.contains("\"weight\":1") && items.contains("\"size\":4"));
        // Each action gives the button index; select also gives the current choice, and the menu
        // click gives the menu item index.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/toolbar\",\"action\":\"click\",\"args\":{\"index\":0}}"));
        events(cookie, session, "\"pressed\":true");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/toolbar\",\"action\":\"select\",\"args\":{\"index\":1,\"current\":1}}"));
        events(cookie, session, "\"current\":1");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/toolbar\",\"action\":\"click\",\"args\":{\"index\":2,\"menuItemIndex\":0}}"));
        events(cookie, session, "\"style\":\"compact\"");
    }

    @Test
    public void aCustomToolbarsActionIsAButtonWhoseClickRunsTheAction() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.ToolbarView");
        // The custom toolbar's action shows up as a ToolbarButton child with id 0, clicked at its
        // own path.
        events(cookie, session, "\"children\":[{\"view\":\"ToolbarButton\",\"id\":\"0\"}]");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/toolbar/0\",\"action\":\"click\"}"));
        events(cookie, session, "\"label\":\"Press\",\"selected\":true");
    }

    @Test
    public void aFileUploadIsTheDropTargetOfServerDrop() throws Exception {
        String cookie = PortalServer.signIn();
        String upload = open(cookie, "sample.UploadView");
        events(cookie, upload, "\"view\":\"FileUpload\"");
        // The upload view accepts the drop at its path; a plain Label at /main is refused with
        // 400.
        assertEquals(200, drop(cookie, upload, "/main/upload"));
        events(cookie, upload, "\"message\":\"Uploaded\"");
        String label = open(cookie, "forge.ui.core.Label");
        events(cookie, label, "\"view\":\"Label\"");
        assertEquals(400, drop(cookie, label, "/main"));
    }

    @Test(expected = IOException.class)
    public void anUploadWhosePartCannotBeReadFails() throws Exception {
        // A proxy Part whose getHeader gives a file name and whose every other method throws
        // IOException; the constructor is expected to fail with that IOException.
        new UploadedFileImpl((Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] {Part.class}, (proxy, method, args) -> {
            if (method.getName().equals("getHeader")) {
                return "form-data; name=\"file\"; filename=\"a.txt\"";
            }
            throw new IOException("The part cannot be read");
        }));
    }

    @Test
    public void aCustomViewsDownloadIsFetchedFromServerDownload() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.DownloadView");
        events(cookie, session, "\"id\":\"download\"");
        // The download id is the session id; before the click there is nothing to fetch, so the
        // server answers 404.
        assertEquals(404, PortalServer.request("/server/download?id=" + session, cookie, null).getResponseCode());
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/download\",\"action\":\"click\"}"));
        // The click sends the url from which the browser fetches the download.
        events(cookie, session, "\"url\":\"server/download?id=" + session + "\"");
        HttpURLConnection download = PortalServer.request("/server/download?id=" + session, cookie, null);
        assertEquals(200, download.getResponseCode());
        // The content is sent as an attachment named sample.txt.
        assertEquals("attachment; filename=\"sample.txt\"", download.getHeaderField("Content-Disposition"));
        assertEquals("Sample download\n", new String(PortalServer.content(download), "UTF-8"));
    }

    @Test
    public void theLanguageCallsAFunctionOfEachLibrary() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.FunctionsView");
        String events = events(cookie, session, "\"content\":\"");
        // One content string holds the results of the library calls; only its start and end are
        // checked.
        assertTrue(events, events.contains("\"content\":\"ff0000 false {text=x, type=text} ") && events.contains(" StringConfiguration OtherDomain [b, a] [a, b]\""));
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/show\",\"action\":\"click\"}"));
        // The show button's click sends a url starting with page/.
        events(cookie, session, "\"url\":\"page/");
    }

    @Test
    public void aSelectorBuildsTheListOfItsObjectsWhenItsPopupShows() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.SelectorView");
        events(cookie, session, "\"view\":\"Selector\"");
        // The selector builds its list when told its pop-up is displayed, here as brand new.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/selector\",\"action\":\"popUpDisplayed\",\"args\":{\"brandNew\":true}}"));
        events(cookie, session, "\"allLabel\":\"Words\"");
    }

    @Test
    public void aTableShowsTheCellsOfItsRowsAndAClickOnAHeaderComesBackAsItsEvent() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.TableView");
        events(cookie, session, "\"content\":\"second\"");
        // A click on header 0 comes back to the view, whose label then reads Header clicked.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/table\",\"action\":\"headerClicked\",\"args\":{\"columnIndex\":0}}"));
        events(cookie, session, "\"content\":\"Header clicked\"");
    }

    @Test
    public void alarmCountsAreWrittenInTheirNumberStyle() throws Exception {
        String cookie = PortalServer.signIn();
        // The warning count is sent as formatted text, 3, inside a number style object.
        events(cookie, open(cookie, "sample.AlarmCountsView"), "\"warningCount\":{\"number\":\"3\"");
    }

    @Test
    public void aTimelineBarDrawsItsObjectsOnItsTimeRange() throws Exception {
        String cookie = PortalServer.signIn();
        String events = events(cookie, open(cookie, "sample.TimelineBarView"), "\"points\":[{");
        // The greedy .* in front makes each regex take the last startTime or endTime in the events
        // text.
        long start = Long.parseLong(events.replaceAll("(?s).*\"startTime\":(\\d+).*", "$1"));
        long end = Long.parseLong(events.replaceAll("(?s).*\"endTime\":(\\d+).*", "$1"));
        // timeEnd is one hour in ms, 3600000; a start of at least 3540000 lies in its last minute,
        // and the point lasts 60000 ms, one minute.
        assertTrue(events, events.contains("\"timeEnd\":3600000") && events.contains("\"color\":\"rgb(36,139,242)\"")
                && start >= 3540000 && end - start == 60000);
    }

    @Test
    public void aValueEditorContainerHostsTheEditorOfItsValueTypeAndPassesOnItsValueChanged() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.ValueEditorContainerView");
        // The container hosts a text editor under valueEditor for a text value of hello.
        events(cookie, session, "\"path\":\"/main/container/valueEditor/text\",\"data\":{\"data\":{\"value\":\"hello\"");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/container/valueEditor/text\",\"action\":\"setValue\","
                + "\"args\":{\"value\":\"abc\"}}"));
        // The value set in the editor is passed on, and the sample shows it as content.
        events(cookie, session, "\"content\":\"abc\"");
    }

    @Test
    public void aWCFAdapterShowsThePortalViewThroughTheAdapterBook() throws Exception {
        String cookie = PortalServer.signIn();
        String events = events(cookie, open(cookie, "sample.WCFAdapterView"), "\"path\":\"/main/adapter\"");
        // The adapter sends a book id as its data; the regex keeps it and the test fetches
        // /adapter/ with it.
        String book = events.replaceAll("(?s).*\"path\":\"/main/adapter\",\"data\":\\{\"data\":\"([^\"]+)\".*", "$1");
        String page = new String(PortalServer.content(PortalServer.request("/adapter/" + book, cookie, null)), "UTF-8");
        assertTrue(page, page.contains("adapterBookBody") && page.contains("header-id=\"item\""));
    }

    @Test
    public void aColumnTopologyShowsTheViewOfEachNodeItsAssociationFindsAndASelectionReachesTheAssociation() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.ColumnTopologyView");
        String shown = events(cookie, session, "\"path\":\"/main/topology/2\",\"data\":{\"data\":{\"content\":\"SECOND\"}");
        // The events also carry the topology's edges, one of them ending at node 2.
        assertTrue(shown, shown.contains("\"edges\":[{") && shown.contains("\"target\":\"2\""));
        // The node is given as text here, while the map topology below takes a number.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/topology\",\"action\":\"setSelectedNode\",\"args\":{\"node\":\"1\"}}"));
        events(cookie, session, "\"path\":\"/main/topology/1\",\"data\":{\"data\":{\"content\":\"Selected\"}");
    }

    @Test
    public void aMapTopologyPlacesEachNodeItsAssociationFindsAndASelectionReachesTheAssociation() throws Exception {
        String cookie = PortalServer.signIn();
        File places = new File(PersistenceManager.getSiteDir(), "storage/map-places.xml");
        // The stored places file is rewritten before the view opens, so the latitude the view
        // sends shows it reads the stored places on opening.
        FileUtils.writeStringToFile(places, FileUtils.readFileToString(places, "UTF-8").replace("44.65", "45.0"), "UTF-8");
        String session = open(cookie, "sample.MapTopologyView");
        events(cookie, session, "\"location\":{\"latitude\":45.0,\"longitude\":-63.57}");
        // Selecting node 1 reaches the association, which sets the content of the view at
        // /main/selection.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/map\",\"action\":\"setSelectedNode\",\"args\":{\"node\":1}}"));
        events(cookie, session, "\"path\":\"/main/selection\",\"data\":{\"data\":{\"content\":\"Selected\"}");
    }

    @Test
    public void anEmptyMapElementTreeIteratesNoElement() {
        MapElementTree tree = new MapElementTree();
        assertFalse(tree.iterator().hasNext());
        // Both toArray forms give empty arrays for an empty tree.
        assertEquals(0, tree.toArray().length);
        assertEquals(0, tree.toArray(new MapElement[0]).length);
        tree.add(new MapRepository.MapElementFromData(Collections.<String, Object>emptyMap()));
        // After an element is added and buildTree runs with an empty array, the tree still
        // iterates nothing.
        tree.buildTree(new MapElement[0]);
        assertFalse(tree.iterator().hasNext());
    }

    @Test
    public void aMapElementTreeTellsWhetherACollectionChangedIt() {
        MapElementTree tree = new MapElementTree();
        // Empty collections change nothing, so addAll and removeAll both answer false.
        assertFalse(tree.addAll(Collections.<MapElement>emptyList()));
        assertFalse(tree.removeAll(Collections.emptyList()));
    }

    @Test
    public void aChartShowsTheTimeAxisOfItsRangeAndSetTimeReplacesItsData() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.ChartView");
        // The chart's x axis is time-based and ends at one hour, 3600000 ms.
        events(cookie, session, "\"maxX\":3600000,\"timeBased\":true");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/chart\",\"action\":\"setTime\",\"args\":{\"start\":1000,\"end\":2000}}"));
        // The 1000 to 2000 range comes back widened by 500 on each side, 500 to 2500.
        events(cookie, session, "\"timeEnd\":2500,\"timeStart\":500");
    }

    @Test
    public void aDomainViewerCountsItsObjectsInTheDomainsItsIndexesFindAndSetCurrentDomainShowsAnother() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.DomainViewerView");
        // HostsDomain's entry: a total of 2, the four counts adding up to that total.
        events(cookie, session, "{\"total\":2,\"counts\":[0,0,0,2],\"id\":\"HostsDomain\",\"label\":\"Hosts\",\"unknown\":0}");
        // setCurrentDomain takes a domain id and a state; the events then name OtherDomain as
        // current.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/domains\",\"action\":\"setCurrentDomain\",\"args\":{\"domain\":\"OtherDomain\",\"state\":\"NORMAL\"}}"));
        events(cookie, session, "\"currentDomain\":\"OtherDomain\"");
    }

    @Test
    public void aWizardShownAsAPopUpClosesOnCancel() throws Exception {
        String cookie = PortalServer.signIn();
        String session = open(cookie, "sample.WizardView");
        events(cookie, session, "\"content\":\"Wizard\"");
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/main/open\",\"action\":\"click\"}"));
        // The click shows the wizard as pop-up popup1; actions for it use /popup1 as the path.
        events(cookie, session, "\"type\":\"showPopUp\",\"spec\":{\"view\":\"Wizard\",\"id\":\"popup1\"");
        // The cancel button is chosen by the index cancel, given as text.
        assertEquals(200, post(cookie, session, "/server/action", "{\"path\":\"/popup1\",\"action\":\"click\",\"args\":{\"index\":\"cancel\"}}"));
        // Cancel makes the server send removePopUp for popup1.
        events(cookie, session, "{\"id\":\"popup1\",\"type\":\"removePopUp\"}");
    }

    /** Opens a session on the view type through /view, renders its root and returns the session. */
    private static String open(String cookie, String name) throws Exception {
        String page = new String(PortalServer.content(PortalServer.request("/view/" + name, cookie, null)), "UTF-8");
        // The same window.name regex as in the first test reads the session id from the page.
        String session = page.replaceAll("(?s).*window.name = '([^']+)'.*", "$1");
        assertEquals(200, post(cookie, session, "/server/root", null));
        return session;
    }

    /** Polls the session's events until what came holds the text, and returns what came. */
    private static String events(String cookie, String session, String text) throws Exception {
        // reconnect=1 with the id resumes this session's events; a poll without them opens a new
        // session.
        return poll(cookie, "/server/events?reconnect=1&id=" + session, text);
    }

    /** Drops a file on the session's view at the path and returns the status. */
    private static int drop(String cookie, String session, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PortalServer.start() + "/server/drop").openConnection();
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("X-Session", session);
        connection.setRequestProperty("X-Path", path);
        connection.setRequestProperty("X-Operation", "copy");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        connection.setDoOutput(true);
        // One multipart part named file, a.txt holding hello, closed by the boundary b.
        connection.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--b--\r\n").getBytes("UTF-8"));
        return connection.getResponseCode();
    }

    /** Polls the events until what came holds the text, and returns what came. */
    private static String poll(String cookie, String path, String text) throws Exception {
        StringBuilder messages = new StringBuilder();
        // At most 10 requests, each with a 10 s read timeout; replies are appended, so the text
        // may span two replies.
        for (int i = 0; i < 10 && messages.indexOf(text) < 0; i++) {
            HttpURLConnection connection = PortalServer.request(path, cookie, null);
            connection.setReadTimeout(10000);
            messages.append(new String(PortalServer.content(connection), "UTF-8"));
        }
        // On failure the message shows everything that came.
        assertTrue(messages.toString(), messages.indexOf(text) >= 0);
        return messages.toString();
    }

    /** Posts to the session's path and returns the status. */
    private static int post(String cookie, String session, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PortalServer.start() + path).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("X-Session", session);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        // A null json sends an empty body, as the root requests do.
        connection.getOutputStream().write(json == null ? new byte[0] : json.getBytes("UTF-8"));
        return connection.getResponseCode();
    }
}
