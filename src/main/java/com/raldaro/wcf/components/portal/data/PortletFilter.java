package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.datasupport.util.Filter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter of the views that may be added to a portal as portlets: views meant as portlets that are
 * not deprecated, are public or belong to the portal's family of modules, and are not the portal
 * itself.
 */
public class PortletFilter implements Filter<View> {
    private final Module currentModule;
    @Nullable
    private final String portalViewId;

    public PortletFilter(@NotNull Module currentModule, @Nullable String portalViewId) {
        this.currentModule = currentModule;
        this.portalViewId = portalViewId;
    }

    public boolean accept(View view) {
        if (portalViewId != null && portalViewId.equals(view.getFullyQualifiedId())) {
            return false;
        }
        return view.hasPurpose(View.Purpose.portlet) && !view.isDeprecated()
               && (view.isPublic() || currentModule.hasCommonAncestor(view.getModule()));
    }
}
