package com.raldaro.wcf.components.portal;

import com.raldaro.wcf.components.portal.data.PortletFilter;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view component of a portal: a container of portlet windows, to which the views meant as
 * portlets can be added.
 */
public class PortalLayout extends PortletContainer {
    private Filter<View> filter;

    public PortalLayout(BaseViewComponent.Builder builder) {
        super(builder);
    }

    /** The portal may be edited, its portlets added, configured and removed, when the current user may change its view. */
    @Override
    public void initContext(@NotNull ComponentContext componentContext) {
        super.initContext(componentContext);
        editable = editableByCurrentUser(componentContext, getView());
    }

    /** Each portlet is a window of its own (a top-level box, PortletBox), whose title bar holds the window menu. */
    @NotNull
    @Override
    public ViewComponent createViewComponent(@NotNull Window nestedWindow, @Nullable String componentId, boolean hasTitle) {
        ViewComponent nested = super.createViewComponent(nestedWindow, componentId, hasTitle);
        nested.setTopLevelBox(true);
        return nested;
    }

    /** The filter of the views that may be added to the portal. */
    @NotNull
    public Filter<View> getFilter() {
        if (filter == null) {
            filter = createViewFilter(getView().getModule());
        }
        return filter;
    }

    /** Views meant as portlets may be added. */
    protected Filter<View> createViewFilter(@NotNull Module module) {
        return new PortletFilter(module, null);
    }
}
