package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ViewComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A view component that lays itself out together with the components of the same type in a container with cooperative layout
 * switched on (such as charts that share their axes' sizes), through a shared {@link CoopLayoutManager}.
 */
public interface CoopLayoutComponent extends ViewComponent {
    /**
     * Returns whether the component takes part in the cooperative layout.
     *
     * @return <code>true</code> when the component takes part.
     */
    boolean isIncludedInCoopLayout();

    /**
     * Returns whether the component is left out of the shared layout for now.
     *
     * @return <code>true</code> when the component is left out for now.
     */
    boolean isExempt();

    /**
     * Returns the type of the component: components of one type share a manager.
     *
     * @return The type of the component.
     */
    String getCoopComponentType();

    /**
     * Creates the manager shared by the components of this type.
     *
     * @return A new manager.
     */
    CoopLayoutManager createCoopLayoutManager();

    /**
     * Sets the manager shared with the other components of this type.
     *
     * @param manager The shared manager, or <code>null</code>.
     */
    void setCoopLayoutManager(@Nullable CoopLayoutManager manager);

    /**
     * Returns the manager shared with the other components of this type.
     *
     * @return The shared manager, or <code>null</code>.
     */
    @Nullable
    CoopLayoutManager getCoopLayoutManager();
}
