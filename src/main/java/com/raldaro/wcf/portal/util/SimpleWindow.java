/*
 * Implements the Window contract for one view, known either by its id or by a View object handed
 * in directly. The View object is resolved lazily through ModuleManager on the first getView call
 * and then cached. Size, scrollbars and configuration are plain mutable fields. The window has no
 * context or config override of its own. Setting the view id, context or override throws
 * UnsupportedOperationException, so callers must treat those parts as read-only.
 */
package com.raldaro.wcf.portal.util;

import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.Size;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleWindow implements Window {

    @NotNull
    private final String id;
    /**
     * Final and set only by a constructor; this is why setViewId cannot change it and throws
     * instead.
     */
    private final String viewId;
    /**
     * Null after either String constructor until getView first resolves it; set at once by the
     * View constructor.
     */
    private View view;
    private Size size;
    private Scrollbars scrollbars;
    private ConfigDataObject configuration;

    public SimpleWindow(@Nullable String viewId) {
        this(null, viewId);
    }

    public SimpleWindow(@Nullable String id, @Nullable String viewId) {
        this.viewId = viewId;
        // The id falls back to the view id, then to "0". For example, SimpleWindow(null, "a.b")
        // gets id "a.b", and SimpleWindow(null, null) gets id "0".
        this.id = id != null ? id : (viewId != null ? viewId : "0");
    }

    public SimpleWindow(@NotNull View view) {
        // Checked only when assertions are enabled; otherwise a forward reference passes through
        // unchecked.
        assert !(view instanceof EntityForwardReference) : "invalid assumption that view is not a forward reference";
        this.view = view;
        this.viewId = view.getFullyQualifiedId();
        // Same fallback as the String constructor: a view without a fully qualified id yields the
        // id "0".
        id = this.viewId == null ? "0" : this.viewId;
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public String getViewId() {
        return viewId;
    }

    @Override
    public void setViewId(String viewId) {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public View getView() throws DefinitionNotFoundException {
        if (view == null) {
            // Resolution happens once; later calls return the cached View, so a change in
            // ModuleManager after the first call is not seen here.
            view = ModuleManager.getResolvedView(viewId);
        }
        return view;
    }

    @Override
    public boolean isViewNested() {
        return false;
    }

    @Override
    @NotNull
    public Size getSize() {
        // Never returns null; an unset size is reported as Size.EMPTY_SIZE.
        return size != null ? size : Size.EMPTY_SIZE;
    }

    @Override
    public void setSize(@NotNull Size size) {
        this.size = size;
    }

    @Override
    public Scrollbars getScrollbars() {
        return scrollbars;
    }

    @Override
    public void setScrollbars(Scrollbars scrollbars) {
        this.scrollbars = scrollbars;
    }

    @Override
    @NotNull
    public Map<String, Object> getContext() {
        // Always empty and immutable, which matches setContext refusing any context.
        return Collections.emptyMap();
    }

    @Override
    public void setContext(@NotNull Map<String, Object> context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigDataObject getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(ConfigDataObject configuration) {
        this.configuration = configuration;
    }

    @Override
    public ConfigDataObject getConfigOverride() {
        return null;
    }

    @Override
    public void setConfigOverride(ConfigDataObject configOverride) {
        throw new UnsupportedOperationException();
    }
}
