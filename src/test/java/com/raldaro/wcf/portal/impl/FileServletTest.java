/*
 * Tests the file download servlet. Each test writes a properties file into the temporary folder
 * that describes a real temporary file. It then asks for it with /file?name= followed by that
 * properties file's name, and checks the Content-Disposition header, the body and whether the file
 * is still there afterwards.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.PortalServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Downloads by /file?name=PARAMETERS, where PARAMETERS names a properties file in the temporary folder that describes the file.
 */
public class FileServletTest {

    private static HttpURLConnection download(String properties) throws Exception {
        File parameters = File.createTempFile("download", ".properties");
        Files.write(parameters.toPath(), properties.getBytes("ISO-8859-1"));
        // Only the file name goes into the query, without its folder. Each call signs in anew, so
        // the two downloads in one test use separate sessions.
        return PortalServer.request("/file?name=" + parameters.getName(), PortalServer.signIn(), null);
    }

    @Test
    public void aFileIsDownloadedOnceAndThenDeleted() throws Exception {
        File file = File.createTempFile("report", ".csv");
        Files.write(file.toPath(), "host,cpu\r\n".getBytes("UTF-8"));
        String properties = "file=" + file.getPath() + "\nfileName=report.csv\ncontentType=text/csv\ndeleteOnComplete=true\n";
        HttpURLConnection connection = download(properties);
        assertEquals("attachment; filename=report.csv", connection.getHeaderField("Content-Disposition"));
        assertEquals("host,cpu\r\n", new String(PortalServer.content(connection), "UTF-8"));
        assertFalse(file.exists());
        // The same properties still name the deleted file, so a second download answers 500.
        assertEquals(500, download(properties).getResponseCode());
    }

    @Test
    public void aFileToOpenInTheSameWindowIsShownInline() throws Exception {
        File file = File.createTempFile("page", ".html");
        // With openSameWindow=true and no deleteOnComplete, the header turns from attachment to
        // inline and the file stays.
        HttpURLConnection connection = download("file=" + file.getPath() + "\nfileName=page.html\ncontentType=text/html\nopenSameWindow=true\n");
        assertEquals("inline; filename=page.html", connection.getHeaderField("Content-Disposition"));
        assertTrue(file.exists());
    }
}
