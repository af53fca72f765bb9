package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container that shows one component at a time, chosen from a current object (such as the selected item or its type). Subclasses
 * find the current object and the view for it; this class keeps the component shown, caches the components made for each view,
 * keeps the context of each and tells its listeners of changes.
 *
 * @param <T> The type of the current object.
 */
public abstract class BaseSwitchableContainer<T> extends BaseContainerViewComponent {

    /** The component shown, or <code>null</code>. */
    @Nullable
    protected ViewComponent currentComponent;

    /** The object the component shown was chosen for, or <code>null</code>. */
    @Nullable
    protected T currentObject;

    /** The state of the component shown. */
    protected ViewState componentState;

    /** The components made so far, by cache id, when they may be kept. */
    private final Map<String, ViewComponent> cachedComponents = new HashMap<String, ViewComponent>();

    /** The contexts kept for the components, by component. */
    private final Map<ViewComponent, Context> componentContexts = new HashMap<ViewComponent, Context>();

    /** The state of panels other than the component shown, by window id. */
    private final Map<String, ViewState> panelStates = new HashMap<String, ViewState>();

    /** The listeners told of changes. */
    private final List<SwitchableListener> listeners = new ArrayList<SwitchableListener>();

    /**
     * Constructs the container.
     *
     * @param builder The settings of the component.
     */
    protected BaseSwitchableContainer(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * The nested components are made as the current object asks for them, not from the windows.
     */
    @Override
    protected void createViewComponents() {
    }

    /**
     * Returns the current object from the context.
     *
     * @param componentContext The context of the request.
     *
     * @return The current object, or <code>null</code>.
     */
    @Nullable
    protected abstract T getCurrentObject(@NotNull ComponentContext componentContext);

    /**
     * Shows the component for the object.
     *
     * @param componentContext The context of the request.
     * @param object The current object.
     */
    protected abstract void updateCurrentComponent(@NotNull ComponentContext componentContext, @Nullable T object);

    /**
     * Adds a listener told of changes.
     *
     * @param listener The listener.
     */
    public void addListener(@NotNull SwitchableListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners that the type of the current object changed.
     */
    protected void fireTypeChanged() {
        for (SwitchableListener listener : listeners) {
            listener.typeChanged();
        }
    }

    /**
     * Returns whether a component is shown.
     *
     * @return <code>true</code> when a component is shown.
     */
    public boolean hasCurrentComponent() {
        return currentComponent != null;
    }

    /**
     * Returns the component shown.
     *
     * @return The component shown, or <code>null</code>.
     */
    @Nullable
    public ViewComponent getCurrentComponent() {
        return currentComponent;
    }

    /**
     * Returns whether the container shows the title of the component shown in place of its own.
     *
     * @return <code>true</code> when the component's title is shown.
     */
    protected boolean rendersChildTitle() {
        return true;
    }

    /**
     * Returns whether the components made for each view may be kept for later.
     *
     * @return <code>true</code> when the components are kept.
     */
    protected boolean canCacheComponents() {
        return true;
    }

    /**
     * Returns the key a component is kept under.
     *
     * @param vc The component.
     *
     * @return The key the component is kept under.
     */
    public String getCacheId(@NotNull ViewComponent vc) {
        return vc.getId();
    }

    /**
     * Returns the message shown when no view is found for the current object.
     *
     * @param locale The locale of the user.
     *
     * @return The message.
     */
    public String getViewNotFoundMessage(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "viewNotFound", new Object[] {String.valueOf(currentObject)});
    }

    /**
     * Shows the component for the view, made with the component's own identifier.
     *
     * @param viewId The view shown, or <code>null</code> for none.
     * @param componentId The identifier of the component, or <code>null</code> for the view's.
     */
    protected void setCurrentComponent(@Nullable String viewId, @Nullable String componentId) {
        ViewComponent next = null;
        if (viewId != null) {
            String cacheKey = componentId != null ? componentId + '|' + viewId : viewId;
            next = canCacheComponents() ? cachedComponents.get(cacheKey) : null;
            if (next == null) {
                next = createViewComponent(new SimpleWindow(componentId, viewId));
                if (next.getView() == null) {
                    next = null;
                } else if (canCacheComponents()) {
                    cachedComponents.put(cacheKey, next);
                }
            }
        }
        if (next != currentComponent) {
            if (currentComponent != null) {
                components.remove(currentComponent.getId());
            }
            currentComponent = next;
            if (next != null) {
                components.put(next.getId(), next);
                componentState = container.getViewState(id + '/' + next.getId(), next.getView());
            }
            for (SwitchableListener listener : listeners) {
                listener.componentChanged(next);
            }
        }
    }

    /**
     * Creates the component of a window.
     *
     * @param window The window.
     *
     * @return The component.
     */
    @NotNull
    protected ViewComponent createViewComponent(@NotNull Window window) {
        return createViewComponent(window, window.getId(), rendersChildTitle());
    }

    /**
     * Returns the context kept for a component, made on first use from this container's context.
     *
     * @param vc The component.
     *
     * @return The context kept for the component.
     */
    @Nullable
    public Context getContext(@NotNull ViewComponent vc) {
        Context ctx = componentContexts.get(vc);
        if (ctx == null) {
            ctx = new HierarchicalMap(context);
            componentContexts.put(vc, ctx);
        }
        return ctx;
    }

    /**
     * Returns the state of a panel other than the component shown.
     *
     * @param windowId The window of the panel.
     *
     * @return The state of the panel.
     */
    @NotNull
    protected ViewState getPanelViewState(@NotNull String windowId) {
        ViewState state = panelStates.get(windowId);
        if (state == null) {
            state = container.getViewState(id + '/' + windowId, view);
            panelStates.put(windowId, state);
        }
        return state;
    }

    /**
     * Hands the context changes to the component shown and asks it to evaluate its context again.
     *
     * @param child The component.
     * @param componentContext The context of the request.
     * @param changed The changed entries.
     */
    protected void notifyContextUpdate(@NotNull ViewComponent child, @NotNull ComponentContext componentContext, @NotNull Context changed) {
        Context source = componentContext.getContext();
        componentContext.setContext(changed);
        child.applyContextChanges(componentContext, this);
        componentContext.setContext(source);
    }

    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        if (legacyContext) {
            initContextOld(componentContext);
            initialized = true;
        } else {
            super.initContext(componentContext);
            T object = getCurrentObject(componentContext);
            if (object != null) {
                updateCurrentComponent(componentContext, object);
            }
        }
    }

    /**
     * Sets up the context under the old context rules.
     *
     * @param componentContext The context of the request.
     */
    protected void initContextOld(@NotNull ComponentContext componentContext) {
        evaluateComponentContext(componentContext, false);
    }

    @Override
    public void contextUpdated(@NotNull ComponentContext componentContext, @Nullable ViewComponent changeSetter) {
        if (legacyContext) {
            contextUpdatedOld(componentContext, changeSetter);
        } else {
            super.contextUpdated(componentContext, changeSetter);
        }
    }

    /**
     * Takes a context change under the old context rules.
     *
     * @param componentContext The context of the request.
     * @param windowToExclude The component the change came from.
     */
    protected void contextUpdatedOld(@NotNull ComponentContext componentContext, @Nullable ViewComponent windowToExclude) {
        super.contextUpdated(componentContext, windowToExclude);
    }

    @Override
    protected void updateChildren(@NotNull ComponentContext componentContext, @NotNull Context ctx,
            @NotNull com.raldaro.wcf.portal.viewcomponents.UpdateQueue updateQueue) {
        // Only the component shown takes part; subclasses switch it when the current object changes.
        if (currentComponent != null) {
            updateChild(componentContext, ctx, updateQueue, currentComponent);
        }
    }

    @NotNull
    @Override
    public Collection<ViewComponent> getComponents() {
        return currentComponent == null ? Collections.<ViewComponent>emptyList() : Collections.singletonList(currentComponent);
    }
}
