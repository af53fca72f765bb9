package com.raldaro.wcf.components.input.context;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's text input (system:sample.48) shows its label and its first value in its field; a text submitted in its field
 * (its "update" action, which its flow answers with an update) is kept in the view's context: the answer sets the field to it,
 * and the page shows it when drawn again.
 */
public class TextInputComponentTest {

    @Test
    public void theFieldShowsItsFirstValueAndKeepsATextSubmitted() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.48");
        assertTrue(page, page.contains("Name: <form") && page.contains(" value=\"first\"/>"));

        String input = PortalViews.path(page, "new InputComponent(");
        int start = page.indexOf("new InputComponent('") + 20;
        String field = page.substring(start, page.indexOf('\'', start));
        String answer = PortalViews.fragment(cookie, "/fragment" + input, "_action=update&" + field + "=second");
        assertTrue(answer, answer.contains("{value:'second'}"));
        String again = PortalViews.fragment(cookie, "/page" + input.substring(0, input.indexOf('/', 1)) + "/system:sample.48", null);
        assertTrue(again, again.contains(" value=\"second\"/>"));
    }
}
