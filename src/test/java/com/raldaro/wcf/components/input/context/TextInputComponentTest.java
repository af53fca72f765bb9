package com.raldaro.wcf.components.input.context;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's text input (system:sample.48) shows its label and its first value in its field; submitting a text (its
 * "update" action, which its flow answers with an update) is handled without an error.
 */
public class TextInputComponentTest {

    @Test
    public void theFieldShowsItsFirstValueAndTakesATextSubmitted() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.48");
        assertTrue(page, page.contains("Name: <form") && page.contains(" value=\"first\"/>"));

        String input = PortalViews.path(page, "new InputComponent(");
        String field = input.substring(input.lastIndexOf('/') + 1);
        String answer = PortalViews.fragment(cookie, "/fragment" + input, "_action=update&" + field + "=second");
        assertFalse(answer, answer.contains("<errors>"));
    }
}
