/*
 * Starts the prototype and portal listeners once on a temporary copy of the shipped home, then
 * checks what the start loaded, sign-in through LoginConfiguration, and each ServicesServlet path.
 * The servlet context, requests and responses are dynamic proxies that fake builds from maps of
 * answers, so a test sets only the calls it needs. The tests share the one started program and its
 * static managers, so state that a test changes, such as messages, the session timeout or the
 * performance settings, stays changed for the tests after it. stop shuts the listeners down in
 * reverse order and then restores the thread's context class loader.
 */
package com.raldaro.wcf.proto3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.raldaro.forge.ui.core.services.CartridgeService;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeEvent;
import com.raldaro.forge.ui.core.services.cartridge.CartridgeListener;
import com.raldaro.forge.ui.web.ServletUtils;
import com.raldaro.forge.ui.web.auth.TokenHandler;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.notification.Message;
import com.raldaro.wcf.core.notification.NotificationManager;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.portal.impl.PortalServletContextListener;
import com.raldaro.wcf.proto3.services.PerformanceServiceImpl;
import com.raldaro.wcf.proto3.servlets.ServicesServlet;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.auth.LoginConfiguration;
import com.raldaro.wcf.servicelayer.ExpirationMode;
import com.raldaro.wcf.servicelayer.RecipientType;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.event.ResourceEvent;
import com.raldaro.wcf.services.event.ResourceListener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's start as web.xml gives it (the prototype's listener, then the portal's) on a copy of the
 * WCF home that ships in src/main/webapp/WEB-INF/wcf, and ServicesServlet's paths on the started program.
 */
public class PrototypeContextListenerTest {

    /**
     * JUnit creates the folder before start and deletes it after stop, so each run copies the home
     * afresh.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static so that start and stop work on the same listener instances.
     */
    private static final PrototypeContextListener PROTOTYPE = new PrototypeContextListener();
    private static final PortalServletContextListener PORTAL = new PortalServletContextListener();
    /**
     * Built in start and passed again to contextDestroyed in stop.
     */
    private static ServletContextEvent event;
    /**
     * The thread's loader as it was before start replaced it, put back in stop.
     */
    private static ClassLoader contextClassLoader;

    @BeforeClass
    public static void start() throws Exception {
        // Keeps the webapp/WEB-INF/wcf layout inside the temporary folder; the context's
        // getRealPath answer points to this directory.
        File home = folder.newFolder("webapp", "WEB-INF", "wcf");
        // A relative path, so the test must run with the project directory as the working
        // directory.
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/wcf"), home);
        // An operator account: the login module also takes its password as a token
        FileUtils.writeStringToFile(new File(home, "site/users.properties"), "operator=sesame\n", "UTF-8", true);
        // Keys follow fake's scheme of method name, colon and the single argument; any other
        // getRealPath or getInitParameter argument finds no key and gets null.
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getRealPath:/WEB-INF/wcf", home.getPath());
        answers.put("getInitParameter:com.raldaro.wcf.portal.defaultTheme", "application_default");
        event = new ServletContextEvent(fake(ServletContext.class, answers));
        // The start scans the roots of the context class loader for META-INF resources, as the host's web app loader gives them.
        List<URL> roots = new ArrayList<URL>();
        // Each file URL of a META-INF/ directory becomes the class-path root that holds it, for
        // example file:/p/target/classes/META-INF/ gives file:/p/target/classes/; roots inside
        // jars are skipped.
        for (URL url : Collections.list(PrototypeContextListenerTest.class.getClassLoader().getResources("META-INF/"))) {
            if ("file".equals(url.getProtocol())) {
                roots.add(new URL(url, ".."));
            }
        }
        // Saved first, because the new loader stays set for every test in the class and stop needs
        // the old one back.
        contextClassLoader = Thread.currentThread().getContextClassLoader();
        // The test's own loader is the parent, so classes still load through it, while the new
        // loader adds the scanned roots.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(roots.toArray(new URL[0]), PrototypeContextListenerTest.class.getClassLoader()));
        PROTOTYPE.contextInitialized(event);
        PORTAL.contextInitialized(event);
    }

    @AfterClass
    public static void stop() {
        // The reverse of the start order, and the loader swap is undone only after both listeners
        // have stopped.
        PORTAL.contextDestroyed(event);
        PROTOTYPE.contextDestroyed(event);
        Thread.currentThread().setContextClassLoader(contextClassLoader);
    }

    @Test
    public void listenersLoadTheCartridgesModuleAndTheDataSourceInstance() throws Exception {
        assertNotNull(PersistenceManager.getCartridge("default"));
        // The cast requires the module's main view to be a composite; any other view type throws
        // ClassCastException here.
        CompositeView overview = (CompositeView) ModuleManager.getModule("system:sample").getMainView();
        List<String> components = new ArrayList<String>();
        for (Window window : overview.getWindows()) {
            components.add(window.getView().getComponentId());
        }
        // The order counts: the component ids are compared in the order getWindows returns the
        // windows.
        assertEquals(Arrays.asList("wcf.table.row-table", "wcf.chart.time-bar"), components);
        assertNotNull(DataSourceManager.getInstanceHandler("metadata2").getInstance("default"));
        assertEquals("Portal", ServletUtils.getSettings().get("title"));
        assertEquals("forge.ui.core.Label", ServletUtils.getInitialViewDefinition().getResolvablePath());
    }

    @Test
    public void theHomesUserSignsInThroughTheLoginModule() throws Exception {
        LoginContext login = new LoginContext("ForgeUI", null, credentials("admin", "admin"), LoginConfiguration.INSTANCE);
        login.login();
        // The first principal's name is taken as the user who signed in.
        assertEquals("admin", login.getSubject().getPrincipals().iterator().next().getName());
        // A rejected login must throw LoginException, and the empty catch is the passing path.
        try {
            new LoginContext("ForgeUI", null, credentials("admin", "wrong"), LoginConfiguration.INSTANCE).login();
            fail("a wrong password signed in");
        } catch (LoginException expected) {
        }
    }

    @Test
    public void aTokenSignsInAsTheOperatorWhenItIsTheOperatorsPassword() throws Exception {
        // TokenHandler supplies only a token; the user is found as the account whose password
        // matches it, here the one start appended to users.properties.
        LoginContext login = new LoginContext("ForgeUI", null, new TokenHandler("sesame".toCharArray()), LoginConfiguration.INSTANCE);
        login.login();
        assertEquals("operator", login.getSubject().getPrincipals().iterator().next().getName());
        try {
            new LoginContext("ForgeUI", null, new TokenHandler("wrong".toCharArray()), LoginConfiguration.INSTANCE).login();
            fail("a wrong token signed in");
        } catch (LoginException expected) {
        }
    }

    @Test
    public void msSendSendsAMessageToTheSite() throws Exception {
        // No recipient parameter is sent, yet the message goes to the site; expiration 0 gives
        // ExpirationMode.never, as the assertions below show.
        assertEquals("The message was sent", post("/ms-send", "level", "INFO", "text", "Maintenance at noon", "expiration", "0"));
        List<Message> messages = NotificationManager.getMessages("admin");
        // The last entry in the list is taken as the message just sent.
        Message message = messages.get(messages.size() - 1);
        assertEquals(RecipientType.site, message.getRecipientType());
        assertEquals(ExpirationMode.never, message.getExpirationMode());
        assertEquals("Maintenance at noon", message.getContext().get("text"));
    }

    @Test
    public void setSessionTimeoutSetsTheSitesSessionTimeout() throws Exception {
        // The value is posted as the text 45 and comes back from the site options as an Integer.
        assertEquals("The session timeout was updated", post("/setSessionTimeout", "sessionTimeout", "45"));
        Object timeout = CustomSettings.getSiteSettings().getOptions().get("sessionTimeout");
        assertEquals(Integer.valueOf(45), timeout);
    }

    @Test
    public void performanceSetsThePerformanceSettings() throws Exception {
        // The short parameter names map to the getters checked below: sci to the session check
        // interval, mvri and miri to the two minimum refresh intervals, and mnttcm to the tree
        // table node maximum.
        assertEquals("The performance service was updated", post("/performance", "sci", "7", "mvri", "9", "miri", "3", "mnttcm", "500"));
        PerformanceServiceImpl performance = PerformanceServiceImpl.getInstance();
        assertEquals(7, performance.getSessionCheckInterval());
        assertEquals(9, performance.getMinimumViewRefreshInterval());
        assertEquals(3, performance.getMinimumInformationRefreshInterval());
        assertEquals(500, performance.getMaxNodesTreeTableColumnMax());
        // No parameter for it is sent, and it reads false afterwards.
        assertFalse(performance.maximizeBrowserPerformance());
    }

    @Test
    public void psUpdateAndPsRemoveFireResourceEvents() throws Exception {
        // Final so that the anonymous listener can add to it; it records the order in which the
        // events arrive.
        final List<String> events = new ArrayList<String>();
        ResourceListener listener = new ResourceListener() {
            public void resourceUpdated(ResourceEvent e) {
                events.add("updated " + e.getGroup() + '/' + e.getName());
            }

            public void resourceRemoved(ResourceEvent e) {
                events.add("removed " + e.getGroup() + '/' + e.getName());
            }
        };
        PersistenceService persistence = Registry.getInstance(PersistenceService.class);
        persistence.addResourceListener(listener);
        try {
            assertEquals("Update event for \"site/users.properties\" was fired", post("/ps-update", "module", "site", "file", "users.properties"));
            assertEquals("Remove event for \"site/users.properties\" was fired", post("/ps-remove", "module", "site", "file", "users.properties"));
        } finally {
            // Removed in finally so the listener does not stay on the shared persistence service
            // when an assertion fails.
            persistence.removeResourceListener(listener);
        }
        assertEquals(Arrays.asList("updated site/users.properties", "removed site/users.properties"), events);
    }

    @Test
    public void csDisableEnableAndReloadTheCartridge() throws Exception {
        final List<String> events = new ArrayList<String>();
        CartridgeListener listener = new CartridgeListener() {
            public void cartridgeEnabled(CartridgeEvent e) {
                events.add("enabled " + e.getName());
            }

            public void cartridgeDisabled(CartridgeEvent e) {
                events.add("disabled " + e.getName());
            }
        };
        // Fully qualified because the simple name Registry already refers to the WCF registry
        // imported above.
        com.raldaro.forge.ui.core.services.Registry.getInstance(CartridgeService.class).addListener(listener);
        // The answer text is ignored; the effect is read back through PersistenceManager.
        post("/cs-disable", "name", "default");
        assertNull(PersistenceManager.getCartridge("default"));
        post("/cs-enable", "name", "default");
        assertNotNull(PersistenceManager.getCartridge("default"));
        assertEquals("Reload event for \"default\" was fired", post("/cs-reload", "name", "default"));
        // Disable and enable give one event each, and the reload gives a disable followed by an
        // enable, which makes four events in this order.
        assertEquals(Arrays.asList("disabled default", "enabled default", "disabled default", "enabled default"), events);
    }

    @Test
    public void requestsWithoutTheirPathOrParameterFail() throws Exception {
        try {
            // With a null path, getPathInfo answers null, and the servlet rejects the request with
            // this message.
            post(null);
            fail("a request without a path was answered");
        } catch (ServletException e) {
            assertEquals("Missing path info", e.getMessage());
        }
        try {
            // getParameter answers null for the missing timeout, and the servlet lets a
            // NumberFormatException out instead of answering.
            post("/setSessionTimeout");
            fail("a session timeout without its parameter was set");
        } catch (NumberFormatException expected) {
        }
    }

    /** Posts to ServicesServlet at the path with the parameters (name, value, ...) and gives the text it answers. */
    private static String post(String pathInfo, String... parameters) throws Exception {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("getMethod", "POST");
        request.put("getPathInfo", pathInfo);
        // Parameters come as name and value pairs, for example ("sessionTimeout", "45") becomes
        // the key getParameter:sessionTimeout answering "45"; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < parameters.length; i += 2) {
            request.put("getParameter:" + parameters[i], parameters[i + 1]);
        }
        StringWriter text = new StringWriter();
        Map<String, Object> response = new HashMap<String, Object>();
        // The servlet's answer collects in text, which is read after service returns.
        response.put("getWriter", new PrintWriter(text, true));
        // A new servlet on each call, never initialised; HttpServlet.service dispatches on
        // getMethod, here POST.
        new ServicesServlet().service(fake(HttpServletRequest.class, request), fake(HttpServletResponse.class, response));
        return text.toString();
    }

    private static CallbackHandler credentials(final String user, final String password) {
        return new CallbackHandler() {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(user);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(password.toCharArray());
                    } else {
                        // Any callback other than name or password aborts the login with this
                        // exception.
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
    }

    /** An instance of the interface that answers a call from the map, by "method:argument" or "method", else null, false or 0. */
    private static <T> T fake(Class<T> type, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // A one-argument call looks up name and argument, so getParameter("level") looks
                // for getParameter:level; calls with no arguments or with several use the bare
                // name.
                String key = method.getName() + (args != null && args.length == 1 ? ":" + args[0] : "");
                // Falls back to the bare name, so getMethod and getWriter are found, and one
                // answer can serve every argument that has no key of its own.
                Object answer = answers.containsKey(key) ? answers.get(key) : answers.get(method.getName());
                Class<?> returnType = method.getReturnType();
                // A proxy that returns null for a primitive return type throws
                // NullPointerException, so missing answers become false for boolean, 0L for long
                // and an Integer 0 for the other primitives; void calls get null.
                if (answer == null && returnType == boolean.class) {
                    return Boolean.FALSE;
                } else if (answer == null && returnType.isPrimitive() && returnType != void.class) {
                    return returnType == long.class ? Long.valueOf(0) : Integer.valueOf(0);
                }
                return answer;
            }
        }));
    }
}
