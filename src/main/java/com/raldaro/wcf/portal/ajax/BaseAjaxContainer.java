package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An AJAX delegate for a view component that holds other view components: it keeps one child delegate for each nested view
 * component, by identifier, and hands form input, validators and suspension on to them.
 */
public abstract class BaseAjaxContainer<T extends ViewComponent> extends SimpleAjaxContainer<T> {

    /**
     * The delegates of the nested view components, by identifier, in the order of the view components.
     */
    protected final Map<String, AjaxDelegate> components = new LinkedHashMap<String, AjaxDelegate>();

    /**
     * Constructs the delegate and the delegates of the nested view components.
     *
     * @param viewComponent The view component rendered by this.
     * @param container The container for this component.
     */
    protected BaseAjaxContainer(@NotNull T viewComponent, @NotNull Container container) {
        super(viewComponent, container);
        createDelegates();
    }

    /**
     * Creates a delegate for each nested view component that has none yet.
     */
    protected void createDelegates() {
        for (ViewComponent nested : viewComponent.getComponents()) {
            if (!components.containsKey(nested.getId())) {
                addComponent(createDelegate(nested));
            }
        }
    }

    /**
     * Creates the delegate of a nested view component.
     *
     * @param childComponent The nested view component.
     *
     * @return The delegate that renders the nested view component.
     */
    @NotNull
    protected AjaxDelegate createDelegate(@NotNull ViewComponent childComponent) {
        return AjaxDelegateFactory.create(this, childComponent);
    }

    /**
     * Adds the delegate of a nested view component after the others.
     *
     * @param delegate The delegate to add.
     */
    protected void addComponent(@NotNull AjaxDelegate delegate) {
        components.put(delegate.getId(), delegate);
    }

    /** {@inheritDoc} */
    @Override
    protected void renderComponentIfChanged(RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
        // As for a switchable container: the children update themselves while the data stays ready, else all is rendered again.
        if (maximizeBrowserPerformance && viewComponent.isDataReady(renderContext)) {
            renderChildrenIfChanged(renderContext, maximizeBrowserPerformance);
        }
        else {
            renderInFragment(renderContext);
        }
    }

    /**
     * Renders each nested delegate that changed since the last render.
     *
     * @param renderContext The context for rendering.
     * @param maximizeBrowserPerformance Set to <code>true</code> to re-render only the components whose data changed.
     *
     * @throws IOException An error occurred writing to the output stream.
     */
    protected void renderChildrenIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance) throws IOException {
        viewComponent.loadDisabledProperty(renderContext);
        for (AjaxDelegate delegate : components.values()) {
            renderChildIfChanged(renderContext, delegate, maximizeBrowserPerformance);
        }
    }

    /**
     * Renders the title, background and contents of one nested delegate where they changed, with its view component on top of
     * the context's component stack.
     *
     * @param renderContext The context for rendering.
     * @param delegate The nested delegate.
     * @param maximizeBrowserPerformance Set to <code>true</code> to re-render only the components whose data changed.
     *
     * @throws IOException An error occurred writing to the output stream.
     */
    protected void renderChildIfChanged(@NotNull RenderContext renderContext, @NotNull AjaxDelegate delegate, boolean maximizeBrowserPerformance)
            throws IOException {
        ViewComponent childViewComponent = delegate.getViewComponent();
        renderContext.pushViewComponent(childViewComponent);
        if (childViewComponent.hasTitle()) {
            delegate.renderTitleIfChanged(renderContext, maximizeBrowserPerformance, true);
        }
        delegate.renderBackgroundIfChanged(renderContext);
        delegate.renderContentsIfChanged(renderContext, maximizeBrowserPerformance);
        renderContext.popViewComponent();
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public Component getComponent(@NotNull String componentId) {
        AjaxDelegate delegate = components.get(componentId);
        return delegate != null ? delegate : super.getComponent(componentId);
    }

    /** {@inheritDoc} */
    @Override
    public void processFormInput(@NotNull ComponentContext componentContext, @Nullable List<StatusMessage> errors) {
        super.processFormInput(componentContext, errors);
        for (AjaxDelegate delegate : components.values()) {
            delegate.processFormInput(componentContext, errors);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addValidators(@NotNull ComponentContext componentContext, @NotNull List<Pair<String, String>> validators) {
        super.addValidators(componentContext, validators);
        for (AjaxDelegate delegate : components.values()) {
            delegate.addValidators(componentContext, validators);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void suspend() {
        super.suspend();
        for (AjaxDelegate delegate : components.values()) {
            delegate.suspend();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void viewChanged(@NotNull ViewEvent event) {
        super.viewChanged(event);
        // The nested view components follow the changed view, so their delegates are made again.
        components.clear();
        createDelegates();
    }
}
