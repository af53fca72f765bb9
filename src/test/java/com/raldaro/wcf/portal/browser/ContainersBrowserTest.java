package com.raldaro.wcf.portal.browser;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.portal.PortalServer;

import java.util.List;

import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The sample's containers, inputs and wizards in a browser (legacy/scripts/containers.js): a tab shows its view, a
 * turning view shows the view of the window's orientation, a text typed in an input reaches the server, and a wizard
 * steps through its cards to its end.
 */
public class ContainersBrowserTest {

    private static HtmlPage open(WebClient client, String path) throws Exception {
        HtmlPage page = client.getPage(PortalServer.start() + path);
        client.waitForBackgroundJavaScript(2000);
        return page;
    }

    private static void click(WebClient client, DomElement element) throws Exception {
        element.click();
        client.waitForBackgroundJavaScript(2000);
    }

    @Test
    public void aTabShowsItsView() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            HtmlPage page = open(client, "/page/system:sample.40");
            List<DomNode> tabs = page.querySelectorAll(".tabPanel a.tab");
            assertEquals(2, tabs.size());
            assertEquals("Tree", tabs.get(0).asNormalizedText());
            DomElement panel = page.querySelector(".tabPanelContainer");
            assertThat(panel.asNormalizedText(), containsString("Module items"));

            click(client, (DomElement) tabs.get(1));
            assertThat(panel.asNormalizedText(), containsString("Name"));
            assertThat(panel.asNormalizedText(), not(containsString("Module items")));

            click(client, (DomElement) tabs.get(0));
            assertThat(panel.asNormalizedText(), containsString("Module items"));
        }
    }

    /** The turning view (144) shows the tree in a wide window and the table, with its rows, in a tall one. */
    @Test
    public void aTurningViewShowsTheViewOfTheWindowsOrientation() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            assertThat(open(client, "/page/system:sample.144").querySelector(".rootWindow").asNormalizedText(), containsString("Module items"));
            client.getCurrentWindow().setInnerWidth(600);
            client.getCurrentWindow().setInnerHeight(1000);
            String text = open(client, "/page/system:sample.144").querySelector(".rootWindow").asNormalizedText();
            assertThat(text, containsString("system:sample.1"));
            assertThat(text, not(containsString("Module items")));
        }
    }

    @Test
    public void aTextTypedInAnInputReachesTheServer() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            HtmlPage page = open(client, "/page/system:sample.48");
            HtmlInput field = page.querySelector("form input[type=text]");
            assertEquals("first", field.getValue());
            field.setValue("");
            field.type("second");
            field.blur();
            client.waitForBackgroundJavaScript(2000);

            // The page of the same book shows the value that the server keeps.
            HtmlPage again = client.getPage(page.getUrl());
            assertEquals("second", ((HtmlInput) again.querySelector("form input[type=text]")).getValue());
        }
    }

    @Test
    public void aWizardStepsThroughItsCardsToItsEnd() throws Exception {
        try (WebClient client = PortalServer.browser()) {
            HtmlPage page = open(client, "/page/system:sample.224");
            DomElement wizard = page.querySelector(".rootWindow");
            assertThat(wizard.asNormalizedText(), containsString("system:sample"));

            click(client, page.querySelector("input[name=nextCard]"));
            HtmlInput name = page.querySelector(".rootWindow input[type=text]");
            // Without a name the card stays, and the validation dialog says why.
            click(client, page.querySelector("input[name=nextCard]"));
            HtmlElement dialog = page.querySelector(".dialog");
            assertThat(dialog.asNormalizedText(), containsString("A name is required."));
            click(client, dialog.querySelector("input[name=cancel]"));

            name.type("Bob");
            click(client, page.querySelector("input[name=nextCard]"));
            assertThat(wizard.asNormalizedText(), containsString("Module items"));
            click(client, page.querySelector("input[name=prevCard]"));
            assertThat(wizard.asNormalizedText(), containsString("system:sample"));
            click(client, page.querySelector("input[name=nextCard]"));
            ((HtmlInput) page.querySelector(".rootWindow input[type=text]")).type("Bob");
            click(client, page.querySelector("input[name=nextCard]"));
            assertThat(wizard.asNormalizedText(), containsString("Module items"));

            // Finish runs the wizard's update and starts it over at its first card.
            click(client, page.querySelector("input[name=finish]"));
            wizard = page.querySelector(".rootWindow");
            assertThat(wizard.asNormalizedText(), containsString("system:sample"));
            assertThat(wizard.asNormalizedText(), not(containsString("Module items")));
        }
    }
}
