/*
 * Posts two site messages over HTTP to /services/ms-send as form bodies, then signs in and checks
 * that a page's text holds each message with its level in lower case, its text, and its details or
 * an empty string when none were sent.
 */
package com.raldaro.wcf.proto3.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;
import java.util.Base64;

import org.junit.Test;

/**
 * /services/ms-send sends a site message through the home's message association system:system.impromptu; each page
 * then lists it in its message window.
 */
public class ServicesServletTest {

    /**
     * Each call authenticates with HTTP basic credentials, writes the form body as the request's
     * output, and fails unless the answer is the sent text.
     */
    private static void send(String body) throws Exception {
        HttpURLConnection connection = PortalServer.request("/services/ms-send", null, null);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals("The message was sent", new String(PortalServer.content(connection), "UTF-8"));
    }

    @Test
    public void aSentMessageReachesAPageWithItsLevelAndText() throws Exception {
        // This message has no details parameter, so the page shows its details as an empty string;
        // the level WARNING appears as warning.
        send("level=WARNING&text=Disk+nearly+full&expiration=5");
        send("level=INFO&text=Backup+done&details=All+files&expiration=0");
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.1");
        assertTrue(page, page.contains("\"level\":\"warning\", \"text\":\"Disk nearly full\", \"details\":\"\"}"));
        assertTrue(page, page.contains("\"level\":\"info\", \"text\":\"Backup done\", \"details\":\"All files\"}"));
    }
}
