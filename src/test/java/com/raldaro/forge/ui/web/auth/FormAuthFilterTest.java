/*
 * Points the persistence layer at a temporary copy of the shipped home and installs a freshly
 * loaded extension context, then drives FormAuthFilter with proxy request and response objects
 * that record what the filter does. Setup swaps two pieces of global state, the home and the
 * registry's context, once for the class, and teardown puts back whichever of them was there
 * before. Each sign-in also checks that the filter answers /login itself instead of passing it
 * down the chain.
 */
package com.raldaro.forge.ui.web.auth;

import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.web.AuthContextManager;
import com.raldaro.wcf.prototype.ExtensionContextImpl;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.services.PrototypeUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Signing in through FormAuthFilter's /login with the prototype's login module and the users of the home that ships in
 * src/main/webapp/WEB-INF/wcf: a wrong password is refused with 403 and no session cookie; the right one gets the cookie.
 */
public class FormAuthFilterTest {

    /**
     * The home is copied into this folder, which the rule removes after the class's last test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ExtensionContext previousContext;
    private static File previousHome;

    @BeforeClass
    public static void start() throws Exception {
        File home = folder.newFolder("wcf");
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/wcf"), home);
        // The earlier home is the parent of the site directory, read before loadHome replaces it;
        // null means none was loaded, and then none is restored.
        previousHome = PersistenceManager.getSiteDir() == null ? null : PersistenceManager.getSiteDir().getParentFile();
        PersistenceManager.loadHome(home.getPath());
        try {
            // An IllegalStateException here is taken as no earlier context, recorded as null, and
            // teardown then leaves this class's context installed.
            previousContext = Registry.getContext();
        } catch (IllegalStateException e) {
            previousContext = null;
        }
        ExtensionContextImpl context = new ExtensionContextImpl();
        PrototypeUtils.loadExtensions(context);
        Registry.setContext(context);
    }

    @AfterClass
    public static void stop() {
        if (previousContext != null) {
            Registry.setContext(previousContext);
        }
        if (previousHome != null) {
            PersistenceManager.loadHome(previousHome.getPath());
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneSignsIn() throws Exception {
        // The entries come from the recording response: a refusal must call sendError with 403 and
        // never call addCookie.
        Map<String, Object> refused = signIn("admin", "wrong");
        assertEquals(HttpServletResponse.SC_FORBIDDEN, refused.get("sendError"));
        assertNull(refused.get("addCookie"));

        // A success must send no error and add a cookie named AuthContextManager.COOKIE_NAME.
        Map<String, Object> accepted = signIn("admin", "admin");
        assertNull(accepted.get("sendError"));
        assertEquals(AuthContextManager.COOKIE_NAME, ((Cookie) accepted.get("addCookie")).getName());
    }

    /** Posts the user and password to /login and returns what the filter did to the response, by method name. */
    private static Map<String, Object> signIn(String user, String password) throws Exception {
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("user", user);
        parameters.put("password", password);
        // Only three request methods answer: the servlet path /login, the posted parameters from
        // the map, and a loopback remote address; for any other method the handler returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FormAuthFilterTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("getServletPath")) {
                            return "/login";
                        } else if (name.equals("getParameter")) {
                            return parameters.get(args[0]);
                        } else if (name.equals("getRemoteAddr")) {
                            return "127.0.0.1";
                        }
                        return null;
                    }
                });
        final Map<String, Object> calls = new HashMap<String, Object>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(FormAuthFilterTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Each one-argument call is stored under its method name, a later call
                        // overwriting an earlier one, so sendError(403) shows up as sendError
                        // mapped to 403 and addCookie(cookie) as addCookie mapped to the cookie;
                        // calls with other argument counts, such as sendError with a message, are
                        // not stored.
                        if (args != null && args.length == 1) {
                            calls.put(method.getName(), args[0]);
                        }
                        return null;
                    }
                });
        final List<Object> passed = new ArrayList<Object>();
        // The chain only collects requests; a non-empty list means the filter let /login through
        // instead of answering it.
        new FormAuthFilter().doFilter(request, response, new FilterChain() {
            @Override
            public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) {
                passed.add(req);
            }
        });
        assertTrue("/login went on down the chain", passed.isEmpty());
        return calls;
    }
}
