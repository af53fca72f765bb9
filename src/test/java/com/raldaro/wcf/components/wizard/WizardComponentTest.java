package com.raldaro.wcf.components.wizard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's wizard (system:sample.49) shows its first card, the key-value view; its next step (the "nextCard" action)
 * shows the card named as the next one, the tree, and its previous step the first card again. The first card has no
 * previous step; the last one finishes through its finish reaction.
 */
public class WizardComponentTest {

    @Test
    public void theNextStepShowsTheNextCardAndThePreviousStepTheFirstAgain() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.49");
        assertTrue(page, page.contains("<td>Sample</td>") && page.contains("value=\"Next\" name=\"nextCard\"/>"));
        assertFalse(page, page.contains(">Modules</span>"));

        String wizard = "/fragment" + PortalViews.path(page, "new WizardComponent(");
        String next = PortalViews.fragment(cookie, wizard, "_action=nextCard");
        assertTrue(next, next.contains(">Modules</span>") && !next.contains("<td>Sample</td>"));
        String previous = PortalViews.fragment(cookie, wizard, "_action=prevCard");
        assertTrue(previous, previous.contains("<td>Sample</td>") && !previous.contains(">Modules</span>"));
    }

    @Test
    public void theFirstCardHasNoPreviousStepAndTheLastOneFinishes() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.49");
        assertTrue(page, page.contains("name=\"prevCard\" disabled=\"disabled\"/>"));

        String wizard = "/fragment" + PortalViews.path(page, "new WizardComponent(");
        String next = PortalViews.fragment(cookie, wizard, "_action=nextCard");
        assertTrue(next, next.contains("value=\"Finish\" name=\"finish\"/>") && next.contains("name=\"prevCard\"/>"));
        String finished = PortalViews.fragment(cookie, wizard, "_action=finish");
        assertTrue(finished, finished.contains("<timeRangeMenu>") && finished.contains(">Modules</span>"));
    }
}
