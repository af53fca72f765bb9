package com.raldaro.forge.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import java.util.ArrayList;
import java.util.List;

import org.htmlunit.ScriptException;
import org.htmlunit.WebClient;
import org.htmlunit.attachment.Attachment;
import org.htmlunit.attachment.CollectingAttachmentHandler;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The forge UI in a browser: /view/NAME hands its session on to the page at /server, whose scripts build the view
 * from the events and post its actions (the custom toolbar's button, the tree table's row, the download).
 */
public class ForgeBrowserTest {

    private WebClient client;

    /** The script errors of the background scripts (the long poll's answers), which cannot throw into the test. */
    private final List<ScriptException> errors = new ArrayList<ScriptException>();

    @Before
    public void open() throws Exception {
        client = PortalServer.browser();
        client.setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
            @Override
            public void scriptException(HtmlPage page, ScriptException e) {
                errors.add(e);
            }
        });
    }

    @After
    public void close() {
        client.close();
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void aToolbarsButtonShowsAndAClickPressesIt() throws Exception {
        HtmlPage page = view("sample.ToolbarView");
        assertTrue(page.getUrl().toString(), page.getUrl().getPath().endsWith("/portal/server"));
        assertEquals(36, page.getEnclosingWindow().getName().length());
        DomElement button = find(page, ".ToolbarButton button", "Press");
        button.click();
        find(page, ".ToolbarButton button.selected", "Press");
    }

    @Test
    public void aTreeTablesRowOpensOnItsExpander() throws Exception {
        HtmlPage page = view("sample.TreeTableView");
        find(page, "td .Label", "SECOND");
        find(page, "td.expand", "+").click();
        find(page, "td .Label", "cpu");
        find(page, "td .Label", "memory");
    }

    @Test
    public void aButtonsClickDownloadsItsFile() throws Exception {
        List<Attachment> attachments = new ArrayList<Attachment>();
        client.setAttachmentHandler(new CollectingAttachmentHandler(attachments));
        HtmlPage page = view("sample.DownloadView");
        find(page, ".Button button", "Download").click();
        for (int i = 0; i < 50 && attachments.isEmpty(); i++) {
            client.waitForBackgroundJavaScript(100);
        }
        assertEquals(1, attachments.size());
        assertEquals("sample.txt", attachments.get(0).getSuggestedFilename());
        assertEquals("Sample download\n", attachments.get(0).getPage().getWebResponse().getContentAsString());
    }

    /** Opens the view type through /view and gives the forge UI's page it hands on to. */
    private HtmlPage view(String name) throws Exception {
        client.getPage(PortalServer.start() + "/view/" + name);
        client.waitForBackgroundJavaScript(500);
        return (HtmlPage) client.getCurrentWindow().getEnclosedPage();
    }

    /** Waits for the first element of the selector whose text is the text, and gives it. */
    private DomElement find(HtmlPage page, String selector, String text) {
        for (int i = 0; i < 50; i++) {
            for (DomElement element : page.querySelectorAll(selector).toArray(new DomElement[0])) {
                if (element.getTextContent().equals(text)) {
                    return element;
                }
            }
            client.waitForBackgroundJavaScript(100);
        }
        throw new AssertionError("No " + selector + " with the text " + text + " in " + page.asXml());
    }
}
