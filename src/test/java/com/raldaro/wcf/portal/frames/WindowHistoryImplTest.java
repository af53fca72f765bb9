/*
 * Checks WindowHistoryImpl's page list using RootComponent proxies made by page. Each proxy
 * answers getId with its id and equals only itself. On suspend, a proxy appends its id to the
 * shared suspended list, so the tests can tell which pages were dropped and in what order. One
 * test goes back twice and then drills down; the other restarts from a page id.
 */
package com.raldaro.wcf.portal.frames;

import com.raldaro.wcf.portal.RootComponent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The history of the pages a frame showed as the user drilled down and went back.
 */
public class WindowHistoryImplTest {

    /**
     * Filled in call order by the proxies' suspend calls; JUnit creates a new instance, and so a
     * new list, for each test.
     */
    private final List<String> suspended = new ArrayList<String>();

    /**
     * Every other method returns null, so a method with a primitive return type would throw when
     * the history calls it.
     */
    private RootComponent page(final String id) {
        return (RootComponent) Proxy.newProxyInstance(RootComponent.class.getClassLoader(), new Class<?>[] {RootComponent.class},
                (proxy, method, args) -> {
                    if ("getId".equals(method.getName())) {
                        return id;
                    }
                    if ("equals".equals(method.getName())) {
                        // Identity equality makes list assertions compare instances, not ids.
                        return proxy == args[0];
                    }
                    if ("suspend".equals(method.getName())) {
                        suspended.add(id);
                    }
                    return null;
                });
    }

    @Test
    public void drillingDownAfterGoingBackDropsAndSuspendsTheLaterPages() {
        WindowHistoryImpl history = new WindowHistoryImpl();
        RootComponent home = page("0");
        history.restart(home);
        history.drilldown(page("1"));
        history.drilldown(page("2"));

        // Two steps back from page 2 land on home, so the following drilldown drops pages 1 and 2,
        // suspending the later one first: "2", then "1".
        history.previousPage();
        history.previousPage();
        RootComponent other = page("3");
        history.drilldown(other);

        assertEquals(Arrays.asList(home, other), history.getCurrentHistory());
        assertSame(other, history.getCurrent());
        assertEquals(Arrays.asList("2", "1"), suspended);
        assertNull(history.getComponent("1"));
    }

    @Test
    public void restartingFromAPageReplacesItAndThePagesAfterIt() {
        WindowHistoryImpl history = new WindowHistoryImpl();
        RootComponent home = page("0");
        history.restart(home);
        history.drilldown(page("1"));
        history.drilldown(page("2"));

        RootComponent replacement = page("4");
        // Page "1" and every page after it are replaced, leaving the replacement as the current
        // page at index 1.
        history.restartFrom("1", replacement);

        assertEquals(Arrays.asList(home, replacement), history.getCurrentHistory());
        assertEquals(1, history.getCurrentIndex());
        assertEquals(Arrays.asList("2", "1"), suspended);
    }
}
