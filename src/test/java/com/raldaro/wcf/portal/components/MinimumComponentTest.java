/*
 * Checks how AbstractComponent routes an action name to the method annotated with ProcessAction,
 * and a part name to the method annotated with RenderPart. Selector declares one handler of each
 * kind plus one that throws; OverridingSelector overrides a handler without repeating its
 * annotation. The contexts are dynamic proxies whose getParameter answers from a map, so no server
 * is needed. Each test builds its own component, so no state passes from one test to the next.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.FragmentContext;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The dispatch of AJAX actions and fragment parts to a component's annotated methods.
 */
public class MinimumComponentTest {

    /** A component with one action, one part and one failing action, as the portal's components declare them. */
    public static class Selector extends AbstractComponent {
        /**
         * The select handler sets this from the request's id parameter and the override sets it to
         * a fixed word, so a test can tell which method ran.
         */
        String selected;
        /**
         * Holds the arguments the rows part received, in order, for the part test to compare.
         */
        Object[] partArguments;

        /**
         * super gets the component's name; the constructor is package-private, so the tests here
         * create the component directly.
         */
        Selector() {
            super("selector");
        }

        @ProcessAction("select")
        public String processSelect(ActionContext actionContext) {
            selected = actionContext.getParameter("id");
            return "/book/selector";
        }

        @ProcessAction("broken")
        public String processBroken(ActionContext actionContext) throws IOException {
            throw new IOException("no data");
        }

        /**
         * The part takes two arguments after the fragment context; the part test passes only one,
         * so the second must arrive as null.
         */
        @RenderPart("rows")
        public void renderRows(FragmentContext fragmentContext, Object first, Object count) {
            partArguments = new Object[] {fragmentContext, first, count};
        }

        public void render(RenderContext renderContext) {
        }
    }

    /** An override that does not repeat the annotation of the handler it overrides, as the report builder's and the large data table's do. */
    public static class OverridingSelector extends Selector {
        /**
         * The override carries no annotation, yet the select action must still reach it; it
         * returns null and sets its own fixed word.
         */
        @Override
        public String processSelect(ActionContext actionContext) {
            selected = "overridden";
            return null;
        }
    }

    /**
     * Builds any context interface as a proxy: getParameter looks up its first argument in the map
     * and gives null for an absent key, and every other method returns null.
     */
    private static <T> T context(Class<T> type, final Map<String, String> parameters) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null));
    }

    @Test
    public void anActionChangesTheComponentsStateAndGivesThePathToRender() throws Exception {
        Selector selector = new Selector();

        // The map gives id=row7, so the handler stores row7 and its return value becomes the
        // result of processAction.
        String path = selector.processAction(context(ActionContext.class, Collections.singletonMap("id", "row7")), "select");

        assertEquals("row7", selector.selected);
        assertEquals("/book/selector", path);
    }

    @Test
    public void anOverrideHandlesTheActionOfTheMethodItOverrides() throws Exception {
        Selector selector = new OverridingSelector();

        assertNull(selector.processAction(context(ActionContext.class, Collections.<String, String>emptyMap()), "select"));
        assertEquals("overridden", selector.selected);
    }

    @Test
    public void aPartGetsTheFragmentContextFollowedByItsArguments() throws Exception {
        Selector selector = new Selector();
        FragmentContext fragmentContext = context(FragmentContext.class, Collections.<String, String>emptyMap());

        selector.renderFragment(fragmentContext, "rows", new Object[] {10});

        assertArrayEquals(new Object[] {fragmentContext, 10, null}, selector.partArguments);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anActionTheComponentDoesNotHandleIsRefused() throws Exception {
        // delete names no annotated method, so the dispatch throws IllegalArgumentException
        // instead of ignoring it.
        new Selector().processAction(context(ActionContext.class, Collections.<String, String>emptyMap()), "delete");
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRequestNamingNoActionIsRefused() throws Exception {
        // A null action name is refused in the same way.
        new Selector().processAction(context(ActionContext.class, Collections.<String, String>emptyMap()), null);
    }

    @Test(expected = IOException.class)
    public void anErrorOfTheHandlerReachesTheCaller() throws Exception {
        // The handler's checked IOException must reach the caller as it is, not wrapped in another
        // exception.
        new Selector().processAction(context(ActionContext.class, Collections.<String, String>emptyMap()), "broken");
    }
}
