package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewState;
import com.raldaro.wcf.core.context.HierarchicalMap;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.settings.PageState;
import com.raldaro.wcf.core.settings.ViewStateImpl;
import com.raldaro.wcf.core.timerange.LastNTimeRange;
import com.raldaro.wcf.core.timerange.TimeRangeManager;
import com.raldaro.wcf.portal.RootViewComponent;
import com.raldaro.wcf.portal.util.SimpleWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The container at the top of a page: it holds the page's view component, the page's context (with the time range) and the saved
 * state of the page's views.
 */
public class BaseRootViewComponent implements RootViewComponent {

    /** The identifier of the root. */
    @NotNull
    protected final String id;

    /** The context of the page. */
    @NotNull
    protected final Context context;

    /** The view component of the page. */
    protected ViewComponent nestedViewComponent;

    /** The time ranges offered, or <code>null</code> until first asked for. */
    protected List<TimeRange> timeRanges;

    /** Set to <code>true</code> when the page's view follows the old context rules. */
    protected boolean legacyContext;

    /** The saved state of the page, or <code>null</code>. */
    protected PageState pageState;

    /** The state of the views of the page, by path. */
    private final Map<String, ViewState> viewStates = new HashMap<String, ViewState>();

    /**
     * Constructs the root of a page.
     *
     * @param id The identifier of the root.
     * @param context The context of the page.
     */
    public BaseRootViewComponent(@NotNull String id, @NotNull Context context) {
        this.id = id;
        this.context = context;
    }

    /**
     * Creates the page's view component for the window.
     *
     * @param window The window of the page's view.
     * @param pageState The saved state of the page, or <code>null</code>.
     */
    public void init(@NotNull Window window, @Nullable PageState pageState) {
        this.pageState = pageState;
        nestedViewComponent = new ViewComponentBuilder(this, window).build();
        View view = nestedViewComponent.getView();
        legacyContext = view != null && view.isLegacyContext();
    }

    /**
     * Creates an error component in place of the page's view.
     *
     * @param viewId The identifier of the view that failed.
     */
    public void initWithError(@NotNull String viewId) {
        nestedViewComponent = new ErrorComponent.Builder(this, new SimpleWindow(viewId), viewId).build();
    }

    /**
     * Sets up the page's context before rendering: the first time, the view component's context is built from the page's.
     *
     * @param componentContext The context of the request.
     */
    public void prepareForRender(@NotNull ComponentContext componentContext) {
        if (nestedViewComponent == null) {
            return;
        }
        componentContext.pushContext(new HierarchicalMap(context));
        componentContext.pushViewComponent(nestedViewComponent);
        try {
            if (!nestedViewComponent.isInitialized()) {
                nestedViewComponent.initContext(componentContext);
            } else {
                nestedViewComponent.evaluateContext(componentContext, true);
            }
        } finally {
            componentContext.popViewComponent();
            componentContext.popContext();
        }
    }

    public ViewComponent getNestedViewComponent() {
        return nestedViewComponent;
    }

    @NotNull
    public List<TimeRange> getTimeRanges() {
        if (timeRanges == null) {
            timeRanges = new ArrayList<TimeRange>(TimeRangeManager.getGlobalTimeRanges());
        }
        return timeRanges;
    }

    public boolean isCustomTimeRangeAllowed() {
        return true;
    }

    public boolean hasMetric() {
        return false;
    }

    public boolean hasEvents() {
        return false;
    }

    public String getId() {
        return id;
    }

    public int getLevel() {
        return 0;
    }

    public ViewComponent getViewComponent(@NotNull String pathAlias) {
        return nestedViewComponent != null && pathAlias.equals(nestedViewComponent.getId()) ? nestedViewComponent : null;
    }

    @NotNull
    public TimeRange getTimeRange() {
        Object timeRange = context.get("timeRange");
        return timeRange instanceof TimeRange ? (TimeRange) timeRange : LastNTimeRange.getDefault();
    }

    public boolean isLegacyContext() {
        return legacyContext;
    }

    public Context getContext() {
        return context;
    }

    @NotNull
    public ViewState getViewState(@NotNull String pathAlias, @NotNull View view) {
        ViewState state = viewStates.get(pathAlias);
        if (state == null) {
            state = new ViewStateImpl(System.currentTimeMillis(), view.getConfiguration());
            viewStates.put(pathAlias, state);
        }
        return state;
    }

    @NotNull
    public StructureNode getStructureNode() {
        return nestedViewComponent.getStructureNode();
    }

    /**
     * Takes the entries changed by the page's view component (or, without one, the request's) into the page's context, and hands
     * them back down when the change came from outside.
     */
    public void contextUpdated(@NotNull ComponentContext componentContext, @Nullable ViewComponent changeSetter) {
        Context changed = changeSetter == null ? componentContext.getContext() : changeSetter.getContext();
        if (changed != null && changed != context) {
            context.putAll(changed);
        }
        if (changeSetter != nestedViewComponent) {
            updateContext(componentContext, new UpdateQueue());
        }
    }

    /**
     * Hands the page's context down to the page's view component.
     *
     * @param componentContext The context of the request.
     * @param updateQueue The components updated in this pass.
     */
    public void updateContext(@NotNull ComponentContext componentContext, @NotNull UpdateQueue updateQueue) {
        if (nestedViewComponent == null) {
            return;
        }
        componentContext.pushContext(new HierarchicalMap(context));
        if (nestedViewComponent instanceof BaseViewComponent) {
            ((BaseViewComponent) nestedViewComponent).applyContextChangesNew(componentContext, updateQueue);
        } else {
            nestedViewComponent.applyContextChanges(componentContext, null);
        }
        componentContext.popContext();
    }
}
