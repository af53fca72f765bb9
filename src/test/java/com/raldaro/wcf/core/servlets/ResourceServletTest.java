/*
 * Fetches files of the array-table component over HTTP from the embedded portal: a file inside its
 * web folder must come back as a readable PNG, and one beside that folder must be answered with
 * 404.
 */
package com.raldaro.wcf.core.servlets;

import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The files of a component's web folder, served by /resource/component/COMPONENT/web/FILE.
 */
public class ResourceServletTest {

    @Test
    public void aComponentServesTheFilesOfItsWebFolder() throws Exception {
        HttpURLConnection connection = PortalServer.request("/resource/component/wcf/array-table/web/first.png", null, null);
        assertEquals("image/png", connection.getContentType());
        // ImageIO.read gives null when no reader can decode the bytes.
        assertNotNull(ImageIO.read(connection.getInputStream()));
    }

    @Test
    public void aFileOutsideTheWebFolderIsNotServed() throws Exception {
        assertEquals(404, PortalServer.request("/resource/component/wcf/array-table/descriptor.xml", null, null).getResponseCode());
    }
}
