/*
 * Drives the query editor's unit-test dialog through fragment requests that all share one
 * signed-in session. The test opens a definitions frame and inspects query system:sample.81. It
 * then adds, saves and runs two test cases through addAndRun. Each fragment call stores the
 * response's X-JSON header in the shared header field, and addAndRun polls it until the run
 * reports done. The module's stored unit-test file is read back through the persistence service to
 * prove that saving reached storage.
 */
package com.raldaro.wcf.portal.editors.test;

import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The unit-test dialog of the query editor, as its "Unittests" button opens it: "add" shows a test case with the default
 * script, "Ok" stores it in the module's unit tests, "run" runs it in the background and its row shows the result; a
 * failing test's result shows the assertion.
 */
public class UnitTestManagerTest {

    /**
     * Set by the test's sign-in before the first fragment call; every request of the dialog sends
     * it.
     */
    private static String cookie;
    /**
     * Overwritten by each fragment call, so it always holds the header of the latest response.
     */
    private static String header;

    /**
     * Posts body to the fragment URL of path and fails, with the page as message, unless the
     * status is 200; the X-JSON header is kept for addAndRun's polling.
     */
    private static String fragment(String path, String body) throws Exception {
        HttpURLConnection connection = PortalServer.request("/fragment" + path, cookie, body);
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertEquals(content, 200, connection.getResponseCode());
        header = connection.getHeaderField("X-JSON");
        return content;
    }

    /**
     * The order is required: addTest opens a new case, saveTest stores its name, a timeout of 10
     * and the URL-encoded script, and runTest starts it.
     */
    private static String addAndRun(String dialog, String name, String script) throws Exception {
        fragment(dialog, "_action=addTest");
        fragment(dialog, "_action=saveTest&isNew=true&name=" + name + "&timeout=10&script=" + URLEncoder.encode(script, "UTF-8"));
        String rows = fragment(dialog, "_action=runTest");
        // Polls runDone every 100 ms while the header still contains "false", at most 100 times
        // (about 10 seconds), then returns the last rows whether or not the run finished.
        for (int i = 0; i < 100 && header.contains("false"); i++) {
            Thread.sleep(100);
            rows = fragment(dialog, "_part=runDone");
        }
        return rows;
    }

    @Test
    public void aTestCaseIsStoredRunAndShowsItsResult() throws Exception {
        cookie = PortalServer.signIn();
        String location = PortalServer.request("/page/wcf.definitions", cookie, null).getHeaderField("Location");
        // Keeps the slash after "page": a Location of "/x/page/abc" gives "/abc".
        String frame = location.substring(location.indexOf("/page/") + "/page".length());
        assertEquals(200, PortalServer.request("/page" + frame, cookie, null).getResponseCode());
        assertTrue(fragment(frame, "_action=inspect&type=query&id=system:sample.81").contains("wcf:action=\"unitTest\""));
        String dialog = frame + "/editor0/unitTest";
        assertTrue(fragment(dialog, "").contains("Manage unit tests</div>"));

        String form = fragment(dialog, "_action=addTest");
        // The default script is the text of the form's 20-row textarea.
        String script = StringUtils.substringBetween(form, "rows=\"20\">", "</textarea>");
        assertTrue(form, script.endsWith("testHelper.assertNotNull(testHelper.getQueryId())"));
        assertTrue(addAndRun(dialog, "First", script).contains(">Passed in "));
        // Read from storage rather than from the dialog, so it proves that Ok wrote the module's
        // file.
        String stored = IOUtils.toString(Registry.getInstance(PersistenceService.class).get("system:sample", "wcf-unit-tests.xml"), "UTF-8");
        assertTrue(stored, stored.contains("First") && stored.contains("testHelper.getQueryId()"));

        assertTrue(addAndRun(dialog, "Second", "testHelper.fail('broken')").contains(">Failed</a>"));
        // index=1 addresses the second stored case, Second.
        String result = fragment(dialog, "_part=result&index=1");
        assertTrue(result, result.contains("The test Second failed.") && result.contains("broken"));
    }
}
