/*
 * Tests DataSearchModel with a fake task service, so each test can start the queued search on a
 * thread of its own and wait for it. installTaskServiceAndContext fills the shared tasks list
 * through proxies. The model's search adds one task there; the test removes it, runs it on a
 * worker thread and joins it. The actions the model appends to the ViewTestHost are then executed
 * by hand to deliver results into a ResultView. Each test clears the runtime context at its end.
 */
package com.raldaro.forge.ui.activitymanager;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.ViewTestHost;
import com.raldaro.forge.ui.core.actions.Action;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.TaskManagerService;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class DataSearchModelTest {
    /** The tasks started through the task manager service, run by the test. */
    private static final List<Runnable> tasks = new ArrayList<Runnable>();

    @Test
    public void findsObjectsByNameForItsOwnView() throws Exception {
        ViewTestHost host = ViewTestHost.install();
        installTaskServiceAndContext();
        SimpleNamespace ns = ForgeTestTypes.namespace(StandardType.ROOT, "searchtest");
        StandardType type = ForgeTestTypes.viewType(ns, "SearchPage", "resultObjects");
        ResultView page = new ResultView(type, "search", host);
        ResultView other = new ResultView(type, "other", host);

        // Each view gets its own model and search function, so a search on one view must not fill
        // the other.
        DataSearchModel model = DataSearchModel.getInstance(page, byName("alpha", "beta", "alphabet"));
        DataSearchModel.getInstance(other, byName("alpine"));
        // The search does not run here; it is queued through the fake task service, and the worker
        // thread below runs it.
        model.search("alp");
        Thread worker = new Thread(tasks.remove(0));
        worker.start();
        worker.join();

        // The results arrive only when the last appended action runs. Executing it writes
        // "resultObjects" on the page view.
        Action last = host.actions.get(host.actions.size() - 1);
        last.execute(null, new Object[0]);
        // "alp" matches "alpha" and "alphabet" but not "beta". The other view's "alpine" never
        // appears, because its model never searched.
        assertEquals(Arrays.asList("alpha", "alphabet"), page.get("resultObjects"));
        assertNull(other.get("resultObjects"));
        ContextManager.clearContext();
    }

    @Test
    public void showsTheMatchesOfASearchThatIsStillRunning() throws Exception {
        ViewTestHost host = ViewTestHost.install();
        installTaskServiceAndContext();
        ResultView page = new ResultView(ForgeTestTypes.viewType(ForgeTestTypes.namespace(StandardType.ROOT,
                "partialsearchtest"), "SearchPage", "resultObjects"), "search", host);
        DataSearchModel model = DataSearchModel.getInstance(page, byName("alpha"));
        Thread.sleep(20);
        model.search("alp");
        Thread worker = new Thread(tasks.remove(0));
        worker.start();
        worker.join();

        // Two actions are expected, and executing the first shows the matches found so far.
        assertEquals(2, host.actions.size());
        host.actions.get(0).execute(null, new Object[0]);
        assertEquals(Arrays.asList("alpha"), page.get("resultObjects"));
        ContextManager.clearContext();
    }

    /** The task manager service keeps each task started for the test to run; the runtime context answers "session". */
    private static void installTaskServiceAndContext() {
        // Every ExtensionContext method returns a new TaskManagerService proxy. Every call on that
        // proxy stores args[0] as a Runnable and returns the Boolean from add.
        Registry.setContext(proxy(ExtensionContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                return proxy(TaskManagerService.class, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) {
                        return tasks.add((Runnable) args[0]);
                    }
                });
            }
        }));
        // Every RuntimeContext method answers "session", whatever was asked.
        ContextManager.setContext(proxy(RuntimeContext.class, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                return "session";
            }
        }));
    }

    /** A view of the page that shows the results, as a custom view of the activity manager does. */
    private static class ResultView extends BaseAtomicView {
        /**
         * A single slot serves every property, so getImpl returns it no matter which name is read.
         */
        private Object results;

        ResultView(Type type, String id, Container container) {
            super(type, id, container);
        }

        public Map<String, ?> getClientSpec() {
            return buildClientSpec("ResultView");
        }

        protected Object getViewData() {
            return results;
        }

        protected Object getImpl(Property property, String name, Locale locale) {
            return results;
        }

        protected void setImpl(Property property, String name, Object value) {
            results = value;
        }
    }

    /**
     * Returns an iterator over the names that contain the first argument as a substring; for
     * example, "alp" over alpha, beta and alphabet yields alpha and alphabet.
     */
    private static Function byName(final String... names) {
        return new Function() {
            public Object invoke(Object... arguments) {
                List<String> found = new ArrayList<String>();
                for (String name : names) {
                    if (name.contains((String) arguments[0])) {
                        found.add(name);
                    }
                }
                return found.iterator();
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy is created in the interface's own class loader and implements only that
        // interface.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
