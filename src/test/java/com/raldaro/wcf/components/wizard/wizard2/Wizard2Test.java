package com.raldaro.wcf.components.wizard.wizard2;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's deck wizard (system:sample.224) lists the cards of its deck (association 225) and shows the first card,
 * the facts (the key-value view), without previous or finish. Next goes into the first card's nested deck (228), whose
 * name card is then listed under it; next on the name card with no name stays there and shows the card's check message
 * (the script function 291), and next with a name goes back to the root deck's tree card, which allows finish; previous
 * shows the first card again; finish runs the wizard's finish reaction (an update) and starts it over.
 */
public class Wizard2Test {

    private static String card(String name) {
        return "<div class=\"summaryTitle\">" + name + "</div>";
    }

    /** The form field of the name card's text input: its component's guid. */
    private static String field(String fragment) {
        int start = fragment.indexOf("new InputComponent('") + 20;
        return fragment.substring(start, fragment.indexOf('\'', start));
    }

    @Test
    public void nextPreviousAndFinishWalkTheDecks() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.224");
        assertTrue(page, page.contains(">Facts card</td>") && page.contains(">Tree card</td>") && !page.contains(">Name card</td>"));
        assertTrue(page, page.contains(card("Facts card")) && page.contains("<td>Sample</td>"));
        assertTrue(page, page.contains("name=\"prevCard\" disabled=\"disabled\"/>") && page.contains("name=\"finish\" disabled=\"disabled\"/>"));

        String wizard = "/fragment" + PortalViews.path(page, "new WizardComponent(");
        String nested = PortalViews.fragment(cookie, wizard, "_action=nextCard");
        assertTrue(nested, nested.contains(card("Name card")) && nested.contains("level=\"1\" view-row-index=\"1\" node-id=\"system:sample.229:2\""));
        assertTrue(nested, nested.contains("class=\"bold\"><div class=\"children\"><div id=\"system:sample.229:2\""));
        String invalid = PortalViews.fragment(cookie, wizard, "_action=nextCard&" + field(nested) + "=");
        assertTrue(invalid, invalid.contains("<li class=\"error\">A name is required.</li>"));
        String stays = PortalViews.fragment(cookie, wizard, null);
        assertTrue(stays, stays.contains(card("Name card")));
        String tree = PortalViews.fragment(cookie, wizard, "_action=nextCard&" + field(nested) + "=first");
        assertTrue(tree, tree.contains(card("Tree card")) && tree.contains(">Modules</span>") && tree.contains("value=\"Finish\" name=\"finish\"/>"));
        assertTrue(tree, tree.contains("class=\"bold\"><div id=\"system:sample.227:1\""));
        String previous = PortalViews.fragment(cookie, wizard, "_action=prevCard");
        assertTrue(previous, previous.contains(card("Facts card")));

        String again = PortalViews.fragment(cookie, wizard, "_action=nextCard");
        PortalViews.fragment(cookie, wizard, "_action=nextCard&" + field(again) + "=first");
        String finish = PortalViews.fragment(cookie, wizard, "_action=finish");
        assertTrue(finish, finish.contains("<timeRangeMenu>") && finish.contains(card("Facts card")));
    }
}
