package com.raldaro.wcf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.raldaro.wcf.portal.PortalServer;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Test helper: a view of the home's sample module on a page of the portal, and the answers to its components' requests.
 */
public final class PortalViews {

    private PortalViews() {
    }

    /** The page of the view (/page/VIEW, followed to the new book it goes to). */
    public static String page(String cookie, String view) throws Exception {
        HttpURLConnection connection = PortalServer.request("/page/" + view, cookie, null);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        return fragment(cookie, location.substring(location.indexOf("/page/")), null);
    }

    /** The answer to a request of a path (/fragment/BOOK/...), a POST when a body is given; an error fails the test. */
    public static String fragment(String cookie, String path, String body) throws Exception {
        HttpURLConnection connection = PortalServer.request(path, cookie, body);
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertEquals(content, 200, connection.getResponseCode());
        return content;
    }

    /** The path (the first argument that starts with a slash) of the first component the page's script makes with the call, e.g. "new Tree(". */
    public static String path(String page, String call) {
        int start = page.indexOf("'/", page.indexOf(call)) + 1;
        return page.substring(start, page.indexOf('\'', start));
    }

    /** The text of the view's PDF (/pdf/VIEW with BASIC sign-in); the servlet's error document fails the test. */
    public static String pdf(String view) throws Exception {
        String text = export("/pdf/" + view);
        assertFalse(text, text.contains("Error rendering"));
        return text;
    }

    /** An export of a view with BASIC sign-in (/pdf/VIEW, /xml/VIEW, ...): a PDF's text, else the body; an error fails the test. */
    public static String export(String path) throws Exception {
        HttpURLConnection connection = PortalServer.request(path, null, null);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String("admin:admin".getBytes("UTF-8")));
        assertEquals(path, 200, connection.getResponseCode());
        if (!path.startsWith("/pdf")) {
            return new String(PortalServer.content(connection), "UTF-8");
        }
        assertEquals(path, "application/pdf", connection.getContentType());
        PDDocument document = PDDocument.load(PortalServer.content(connection));
        try {
            return new PDFTextStripper().getText(document);
        } finally {
            document.close();
        }
    }

    /** The images that the view's PDF (/pdf/VIEW with BASIC sign-in) holds, page by page. */
    public static List<BufferedImage> pdfImages(String view) throws Exception {
        HttpURLConnection connection = PortalServer.request("/pdf/" + view, null, null);
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String("admin:admin".getBytes("UTF-8")));
        assertEquals(view, "application/pdf", connection.getContentType());
        PDDocument document = PDDocument.load(PortalServer.content(connection));
        try {
            List<BufferedImage> images = new ArrayList<BufferedImage>();
            for (PDPage page : document.getPages()) {
                for (COSName name : page.getResources().getXObjectNames()) {
                    PDXObject object = page.getResources().getXObject(name);
                    if (object instanceof PDImageXObject) {
                        images.add(((PDImageXObject) object).getImage());
                    }
                }
            }
            return images;
        } finally {
            document.close();
        }
    }
}
