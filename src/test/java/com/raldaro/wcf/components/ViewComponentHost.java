package com.raldaro.wcf.components;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.runtimevalue.impl.DataPointFactoryImpl;
import com.raldaro.wcf.core.renderers.RendererFactoryImpl;
import com.raldaro.wcf.core.scanners.ComponentLoader;
import com.raldaro.wcf.core.scanners.ConfigTypeLoader;
import com.raldaro.wcf.core.util.Resource;
import com.raldaro.wcf.core.util.ResourceList;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.util.MinimumComponentContext;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.services.Registry;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: a view component in a page of its own. The start's scan of the component descriptors and
 * configuration types, the extensions the portal's start registers, and contexts for rendering a view
 * component's ajax delegate and for its actions, over a context that holds the view's data.
 */
public final class ViewComponentHost {

    private static boolean started;

    private ViewComponentHost() {
    }

    /** Scans META-INF as the start does, once a JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        TestHome.start();
        Registry.getContext().register(new DataPointFactoryImpl());
        Registry.getContext().register(new RendererFactoryImpl());
        ClassLoader classLoader = ViewComponentHost.class.getClassLoader();
        ResourceList resources = new ResourceList();
        for (URL url : Collections.list(classLoader.getResources("META-INF/wcf-metadata/"))) {
            Resource.findInDirectory(new File(url.toURI()).getParentFile().getParentFile(), "META-INF/", resources);
        }
        ConfigTypeLoader types = new ConfigTypeLoader();
        ComponentLoader components = new ComponentLoader();
        for (Resource resource : resources) {
            types.processResource(resource, classLoader);
            components.processResource(resource, classLoader);
        }
        types.finish(classLoader);
        resources.close();
    }

    /** An implementation of the interface whose named methods answer as given (a map answers by the first argument); the others go to the delegate's method of the same signature, or answer null. */
    public static <T> T proxy(Class<T> type, final Object delegate, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            if (answers.containsKey(method.getName())) {
                Object answer = answers.get(method.getName());
                return answer instanceof Map ? ((Map<?, ?>) answer).get(args[0]) : answer;
            }
            try {
                Method target = delegate.getClass().getMethod(method.getName(), method.getParameterTypes());
                return target.invoke(delegate, args);
            } catch (NoSuchMethodException e) {
                return null;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    private static Map<String, Object> containerAnswers(MinimumComponentContext data) {
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getTimeRange", data.getTimeRange());
        answers.put("getPath", "/book");
        return answers;
    }

    /** The view's component, built as a page builds it, in a container on the data's time range. */
    public static ViewComponent build(View view, MinimumComponentContext data) {
        return new BaseViewComponent.Builder(proxy(ViewComponentContainer.class, data, containerAnswers(data)), new SimpleWindow(view)).build();
    }

    /** A container for a delegate. */
    public static Container container(MinimumComponentContext data) {
        return proxy(Container.class, data, containerAnswers(data));
    }

    /** What the delegate renders for a signed-in user, with the data's context. */
    public static String render(AjaxDelegate ajax, MinimumComponentContext data) throws Exception {
        StringWriter out = new StringWriter();
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getOut", out);
        answers.put("getScriptOut", new StringWriter());
        answers.put("getStylesOut", new StringWriter());
        answers.put("isReadOnly", false);
        answers.put("isPrintFmt", false);
        answers.put("isFragmentRequest", false);
        answers.put("getContextPath", "/portal");
        answers.put("getUser", "admin");
        answers.put("getUserModuleName", "user:admin");
        answers.put("getTheme", proxy(Theme.class, data, Collections.<String, Object>singletonMap("getRequestUrl", "/theme")));
        ajax.render(proxy(RenderContext.class, data, answers));
        return out.toString();
    }

    /** An action context with the request's parameters, over the data's context. */
    public static ActionContext action(MinimumComponentContext data, Map<String, String> parameters) {
        return proxy(ActionContext.class, data, Collections.<String, Object>singletonMap("getParameter", parameters));
    }
}
