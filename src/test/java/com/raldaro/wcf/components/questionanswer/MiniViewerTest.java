package com.raldaro.wcf.components.questionanswer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.portal.PortalServer;

import java.util.Collections;

import org.junit.Test;

/**
 * The question mini viewer of the sample module (view 188): it shows one question of the home's question associations,
 * and its next action shows the next one.
 */
public class MiniViewerTest {

    @Test
    public void nextShowsTheNextQuestion() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.188");
        assertThat(page, containsString("_question\">What is the sample module?</span>"));
        String viewer = "/fragment" + PortalViews.path(page, "new MiniViewer(");
        assertThat(PortalViews.fragment(cookie, viewer, "_action=nextQuestion"), containsString("_question\"><![CDATA[What does the metadata hold?]]>"));
    }

    /** With no question to show (the spinner reads 0 of 0), the arrows change nothing. */
    @Test
    public void theArrowsOnNoQuestionsChangeNothing() throws Exception {
        PortalServer.start();
        MiniViewerQuestionsModel model = new MiniViewerQuestionsModel(
                ViewComponentHost.proxy(QuestionSettingsProvider.class, new Object(), Collections.<String, Object>emptyMap()));
        MiniViewer viewer = new MiniViewer("miniView", "/book/view/miniView", model, null);
        ActionContext action = ViewComponentHost.proxy(ActionContext.class, new Object(), Collections.<String, Object>emptyMap());
        assertNull(viewer.nextQuestion(action));
        assertNull(viewer.previousQuestion(action));
    }
}
