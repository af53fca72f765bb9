package com.raldaro.wcf.components.input.context;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's other inputs: the text area (system:sample.64) shows its first value in its area; the number input
 * (system:sample.63, no digits after the point) keeps the whole part of a number submitted and shows it when drawn again;
 * the date input (system:sample.238) writes its date in its format, keeps a date submitted in that format and prints
 * its date.
 */
public class InputViewsTest {

    @Test
    public void theTextAreaShowsItsValueAndTheNumberInputKeepsTheWholePartOfANumber() throws Exception {
        String cookie = PortalServer.signIn();
        String area = PortalViews.page(cookie, "system:sample.64");
        assertTrue(area, area.contains("Notes: <form") && area.contains(" rows=\"3\">first</textarea>"));

        String page = PortalViews.page(cookie, "system:sample.63");
        assertTrue(page, page.contains("Amount: <form") && page.contains(" value=\"2\"/>"));
        String input = PortalViews.path(page, "new InputComponent(");
        int start = page.indexOf("new InputComponent('") + 20;
        String field = page.substring(start, page.indexOf('\'', start));
        PortalViews.fragment(cookie, "/fragment" + input, "_action=update&" + field + "=1234.5");
        String again = PortalViews.fragment(cookie, "/page" + input.substring(0, input.indexOf('/', 1)) + "/system:sample.63", null);
        assertTrue(again, again.contains(" value=\"1234\"/>"));
    }

    @Test
    public void theDateInputKeepsADateSubmittedInItsFormat() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.238");
        assertTrue(page, page.contains("Start: <form") && page.contains(" value=\"2026-01-01 12:00:00\"/>"));
        String input = PortalViews.path(page, "new InputComponent(");
        int start = page.indexOf("new InputComponent('") + 20;
        String field = page.substring(start, page.indexOf('\'', start));
        String answer = PortalViews.fragment(cookie, "/fragment" + input, "_action=update&" + field + "=2026-02-03+04:05:06");
        assertTrue(answer, answer.contains("{value:'2026-02-03 04:05:06'}"));
        assertTrue(PortalViews.pdf("system:sample.238").contains("2026-01-01 12:00:00"));
    }
}
