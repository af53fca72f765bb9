/*
 * Tests the user settings frame. The open helper follows /page/FRAME to its new book and gives the
 * frame's path there. Tests fetch the frame's page with "/page" plus that path and post actions to
 * "/fragment" plus that path. A save is checked both in the admin user's settings file and on a
 * newly opened page.
 */
package com.raldaro.wcf.portal.usersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.prototype.PersistenceManager;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The user settings frame (wcf.userPreferenceEditor of META-INF/portal.xml): its form, saved into the user's settings.
 */
public class UserSettingsFrameTest {

    /** Opens /page/FRAME, which goes to a new book, and gives the frame's path there. */
    public static String open(String cookie, String frame) throws Exception {
        HttpURLConnection connection = PortalServer.request("/page/" + frame, cookie, null);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        assertTrue(location, location.endsWith("/" + frame));
        // For a Location ending in /page/BOOK/wcf.userPreferenceEditor, it keeps
        // "/BOOK/wcf.userPreferenceEditor", the slash after "page" included, so callers can put
        // "/page" or "/fragment" in front.
        return location.substring(location.indexOf("/page/") + "/page".length());
    }

    @Test
    public void theSavedFormIsStoredInTheUsersSettingsAndShownOnANewPage() throws Exception {
        String cookie = PortalServer.signIn();
        String frame = open(cookie, "wcf.userPreferenceEditor");
        String page = PortalViews.fragment(cookie, "/page" + frame, null);
        // Before the save the refresh field shows 0.
        assertTrue(page, page.contains("<form id=\"userSettings\"") && page.contains("name=\"refresh\" id=\"input_refresh\" size=\"8\" value=\"0\""));

        // A save answers 204 with no body. Here it sends a refresh of 45 and a timeRange of 1.
        assertEquals(204, PortalServer.request("/fragment" + frame, cookie, "_action=save&refresh=45&timeRange=1").getResponseCode());
        // The settings file is found from the site folder's parent, under
        // users/admin/wcf-settings.xml.
        File settings = new File(PersistenceManager.getSiteDir().getParentFile(), "users/admin/wcf-settings.xml");
        assertTrue(FileUtils.readFileToString(settings, "UTF-8").contains("<set property=\"refresh\">45</set>"));
        // A newly opened book has to read 45 back from the stored settings.
        page = PortalViews.fragment(cookie, "/page" + open(cookie, "wcf.userPreferenceEditor"), null);
        assertTrue(page, page.contains("name=\"refresh\" id=\"input_refresh\" size=\"8\" value=\"45\""));
    }

    @Test
    public void aClearedRefreshFieldIsSavedAndKeepsTheStoredInterval() throws Exception {
        String cookie = PortalServer.signIn();
        String frame = open(cookie, "wcf.userPreferenceEditor");
        String field = "name=\"refresh\" id=\"input_refresh\" size=\"8\" value=\"";
        String page = PortalViews.fragment(cookie, "/page" + frame, null);
        // Keeps the field's markup up to the closing quote, that is the stored value, whatever the
        // earlier tests left there.
        String before = page.substring(page.indexOf(field), page.indexOf('"', page.indexOf(field) + field.length()));

        // Saves with an empty refresh, and the save must still answer 204.
        assertEquals(204, PortalServer.request("/fragment" + frame, cookie, "_action=save&refresh=").getResponseCode());
        page = PortalViews.fragment(cookie, "/page" + open(cookie, "wcf.userPreferenceEditor"), null);
        // Adding the closing quote makes the match exact, so the value after the save equals the
        // one before it.
        assertTrue(page, page.contains(before + "\""));
    }

    @Test
    public void theFramesChoicesAndTooltipsShowTheirTexts() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.fragment(cookie, "/page" + open(cookie, "wcf.userPreferenceEditor"), null);
        // The choices and tooltips have to show their texts, and no text may appear as "???".
        assertTrue(page, page.contains(">Letter (8.5 x 11 in)") && page.contains(">Celsius") && !page.contains("???"));
    }
}
