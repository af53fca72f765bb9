package com.raldaro.wcf.components.task;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's key-value view (system:sample.47) answers its "sum" action by invoking the script task system:sample.50,
 * whose script fails with the sum it computed: the message stands among the answer's errors.
 */
public class ExecuteScriptTest {

    @Test
    public void theViewsActionRunsTheTasksScriptAndShowsWhyItFailed() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.47");
        String view = PortalViews.path(page, "BreadcrumbTrail.inNormalHeader(");
        String answer = PortalViews.fragment(cookie, "/fragment" + view + "/0" + view.substring(view.lastIndexOf('/')), "_action=sum");
        assertTrue(answer, answer.contains("<li>Sum: 5</li>"));
    }
}
