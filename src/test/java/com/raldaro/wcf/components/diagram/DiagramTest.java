package com.raldaro.wcf.components.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The diagram of the sample module's view system:sample.22 shows the nodes of the site's stored diagram diagram-sample at
 * their places, and its setLocation action moves a node, as the diagram's items then show. The Connect tool (addEdge)
 * joins two nodes with an edge that the default edge factory makes.
 */
public class DiagramTest {

    @Test
    public void theDiagramShowsItsNodesAndMovesOne() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.22");
        assertTrue(page, page.contains("wcf:attrs=\"id:'0', shape:'rectangle', x:40, y:30\">web</div>"));
        assertTrue(page, page.contains("wcf:attrs=\"id:'1', shape:'rectangle', x:240, y:30\">database</div>"));

        String diagram = "/fragment" + PortalViews.path(page, "new Diagram");
        PortalServer.request(diagram, cookie, "_action=setLocation&node=1&x_1=120&y_1=90").getResponseCode();
        String items = PortalViews.fragment(cookie, diagram + "?_part=allItems", null);
        assertTrue(items, items.contains("x:120, y:90\">database</div>") && items.contains("x:40, y:30\">web</div>"));
    }

    @Test
    public void theConnectToolAddsAnEdgeBetweenTwoNodes() throws Exception {
        String cookie = PortalServer.signIn();
        String diagram = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.22"), "new Diagram");
        HttpURLConnection connection = PortalServer.request(diagram, cookie, "_action=addEdge&from=0&to=1");
        assertEquals(204, connection.getResponseCode());
        String edge = connection.getHeaderField("X-JSON");
        assertTrue(edge, edge != null && edge.contains("\"from\":\"0\", \"to\":\"1\""));
    }
}
