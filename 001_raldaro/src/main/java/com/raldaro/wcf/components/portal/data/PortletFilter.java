package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.view.filters.NoSelfReferenceViewFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter of the views that may be added to a portal as portlets: views meant as portlets, other
 * than the portal itself.
 */
public class PortletFilter extends NoSelfReferenceViewFilter {
    private final String portalViewId;

    public PortletFilter(@NotNull Module currentModule, @Nullable String portalViewId) {
        super(currentModule);
        this.portalViewId = portalViewId;
    }

    @Override
    public boolean accept(final View view, @NotNull final ComponentContext componentContext) {
        if (portalViewId != null && portalViewId.equals(view.getFullyQualifiedId())) {
            return false;
        }
        return view.hasPurpose(View.Purpose.portlet) && super.accept(view, componentContext);
    }
}
