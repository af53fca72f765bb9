/*
 * Defines the page-title view component and its builder. The builder attaches the component info
 * looked up for the "wcf.page-title" ID and the target view, and build creates the component from
 * that builder.
 */
package com.raldaro.wcf.components.pagetitle;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

public class PageTitle extends AtomicViewComponent {
    public static final String ID = "wcf.page-title";

    /**
     * Resolved once when the class initializes and shared by every builder.
     */
    private static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);

    public PageTitle(BaseViewComponent.Builder builder) {
        super(builder);
    }

    public static class Builder extends BaseViewComponent.Builder {
        public Builder(@NotNull ViewComponentContainer container, @NotNull View view, @NotNull Window window) {
            // The view is not passed to the superclass constructor, so it is set on the builder
            // afterwards.
            super(container, window);
            this.view = view;

            info = INFO;
        }

        @Override
        public ViewComponent build() {
            return new PageTitle(this);
        }
    }
}
