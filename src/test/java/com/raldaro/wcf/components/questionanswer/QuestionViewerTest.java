package com.raldaro.wcf.components.questionanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The sample's question view (system:sample.52) offers the module's questions and shows the first one's answer view, the
 * key-value view; selecting the other question (the "selectQuestion" action) gives its answer, the tree. Its report
 * wizard (Create report) finishes once a question is checked, and the viewer then stores and shows the new report.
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

    @Test
    public void theReportWizardFinishesWithACheckedQuestionAndTheViewerShowsTheNewReport() throws Exception {
        String cookie = PortalServer.signIn();
        String viewer = "/fragment" + PortalViews.path(PortalViews.page(cookie, "system:sample.52"), "new QuestionViewer(");
        String wizard = PortalViews.fragment(cookie, viewer + "/wcf.createReport", null);
        String selector = "/fragment" + PortalViews.path(wizard, "new QuestionViewer(");
        Matcher table = Pattern.compile("qvQuestionTable_[^_\"']+").matcher(wizard);
        assertTrue(wizard, table.find());
        assertEquals(204, PortalServer.request(selector + '/' + table.group(), cookie, "_action=TOGGLE_SELECT_ITEM&rowIndex=0&selected=true").getResponseCode());
        PortalViews.fragment(cookie, selector, "_action=selectQuestion&index=0");
        assertEquals(204, PortalServer.request(viewer + "/wcf.createReport", cookie, "_action=finish").getResponseCode());
        String page = PortalViews.fragment(cookie, viewer, "_action=addReportal");
        assertTrue(page, page.contains("new ReportBuilder("));
    }
}
