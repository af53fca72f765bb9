/*
 * Drives the portal's sign-in page and the shell around its views through HtmlUnit, with a
 * client's clicks and typing and the page's own scripts. The sign-in test builds its own Chrome
 * client that throws on any script error; the other test takes its client from
 * PortalServer.browser() and opens a view by its id. Each test closes its client in a finally
 * block. After each click it waits on background JavaScript before it reads the page, because the
 * scripts change the DOM after the click returns.
 */
package com.raldaro.wcf.portal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The sign-in page and the shell that every portal page shares, in a browser (HtmlUnit as Chrome): a script error fails
 * the test.
 */
public class ShellBrowserTest {

    /** A person signs in through the form: a wrong password first, then the right one. */
    @Test
    public void signInThroughTheForm() throws Exception {
        // The base URL from PortalServer.start() prefixes the page requested below.
        String base = PortalServer.start();
        // A new client starts with no cookies, so no other test's session carries over into this
        // one.
        WebClient client = new WebClient(BrowserVersion.CHROME);
        try {
            // HtmlUnit otherwise only logs script errors; with this set, a failing page script
            // throws from the getPage or click that ran it.
            client.getOptions().setThrowExceptionOnScriptError(true);
            HtmlPage page = client.getPage(base + "/");
            // The wait lets the page's scripts run before visibility is checked, and the hidden
            // no-script notice shows that they did.
            client.waitForBackgroundJavaScript(500);
            HtmlElement form = page.getFirstByXPath("//form");
            assertTrue("the form shows", form.isDisplayed());
            assertTrue("the no-script notice is hidden", !page.getHtmlElementById("noScript").isDisplayed());
            HtmlImage splash = page.getFirstByXPath("//td[@id='splashArea']/img");
            assertEquals(400, splash.getWidth());
            assertEquals(240, splash.getHeight());

            page.getHtmlElementById("user").type("admin");
            page.getHtmlElementById("password").type("wrong");
            page.getHtmlElementById("login").click();
            client.waitForBackgroundJavaScript(3000);
            // The page is read again from the current window, because the click may have replaced
            // the page that the old reference holds.
            page = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
            assertEquals("The user name or password is not correct.", page.getHtmlElementById("error").getTextContent().trim());

            // type adds to what the field already holds, so the password field must be empty on
            // the page shown after the refusal.
            page.getHtmlElementById("password").type("admin");
            page.getHtmlElementById("login").click();
            client.waitForBackgroundJavaScript(5000);
            page = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
            // Success is judged by the path: the window must now show a page under /portal/page/,
            // with the header links for signing out and for each frame.
            assertTrue(page.getUrl().toString(), page.getUrl().getPath().startsWith("/portal/page/"));
            DomElement links = page.getFirstByXPath("//div[@id='header']/div[@class='links']");
            assertNotNull("the portal's header", links);
            String text = links.asNormalizedText();
            assertTrue(text, text.contains("Sign out") && text.contains("Definitions") && text.contains("User settings")
                    && text.contains("Data sources") && text.contains("Help"));
        } finally {
            client.close();
        }
    }

    /** A view of the shell alone (a label) opens with no script error; About opens its popup, which closes again. */
    @Test
    public void aViewOpensAndAboutShowsItsPopup() throws Exception {
        WebClient client = PortalServer.browser();
        try {
            HtmlPage page = client.getPage(PortalServer.start() + "/page/system:sample.147");
            client.waitForBackgroundJavaScript(1000);
            // View 147 holds only a label, so the page contents show the word Sample once the view
            // has rendered.
            assertTrue(page.asNormalizedText(), page.getHtmlElementById("pageContents").asNormalizedText().contains("Sample"));

            HtmlAnchor about = page.getAnchorByText("About");
            about.click();
            // About is opened by script, which puts a dialog inside the popup container; the wait
            // gives the dialog time to appear.
            client.waitForBackgroundJavaScript(3000);
            DomElement popup = page.getFirstByXPath("//div[@id='prmPopupContainer']//div[contains(@class, 'dialog')]");
            assertNotNull("the About popup", popup);
            assertTrue(popup.asNormalizedText(), popup.asNormalizedText().contains("About"));

            // The close button is looked for inside the popup itself, so that no control button
            // elsewhere on the page is clicked.
            HtmlElement close = popup.getFirstByXPath(".//span[@class='controlButton']");
            assertNotNull("the popup's close button", close);
            close.click();
            client.waitForBackgroundJavaScript(2000);
            // Closing must take the dialog element out of the container, not only hide it: the
            // count of matching dialogs has to fall to zero.
            assertEquals(0, page.getByXPath("//div[@id='prmPopupContainer']//div[contains(@class, 'dialog')]").size());
        } finally {
            client.close();
        }
    }
}
