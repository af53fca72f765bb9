package com.raldaro.wcf.components.googlemap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's maps mark the stored places (map-places) by their GPS locations. The Bing map (system:sample.141) writes its
 * markers and, with no licence in the site's settings, no map script. The Google map (system:sample.142) asks for the map
 * service until its "enableGoogleMap" action sets the user's option; the page then loads the map script from the URL its
 * code names and draws the markers. The session's browser (a WebKit one) is the one that gets scripts.
 */
public class MapsTest {

    static {
        System.setProperty("http.agent", "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
    }

    @Test
    public void theMapsMarkTheStoredPlacesAndTheGoogleMapLoadsItsScriptOnceEnabled() throws Exception {
        String cookie = PortalServer.signIn();
        String bing = PortalViews.page(cookie, "system:sample.141");
        assertTrue(bing, bing.contains("markers.push({address: '43.65,-79.38',url: 'null',width: '0',height: '0',isPoint: 'yes'});"));
        assertTrue(bing, bing.contains("', 'null', markers, true, false);") && !bing.contains("mapcontrol.ashx"));

        String google = PortalViews.page(cookie, "system:sample.142");
        assertTrue(google, google.contains("<input type=\"button\" name=\"EnableButton\" value=\"Enable\"") && !google.contains("maps.google.com/maps?"));
        int start = google.indexOf("GoogleMapComponent.enableGoogleMap('") + 36;
        String path = google.substring(google.indexOf("/fragment", start), google.indexOf('\'', start));
        PortalViews.fragment(cookie, path, "_action=enableGoogleMap");
        String enabled = PortalViews.page(cookie, "system:sample.142");
        assertTrue(enabled, enabled.contains("src=\"http://maps.google.com/maps?file=api&amp;v=2&amp;key=YOUR_GOOGLE_MAPS_API_KEY\""));
        assertTrue(enabled, enabled.contains("var marker = ['44.65,-63.57',"));
        assertFalse(enabled, enabled.contains("EnableButton"));
    }
}
