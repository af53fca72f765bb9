package com.raldaro.wcf.portal.viewcomponents;

import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.module.Window;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the view component of a window from the window's view: the component type named by the view gives the class created.
 */
public class ViewComponentBuilder extends BaseViewComponent.Builder {

    /**
     * Constructs the settings of the window's component.
     *
     * @param container The container of the component.
     * @param window The window the component shows.
     */
    public ViewComponentBuilder(@NotNull ViewComponentContainer container, @NotNull Window window) {
        super(container, window);
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public ViewComponentBuilder popup(boolean popup) {
        super.popup(popup);
        return this;
    }
}
