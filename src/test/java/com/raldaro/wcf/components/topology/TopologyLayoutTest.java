package com.raldaro.wcf.components.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The sample's topology view (system:sample.42) shows the sample module and, through its node associations, the module's
 * views, laid out a column to the right of it; hiding the module's children (the "setState" action) leaves the module alone.
 * Dwelling on a node runs the view's dwell flow, which shows the module's facts in a popup.
 */
public class TopologyLayoutTest {

    private static final Pattern NODE = Pattern.compile("left: (\\d+)px; top: (\\d+)px; width: (\\d+)px;[^>]*><span class=\"topologyNodeLabel\">([^<]*)<");

    @Test
    public void theModuleStandsLeftOfItsViewsAndHidingItsChildrenLeavesItAlone() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.42");
        Matcher node = NODE.matcher(page);
        assertTrue(page, node.find());
        assertEquals("Sample", node.group(4));
        int moduleRight = Integer.parseInt(node.group(1)) + Integer.parseInt(node.group(3));
        int views = 0;
        while (node.find()) {
            assertTrue(page, Integer.parseInt(node.group(1)) > moduleRight);
            views++;
        }
        assertTrue(page, views > 5 && page.contains(">Tree</span>") && page.contains(">Topology</span>"));
        // the zoom links read the names of the view's zoom levels
        assertTrue(page, page.contains(">Smallest</a> ") && page.contains(">Large</a> ") && !page.contains(">miniscule</a>"));

        // the path the module's toggle fires its action at
        int start = page.indexOf("Portal.fireAction('", page.indexOf("_node1\"")) + "Portal.fireAction('".length();
        String topology = page.substring(start, page.indexOf('\'', start));
        String shown = PortalViews.fragment(cookie, "/fragment" + topology, "_action=setState&id=1&state=minimized");
        assertTrue(shown, shown.contains(">Sample</span>"));
        assertFalse(shown, shown.contains(">Tree</span>"));
    }

    @Test
    public void dwellingOnANodeShowsTheFlowsView() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.42");
        int start = page.indexOf("Portal.fireAction('", page.indexOf("_node1\"")) + "Portal.fireAction('".length();
        String topology = page.substring(start, page.indexOf('\'', start));
        String dwell = PortalViews.fragment(cookie, "/fragment" + topology, "_action=dwell&id=1");
        assertTrue(dwell, dwell.contains("<popup type=\"dwell\">") && dwell.contains("<td>system:sample</td>"));
    }
}
