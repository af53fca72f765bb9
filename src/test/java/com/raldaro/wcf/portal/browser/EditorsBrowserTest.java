package com.raldaro.wcf.portal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextInput;
import org.junit.Test;

/**
 * The definitions, user settings and data sources frames in a browser (HtmlUnit), through the pages' own scripts.
 */
public class EditorsBrowserTest {

    private static HtmlPage open(WebClient client, String frame) throws Exception {
        HtmlPage page = client.getPage(PortalServer.start() + "/page/" + frame);
        client.waitForBackgroundJavaScript(1000);
        return page;
    }

    /**
     * Waits until the page's text holds the text and stays the same between two looks (the scripts may still be replacing
     * the frame, as a search does on each key), for at most ten seconds.
     */
    private static void waitFor(WebClient client, HtmlPage page, String text) {
        String last = null;
        for (int i = 0; i < 50; i++) {
            client.waitForBackgroundJavaScript(200);
            String now = textOf(page);
            if (now != null && now.contains(text) && now.equals(last)) {
                return;
            }
            last = now;
        }
        assertTrue(last, last != null && last.contains(text));
    }

    /** The page's text, or null while a script changes the page under the reading. */
    private static String textOf(HtmlPage page) {
        try {
            return page.asNormalizedText();
        } catch (RuntimeException changing) {
            return null;
        }
    }

    @Test
    public void theDefinitionsSearchListsTheMatchingViewsAndTheChosenOneShowsItsInspector() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = open(client, "wcf.definitions");
            HtmlTextInput search = page.querySelector("#portalContents input[name=searchField]");
            search.click();
            search.type("Table");
            waitFor(client, page, "Item Modules");
            assertTrue(page.asNormalizedText(), page.asNormalizedText().contains("Bean Table"));

            // The row itself may still be replaced by a later key's search: looked for until it stands.
            HtmlElement row = null;
            for (int i = 0; i < 50 && row == null; i++) {
                client.waitForBackgroundJavaScript(200);
                row = page.getFirstByXPath("//tr[@row-index][contains(., 'Item Modules')]");
            }
            assertTrue(page.asNormalizedText(), row != null);
            row.click();
            waitFor(client, page, "system:sample.20");
            String inspector = page.querySelector("#editorContents").asNormalizedText();
            assertTrue(inspector, inspector.contains("Last modified\tAug 1, 2026"));
            assertTrue(inspector, inspector.contains("Columns"));
            assertEquals("Item Modules \u00d7", page.querySelector("ul.definitionTabs li.selected").asNormalizedText());
        } finally {
            client.close();
        }
    }

    @Test
    public void theUserSettingsSaveKeepsAChangedRefreshInterval() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = open(client, "wcf.userPreferenceEditor");
            HtmlElement save = page.querySelector("span.button[wcf\\:action=save]");
            assertTrue(save.getAttribute("class").contains("disabled"));
            HtmlTextInput refresh = page.querySelector("#input_refresh");
            refresh.select();
            refresh.type("45");
            assertEquals("button", save.getAttribute("class"));
            save.click();
            client.waitForBackgroundJavaScript(1000);

            page = open(client, "wcf.userPreferenceEditor");
            assertEquals("45", ((HtmlTextInput) page.querySelector("#input_refresh")).getValue());
        } finally {
            client.close();
        }
    }

    /** The header's Reports: the wizard's Empty report and Finish open the new report in its builder, the dialog closed. */
    @Test
    public void theReportWizardsFinishOpensTheNewReportInItsBuilder() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = open(client, "system:sample.1");
            page.getHtmlElementById("reportAction").click();
            waitFor(client, page, "Empty report");
            ((HtmlElement) page.querySelector(".dialog input[name=finish]")).click();
            waitFor(client, page, "Add a text block");
            assertTrue(page.asNormalizedText(), page.querySelector("[id$=_builder]") != null && page.querySelector(".dialog") == null);
        } finally {
            client.close();
        }
    }

    @Test
    public void theDataSourcesTreeShowsTheSampleInstanceAndItsConfiguration() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = open(client, "wcf.dataSources");
            waitFor(client, page, "Sample monitoring");
            ((HtmlElement) page.querySelector("div[nodeid=sample] img.toggle")).click();
            waitFor(client, page, "default");
            ((HtmlElement) page.querySelector("div[nodeid='sample:default'] span.text")).click();
            waitFor(client, page, "Id");
            assertTrue(page.querySelector("#dataSourceConfiguration").asNormalizedText().contains("Id\tdefault"));
        } finally {
            client.close();
        }
    }
}
