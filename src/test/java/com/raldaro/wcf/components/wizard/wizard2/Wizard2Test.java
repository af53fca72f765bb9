package com.raldaro.wcf.components.wizard.wizard2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's deck wizard (system:sample.224) lists the cards of its deck (association 225) and shows the first card,
 * the key-value view, without previous or finish; next shows the tree card, in bold in the list, which allows finish;
 * previous shows the first card again; finish runs the wizard's finish reaction (an update) and starts it over.
 */
public class Wizard2Test {

    private static final String FIRST = "<td>Sample</td>";
    private static final String SECOND = ">modules</span>";

    @Test
    public void nextPreviousAndFinishWalkTheDeck() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.224");
        assertTrue(page, page.contains(">Facts card</td>") && page.contains(">Tree card</td>") && page.contains(FIRST));
        assertTrue(page, page.contains("name=\"prevCard\" disabled=\"disabled\"/>") && page.contains("name=\"finish\" disabled=\"disabled\"/>"));

        String wizard = "/fragment" + PortalViews.path(page, "new WizardComponent(");
        String next = PortalViews.fragment(cookie, wizard, "_action=nextCard");
        assertTrue(next, next.contains(SECOND) && !next.contains(FIRST) && next.contains("value=\"Finish\" name=\"finish\"/>"));
        assertTrue(next, next.contains("class=\"bold\"><div id=\"system:sample.227:1\""));
        String previous = PortalViews.fragment(cookie, wizard, "_action=prevCard");
        assertTrue(previous, previous.contains(FIRST) && !previous.contains(SECOND));

        PortalViews.fragment(cookie, wizard, "_action=nextCard");
        String finish = PortalViews.fragment(cookie, wizard, "_action=finish");
        assertTrue(finish, finish.contains("<timeRangeMenu>") && finish.contains(FIRST));
        assertFalse(finish, finish.contains(SECOND));
    }
}
