package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link LegacySwitchableContainer} that implements a simpler updateCurrentComponent() method.
 * Subclasses only need to implement {@link #getCurrentObject(ComponentContext)} and
 * {@link #getViewIdForCurrentObject(ComponentContext)}. Of course, the views referenced by the
 * <code>viewId</code>s of {@link #getViewIdForCurrentObject(ComponentContext)} must still be
 * windows of the switchable.
 *
 * @param <T> the type of the "constraint object" that determines the current child view
 */
public abstract class SimpleSwitchable<T> extends LegacySwitchableContainer<T>
{
    protected SimpleSwitchable(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Get the view ID to switch to for the current object.
     *
     * @param componentContext the context which the component is about to render itself for
     * @return the id of the view of the currently selected window for the current object, or null if none
     */
    @Nullable
    protected abstract String getViewIdForCurrentObject(@NotNull ComponentContext componentContext);

    /**
     * Updates {@link #currentObject} and sets {@link #currentComponent} based on the given current object,
     * using {@link #getViewIdForCurrentObject(ComponentContext)} to determine which of its child views is selected
     * by the given object.
     */
    @Override
    protected void updateCurrentComponent(@NotNull ComponentContext componentContext, @Nullable T object) {
        // currentObject is set before getViewIdForCurrentObject is called, because subclasses such
        // as SwitchToLayout read it there.
        currentObject = object;
        setCurrentComponent(getViewIdForCurrentObject(componentContext));

        // If no window matches, or the component has no view, the context is left untouched.
        if (currentComponent == null)
            return;

        // update context
        View view = currentComponent.getView();
        if (view == null)
            return;

        // The context is captured before and after the push, and both are given to
        // prepareChildContext.
        Context old = componentContext.getContext();
        componentContext.pushViewComponent(currentComponent);
        Context tmp = componentContext.getContext();

        prepareChildContext(componentContext, view, old, tmp);

        // This balances the push above, so the context stack ends as it started.
        componentContext.popViewComponent();
    }
}
