/*
 * Declares a page break view component with no state or behaviour of its own beyond its registered
 * component info; its Builder binds it to a view and window and creates the instance.
 */
package com.raldaro.wcf.components.pagedecoration;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.ViewComponentContainer;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

public class PageBreak extends AtomicViewComponent
{

    public static final String ID = "wcf.page-break";
    /**
     * Looked up once, when the class loads, from the component id above.
     */
    public static final ComponentInfo INFO = ComponentManager.getViewComponentInfo(ID);

    public PageBreak(final BaseViewComponent.Builder builder)
    {
        super(builder);
    }

    /**
     * Sets the view and component info after the base builder is constructed, so build() produces
     * a page break bound to that view.
     */
    public static class Builder extends BaseViewComponent.Builder
    {
        public Builder(@NotNull final ViewComponentContainer container, @NotNull final View view,
            @NotNull final Window window)
        {
            super(container, window);

            this.view = view;
            this.info = INFO;
        }

        @Override
        public ViewComponent build()
        {
            return new PageBreak(this);
        }
    }
}
