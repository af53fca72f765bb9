package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ActionHandler;
import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.FragmentObjectCache;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.FragmentContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The objects a component rendered for later requests (images, files, action handlers), by key. The cached objects are fetched
 * through the component's "cachedObject" part and its "cachedAction" action, with the key as the "key" parameter.
 */
public class FragmentObjectCacheImpl implements FragmentObjectCache {

    /** The name of the request parameter that holds the key. */
    private static final String KEY = "key";

    /** The context path of the web application. */
    private final String contextPath;

    /** The path of the component. */
    private final String path;

    /** The cached contents, by key. */
    private final Map<String, byte[]> contents = new HashMap<String, byte[]>();

    /** The MIME types of the cached contents, by key. */
    private final Map<String, String> mimeTypes = new HashMap<String, String>();

    /** The cached action handlers, by key. */
    private final Map<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

    /**
     * Constructs an empty cache.
     *
     * @param contextPath The context path of the web application.
     * @param path The path of the component.
     */
    public FragmentObjectCacheImpl(@NotNull String contextPath, @NotNull String path) {
        this.contextPath = contextPath;
        this.path = path;
    }

    public String getLookupURL(@NotNull String fragmentKey) {
        try {
            return contextPath + "/fragment" + path + "?_part=cachedObject&" + KEY + '=' + URLEncoder.encode(fragmentKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public ActionScriptHandler getActionScriptHandler(@NotNull ActionScriptHandler.Type type, @NotNull String fragmentKey) {
        return new PortalActionScriptHandler(type, path, "cachedAction").setParameter(KEY, fragmentKey);
    }

    public synchronized void store(@NotNull String fragmentKey, @NotNull byte[] text, @NotNull String mimeType) {
        contents.put(fragmentKey, text);
        mimeTypes.put(fragmentKey, mimeType);
    }

    public synchronized void store(@NotNull String fragmentKey, @NotNull ActionHandler handler) {
        handlers.put(fragmentKey, handler);
    }

    public synchronized boolean contains(@NotNull String fragmentKey) {
        return contents.containsKey(fragmentKey) || handlers.containsKey(fragmentKey);
    }

    /**
     * Returns the reaction of the cached handler named by the request's key.
     *
     * @param actionContext The context of the action.
     *
     * @return The reaction, or <code>null</code> when no handler is cached under the key.
     */
    @Nullable
    public Reaction getReaction(@NotNull ActionContext actionContext) {
        String key = actionContext.getParameter(KEY);
        ActionHandler handler;
        synchronized (this) {
            handler = key == null ? null : handlers.get(key);
        }
        return handler == null ? null : handler.setup(actionContext);
    }

    /**
     * Writes the cached content named by the request's key, with its MIME type.
     *
     * @param fragmentContext The context of the request.
     *
     * @throws IOException An error occurred writing the content.
     */
    public void renderCachedFragmentObject(@NotNull FragmentContext fragmentContext) throws IOException {
        String key = fragmentContext.getParameter(KEY);
        byte[] content;
        String mimeType;
        synchronized (this) {
            content = key == null ? null : contents.get(key);
            mimeType = key == null ? null : mimeTypes.get(key);
        }
        if (content != null) {
            fragmentContext.renderBinary(mimeType, content);
        }
    }

    /**
     * Empties the cache.
     */
    public synchronized void clear() {
        contents.clear();
        mimeTypes.clear();
        handlers.clear();
    }
}
