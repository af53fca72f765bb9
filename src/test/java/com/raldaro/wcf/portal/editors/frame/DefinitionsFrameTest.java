/*
 * Drives a definitions frame through two routes to the same view: an inspect action that names the
 * view by type and id, and a search-result entry whose action handler reaches the frame through a
 * book. The frame's container, its session and the action context are proxies that read one shared
 * parameter map at call time, so the parameters put into the map after the frame is built are
 * still seen. The module and its views come from StampDirectorTest's class setup and view helper.
 */
package com.raldaro.wcf.portal.editors.frame;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.search.SearchResultImpl;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.editors.handlers.StampDirectorTest;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditor;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The definitions frame, as an inspect link or a search result reaches it: it opens the editor of the named
 * definition in a tab, and selects that tab again rather than opening a second one.
 */
public class DefinitionsFrameTest {

    @BeforeClass
    public static void start() throws Exception {
        StampDirectorTest.loadConfigTypes();
    }

    /**
     * getParameter reads the map on each call, never a copy, and getLocale, getUserSettings and
     * getPath give fixed answers; any other method returns false if it returns a primitive
     * boolean, else null.
     */
    private static <T> T answering(Class<T> type, final Map<String, String> parameters) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParameter":
                    return parameters.get(args[0]);
                case "getLocale":
                    return Locale.ENGLISH;
                case "getUserSettings":
                    return CustomSettings.getUserSettings("inspector");
                case "getPath":
                    // The inspect result below is this container path joined with the frame name:
                    // "/book" plus "wcf.definitions" gives "/book/wcf.definitions".
                    return "/book";
                default:
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }));
    }

    @Test
    public void inspectAndSearchResultsOpenOneEditorADefinition() throws Exception {
        Module module = ModuleManager.getUserModule("inspector", "inspector");
        View view = StampDirectorTest.addView(module, "Hosts", true);
        Map<String, String> parameters = new HashMap<String, String>();
        final DefinitionsFrame frame = new DefinitionsFrame(answering(FrameContainer.class, parameters), "wcf.definitions",
                answering(PortalSession.class, parameters));
        // Filled only after the frame exists, which works because the proxies look the map up on
        // each getParameter call.
        parameters.put("type", "view");
        parameters.put("id", view.getFullyQualifiedId());
        ActionContext context = answering(ActionContext.class, parameters);

        // Inspect answers with the frame's own path and leaves the editor it opened as the current
        // tab.
        assertEquals("/book/wcf.definitions", frame.processInspect(context));
        ModuleItemEditor editor = frame.getCurrentTab();
        assertTrue(editor.isForItem(module, view));
        // The editor is also reachable as a child component of the frame under its own id.
        assertSame(editor, frame.getComponent(editor.getId()));

        // A second view, "Disks", is made the current tab, so the search result below must switch
        // back to the Hosts editor rather than find it already shown.
        frame.setCurrentTab(frame.getOrCreateEditor(context, StampDirectorTest.addView(module, "Disks", true)));
        assertNotSame(editor, frame.getCurrentTab());
        // The book answers every getComponent call with the frame and every other call with null.
        Book book = (Book) Proxy.newProxyInstance(Book.class.getClassLoader(), new Class<?>[]{Book.class, Container.class},
                (proxy, method, args) -> "getComponent".equals(method.getName()) ? frame : null);
        ModuleItemSearchResultEntry entry = new ModuleItemSearchResultEntry(new SearchResultImpl(view));
        // The search entry for the Hosts view ends on the frame's path, and the same editor object
        // becomes current again, so no second tab is made for a definition that already has one.
        assertEquals(frame.getPath(), entry.getActionHandler().handleAction(context, book));
        assertSame(editor, frame.getCurrentTab());
    }
}
