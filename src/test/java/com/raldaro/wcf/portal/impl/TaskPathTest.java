package com.raldaro.wcf.portal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.portal.PortalServer;

import java.net.HttpURLConnection;

import org.junit.Test;

/**
 * The /task path runs a task of the sample module on the context that the request gives its inputs, and answers what the
 * task gives: its output, its failure, or the action of its flow that follows.
 */
public class TaskPathTest {

    private static String answer(HttpURLConnection connection, int status) throws Exception {
        String content = new String(PortalServer.content(connection), "UTF-8");
        assertEquals(content, status, connection.getResponseCode());
        return content;
    }

    @Test
    public void aTaskRunsOnTheRequestsInputsAndAnswersItsFlowsActionOutputOrFailure() throws Exception {
        String cookie = PortalServer.signIn();
        assertEquals("success", answer(PortalServer.request("/task/system:sample.90", cookie, "name=Ann"), 200));
        assertTrue(answer(PortalServer.request("/task/system:sample.90", cookie, "other=Ann"), 500).contains("No name to greet"));
        assertTrue(answer(PortalServer.request("/task/system:sample.50", cookie, null), 500).contains("Sum: 5"));
        assertTrue(answer(PortalServer.request("/task/system:sample.51", cookie, null), 200).contains("<items count=\"5\">a&amp;b</items>"));
        answer(PortalServer.request("/task/system:sample.999", cookie, null), 404);
    }
}
