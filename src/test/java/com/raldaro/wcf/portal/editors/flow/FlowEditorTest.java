/*
 * Exercises the flow editor through HTTP posts to fragment paths, as the page's scripts would send
 * them. It then checks the sample module as stored through the PersistenceService and, in one
 * test, the view that ModuleManager loads. Each test signs in and opens a new definitions frame,
 * and the editor paths hang under that frame's path; the tests expect the editors as editor0,
 * editor1 in the order the definitions are inspected. frame() sets the static cookie and
 * fragment() sends it, so frame() must run before any fragment call.
 */
package com.raldaro.wcf.portal.editors.flow;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.flow.InvokeTaskReaction;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The flow editor of a view, as the view editor shows it: selecting an action of the sample's view 47 opens its reaction
 * editor, saving a reaction puts it in the tree, and saving the view stores the flow in the module; a view saved
 * unchanged keeps the flow of its component's actions.
 */
public class FlowEditorTest {

    /**
     * Set by frame() at each sign-in; fragment() sends it with every post.
     */
    private static String cookie;

    private static String fragment(String path, String body) throws Exception {
        String content = PortalViews.fragment(cookie, "/fragment" + path, body);
        // An answer fails the test if it shows ??? or an unfilled {0}, the marks of a text that
        // was missing or left unformatted.
        assertTrue(content, !content.contains("???") && !content.contains("{0}"));
        return content;
    }

    /** Signs in and opens the definitions frame in a new book. */
    private static String frame() throws Exception {
        cookie = PortalServer.signIn();
        // The definitions page answers with a redirect, and its Location names the frame in the
        // new book.
        String location = PortalServer.request("/page/wcf.definitions", cookie, null).getHeaderField("Location");
        // Keeps the part from the slash after /page onward: a Location ending in /page/b1/f gives
        // /b1/f.
        String frame = location.substring(location.indexOf("/page/") + "/page".length());
        // The frame page itself must answer 200 before anything is posted to its fragments.
        assertEquals(200, PortalServer.request("/page" + frame, cookie, null).getResponseCode());
        return frame;
    }

    private static String storedModule() throws Exception {
        // Reads the sample module's definition as it is stored, not as it is held in memory,
        // decoded as UTF-8.
        return IOUtils.toString(Registry.getInstance(PersistenceService.class).get("system:sample", ModuleManager.WCF_DEFINITION), "UTF-8");
    }

    @Test
    public void aSavedReactionIsStoredInTheModule() throws Exception {
        String frame = frame();
        fragment(frame, "_action=inspect&type=view&id=system:sample.47");
        String editor = frame + "/editor0";
        // Editing shows the flow tree, and its selection node must be there before it is selected
        // below.
        assertTrue(fragment(editor, "_action=edit").contains("node-id=\"/flowEditor@|^selection\""));

        // The same node id as in the edit answer, percent-encoded for the form body.
        String node = "nodeId=%2FflowEditor%40%7C%5Eselection";
        String dialog = fragment(editor + "/flowEditor", "_action=select&" + node);
        assertTrue(dialog, dialog.contains("Selection</div>") && dialog.contains("name=\"taskId\""));
        // Saves an invokeTask reaction for task 50 on the selection node; the answer is the tree,
        // which must list Selection.
        String rows = fragment(editor + "/flowEditor", "_action=save&" + node + "&type=invokeTask&taskId=system:sample.50");
        assertTrue(rows, rows.contains("Selection"));
        // The view is saved from the flow tab before the stored module is read.
        fragment(editor, "_action=save&currentTab=flow&name=Facts&public=on");

        String module = storedModule();
        // Whitespace is removed so that the check does not depend on the stored file's layout; the
        // slice runs from view 47's opening tag to the end of its flow.
        String stored = StringUtils.deleteWhitespace(StringUtils.substringBetween(module, "<view id=\"47\"", "</flow>"));
        // Both the edited selection action and the sum action must invoke task 50.
        assertTrue(stored, stored.contains("<onaction=\"selection\"><invoke-taskid=\"system:sample.50\"/></on>")
                && stored.contains("<onaction=\"sum\"><invoke-taskid=\"system:sample.50\"/></on>"));
        // The loaded view is checked too, through the reaction on its flow's selection action.
        InvokeTaskReaction reaction = (InvokeTaskReaction) ModuleManager.getView("system:sample.47").getFlow().getAction("selection").getReaction();
        assertEquals("system:sample.50", reaction.getId());
    }

    @Test
    public void aTimeRangeFormAndATreeSavedUnchangedKeepTheirFlows() throws Exception {
        String frame = frame();
        // Each row holds the view number, the name posted on save (already form-encoded) and the
        // action whose flow must survive.
        String[][] views = {{"13", "Time+Range", "selection"}, {"41", "Tree", "nodeSelection"}};
        for (int i = 0; i < views.length; i++) {
            fragment(frame, "_action=inspect&type=view&id=system:sample." + views[i][0]);
            // The loop index doubles as the editor number, because the i-th inspection opens
            // editor i.
            assertTrue(fragment(frame + "/editor" + i, "_action=edit").contains("node-id=\"/flowEditor@|^" + views[i][2] + "\""));
            fragment(frame + "/editor" + i, "_action=save&currentTab=general&name=" + views[i][1]);
            String stored = StringUtils.deleteWhitespace(StringUtils.substringBetween(storedModule(), "<view id=\"" + views[i][0] + "\"", "</view>"));
            // The stored flow for the action must still be a plain update, optionally after one
            // generated-context element, with whitespace removed.
            assertTrue(stored, stored.matches(".*<onaction=\"" + views[i][2] + "\">(<generated-context[^>]*/>)?<update/></on>.*"));
        }
    }
}
