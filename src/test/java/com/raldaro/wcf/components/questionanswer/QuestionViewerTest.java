package com.raldaro.wcf.components.questionanswer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's question view (system:sample.52) offers the module's questions and shows the first one's answer view, the
 * key-value view; selecting the other question (the "selectQuestion" action) gives its answer, the tree.
 */
public class QuestionViewerTest {

    @Test
    public void theFirstQuestionIsAnsweredAndSelectingTheOtherAnswersIt() throws Exception {
        String cookie = PortalServer.signIn();
        String page = PortalViews.page(cookie, "system:sample.52");
        assertTrue(page, page.contains("_answerTitle\">What is the sample module?</div>") && page.contains("<td>Sample</td>"));
        assertFalse(page, page.contains(">Modules</span>"));

        String viewer = "/fragment" + PortalViews.path(page, "new QuestionViewer(");
        String answer = PortalViews.fragment(cookie, viewer, "_action=selectQuestion&index=1");
        assertTrue(answer, answer.contains("What does the metadata hold?") && answer.contains(">Modules</span>") && !answer.contains("<td>Sample</td>"));
    }
}
