package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.portal.ContainerViewComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view component that shows the windows of a composite view, each through a nested view component. It hands the context on to
 * the nested components and, when cooperative layout is on, joins the nested components of one type to a shared layout manager.
 */
public class BaseContainerViewComponent extends BaseViewComponent implements ContainerViewComponent, CoopLayoutContainer {

    /** The nested components, by identifier, in the order of the windows. */
    protected final Map<String, ViewComponent> components = new LinkedHashMap<String, ViewComponent>();

    /** Whether the nested components are laid out together. */
    protected CoopLayout coopLayout = CoopLayout.inherit;

    /** The shared layout managers, by component type. */
    protected final Map<String, CoopLayoutManager> coopLayoutManagers = new HashMap<String, CoopLayoutManager>();

    /**
     * Constructs the component and its nested components.
     *
     * @param builder The settings of the component.
     */
    public BaseContainerViewComponent(@NotNull Builder builder) {
        super(builder);
        determineCoopLayout();
        createViewComponents();
    }

    /**
     * Creates a nested component for each window of the composite view.
     */
    protected void createViewComponents() {
        if (view instanceof CompositeView) {
            Collection<Window> windows = ((CompositeView) view).getWindows();
            if (windows != null) {
                for (Window nestedWindow : windows) {
                    addViewComponent(createViewComponent(nestedWindow, null, hasTitle(nestedWindow)));
                }
            }
        }
    }

    /**
     * Returns whether the component of the window shows a title: as the window's configuration sets, and by default it does.
     *
     * @param nestedWindow The window.
     *
     * @return <code>true</code> when the component shows a title.
     */
    protected boolean hasTitle(Window nestedWindow) {
        ConfigDataObject config = nestedWindow.getConfiguration();
        return config == null || !config.getType().hasProperty("showTitle") || config.getBoolean("showTitle");
    }

    /**
     * Adds a nested component at the end.
     *
     * @param viewComponent The component added.
     */
    public void addViewComponent(@NotNull ViewComponent viewComponent) {
        components.put(viewComponent.getId(), viewComponent);
    }

    /**
     * Removes a nested component.
     *
     * @param componentId The identifier of the component.
     *
     * @return The component removed, or <code>null</code>.
     */
    @Nullable
    public ViewComponent removeViewComponent(@NotNull String componentId) {
        return components.remove(componentId);
    }

    @NotNull
    @Override
    public Collection<ViewComponent> getComponents() {
        return components.values();
    }

    public ViewComponent getViewComponent(@NotNull String pathAlias) {
        return components.get(pathAlias);
    }

    @NotNull
    @Override
    public StructureNode getStructureNode() {
        return new SimpleStructureNode(this);
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        components.clear();
        createViewComponents();
    }

    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        super.initContext(componentContext);
        Context source = componentContext.getContext();
        for (ViewComponent child : components.values()) {
            componentContext.setContext(context);
            child.initContext(componentContext);
            // What a nested component seeds in its context (a default selection, a filter's items) reaches the ones after it.
            context.putAll(child.getContext());
        }
        componentContext.setContext(source);
    }

    @Override
    public void evaluateContext(@NotNull ComponentContext componentContext, boolean skipExisting) {
        super.evaluateContext(componentContext, skipExisting);
        evaluateChildrenContext(componentContext, skipExisting);
    }

    /**
     * Evaluates the context of each nested component from this component's context.
     *
     * @param componentContext The context of the request.
     * @param skipExisting Set to <code>true</code> to keep the entries the components already hold.
     */
    protected void evaluateChildrenContext(ComponentContext componentContext, boolean skipExisting) {
        Context source = componentContext.getContext();
        for (ViewComponent child : components.values()) {
            componentContext.setContext(context);
            child.evaluateContext(componentContext, skipExisting);
        }
        componentContext.setContext(source);
    }

    /**
     * Takes the entries a nested component changed into this context, hands them to the other nested components and on to the
     * container.
     */
    @Override
    public void contextUpdated(@NotNull ComponentContext componentContext, @Nullable ViewComponent changeSetter) {
        Context changed = changeSetter == null ? componentContext.getContext() : changeSetter.getContext();
        if (changed != null && changed != context) {
            context.putAll(changed);
        }
        if (changeSetter == null) {
            // An action of this component changed its context: what the component derives from it (initComponentContext) follows.
            deriveComponentContext(componentContext);
        }
        UpdateQueue updateQueue = new UpdateQueue();
        if (changeSetter != null) {
            updateQueue.add(changeSetter);
        }
        updateChildren(componentContext, context, updateQueue);
        if (changeSetter != container && changeSetter != null) {
            Context source = componentContext.getContext();
            componentContext.setContext(context);
            container.contextUpdated(componentContext, this);
            componentContext.setContext(source);
        }
    }

    @Override
    public void applyContextChanges(@NotNull ComponentContext componentContext, @Nullable ViewComponent parentComponent) {
        super.applyContextChanges(componentContext, parentComponent);
        for (ViewComponent child : components.values()) {
            child.applyContextChanges(componentContext, this);
        }
    }

    @Override
    public void applyContextChangesNew(@NotNull ComponentContext componentContext, @NotNull UpdateQueue updateQueue) {
        super.applyContextChanges(componentContext, null);
        updateQueue.add(this);
        updateChildren(componentContext, context, updateQueue);
    }

    /**
     * Hands the context to each nested component not updated yet in this pass.
     *
     * @param componentContext The context of the request.
     * @param ctx The context handed on.
     * @param updateQueue The components updated in this pass.
     */
    protected void updateChildren(@NotNull ComponentContext componentContext, @NotNull Context ctx, @NotNull UpdateQueue updateQueue) {
        for (ViewComponent child : components.values()) {
            updateChild(componentContext, ctx, updateQueue, child);
        }
    }

    /**
     * Hands the context to a nested component, unless it was updated already in this pass.
     *
     * @param componentContext The context of the request.
     * @param ctx The context handed on.
     * @param updateQueue The components updated in this pass.
     * @param child The nested component.
     */
    protected void updateChild(@NotNull ComponentContext componentContext, @NotNull Context ctx, @NotNull UpdateQueue updateQueue,
            @NotNull ViewComponent child) {
        if (updateQueue.contains(child)) {
            return;
        }
        Context source = componentContext.getContext();
        componentContext.setContext(ctx);
        if (child instanceof BaseViewComponent) {
            ((BaseViewComponent) child).applyContextChangesNew(componentContext, updateQueue);
        } else {
            updateQueue.add(child);
            child.applyContextChanges(componentContext, this);
        }
        componentContext.setContext(source);
    }

    @Nullable
    @Override
    public Reaction handleAction(@NotNull ActionContext actionContext, @Nullable String action) throws IOException {
        return super.handleAction(actionContext, action);
    }

    /**
     * Sets whether the nested components are laid out together; by default the enclosing container decides.
     */
    protected void determineCoopLayout() {
        coopLayout = CoopLayout.inherit;
    }

    public boolean isCoopLayout() {
        if (coopLayout == CoopLayout.inherit) {
            return container instanceof CoopLayoutContainer && ((CoopLayoutContainer) container).isCoopLayout();
        }
        return coopLayout == CoopLayout.on;
    }

    public boolean isInheritedCoopLayout() {
        return coopLayout == CoopLayout.inherit;
    }

    /**
     * Joins a newly added nested component to the shared layout, when cooperative layout is on.
     *
     * @param viewComponent The component added.
     */
    protected void addComponentToCoopLayout(@NotNull ViewComponent viewComponent) {
        if (isCoopLayout()) {
            checkComponentForCoopLayout(viewComponent, true, false, null);
        }
    }

    public void checkComponentForCoopLayout(@NotNull ViewComponent component, boolean recursive, boolean reset,
            @Nullable Map<String, CoopLayoutManager> managers) {
        Map<String, CoopLayoutManager> byType = managers == null ? coopLayoutManagers : managers;
        if (component instanceof CoopLayoutComponent) {
            CoopLayoutComponent coopComponent = (CoopLayoutComponent) component;
            if (coopComponent.isIncludedInCoopLayout()) {
                String type = coopComponent.getCoopComponentType();
                CoopLayoutManager manager = reset ? null : byType.get(type);
                if (manager == null) {
                    manager = coopComponent.createCoopLayoutManager();
                    byType.put(type, manager);
                }
                manager.addLayoutComponent(coopComponent);
                coopComponent.setCoopLayoutManager(manager);
            }
        }
        if (recursive) {
            for (ViewComponent nested : component.getComponents()) {
                if (!(nested instanceof CoopLayoutContainer) || ((CoopLayoutContainer) nested).isInheritedCoopLayout()) {
                    checkComponentForCoopLayout(nested, true, false, byType);
                }
            }
        }
    }

    public void initCoopLayout() {
        coopLayoutManagers.clear();
        if (isCoopLayout()) {
            for (ViewComponent child : components.values()) {
                checkComponentForCoopLayout(child, true, false, null);
            }
        }
    }
}
