/*
 * Stores files through the PersistenceService under a module's public folder and fetches them over
 * HTTP from the embedded portal. The tests check the content type and body, a missing file, and a
 * conditional request.
 */
package com.raldaro.wcf.core.servlets;

import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The files of a module's public folder, served by /modules/MODULE/PATH.
 */
public class ModuleServletTest {

    @Test
    public void aModuleServesTheFilesOfItsPublicFolder() throws Exception {
        // Starts the portal first, then stores through its services. The stored path's public/
        // prefix does not appear in the URL below.
        PortalServer.start();
        OutputStream out = Registry.getInstance(PersistenceService.class).store("system:sample", "public/notes/note.txt");
        out.write("a note".getBytes("UTF-8"));
        out.close();

        HttpURLConnection connection = PortalServer.request("/modules/system:sample/notes/note.txt", null, null);
        assertEquals("text/plain", connection.getContentType());
        assertEquals("a note", new String(PortalServer.content(connection), "UTF-8"));
    }

    @Test
    public void aFileTheModuleDoesNotHoldIsNotFound() throws Exception {
        // Needs no explicit start, because request starts the server itself; none.txt is never
        // stored.
        assertEquals(404, PortalServer.request("/modules/system:sample/notes/none.txt", null, null).getResponseCode());
    }

    @Test
    public void aBrowserThatHoldsTheFileIsToldItIsUnchanged() throws Exception {
        PortalServer.start();
        OutputStream out = Registry.getInstance(PersistenceService.class).store("system:sample", "public/notes/kept.txt");
        out.write("kept".getBytes("UTF-8"));
        out.close();

        String path = "/modules/system:sample/notes/kept.txt";
        HttpURLConnection again = PortalServer.request(path, null, null);
        // The inner request is sent when its header is read. Its Last-Modified value is then set
        // on the second connection before that one connects, which works because request leaves a
        // connection unconnected when no body is given.
        again.setRequestProperty("If-Modified-Since", PortalServer.request(path, null, null).getHeaderField("Last-Modified"));
        assertEquals(304, again.getResponseCode());
    }
}
