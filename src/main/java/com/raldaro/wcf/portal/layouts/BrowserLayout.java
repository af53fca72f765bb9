package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The browser layout: a navigator view beside the view of the object chosen in it. The chosen object is the configured "input";
 * the views offered for it follow its type.
 */
public class BrowserLayout extends TypeBasedSwitchable {

    /** The identifier of the navigator's component. */
    private static final String NAVIGATOR_ID = "navigator";

    /** The navigator's component, or <code>null</code> when none is configured. */
    @Nullable
    private ViewComponent navigator;

    /**
     * Constructs the layout and its navigator.
     *
     * @param builder The settings of the component.
     */
    public BrowserLayout(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
        createNavigator();
    }

    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        createNavigator();
    }

    private void createNavigator() {
        ConfigDataObject config = getConfiguration();
        ViewReference ref = config != null && config.getType().hasProperty(NAVIGATOR_ID) ? (ViewReference) config.get(NAVIGATOR_ID) : null;
        String viewId = ref == null ? null : ref.getViewId();
        if (navigator == null || navigator.getView() == null || !navigator.getView().getFullyQualifiedId().equals(viewId)) {
            navigator = viewId == null ? null : createViewComponent(new SimpleWindow(NAVIGATOR_ID, viewId), NAVIGATOR_ID, false);
        }
    }

    /**
     * Returns the navigator's component.
     *
     * @return The navigator's component, or <code>null</code>.
     */
    @Nullable
    public ViewComponent getNavigator() {
        return navigator;
    }

    @Override
    public ViewComponent getViewComponent(@NotNull String pathAlias) {
        return NAVIGATOR_ID.equals(pathAlias) ? navigator : super.getViewComponent(pathAlias);
    }

    @NotNull
    @Override
    public Collection<ViewComponent> getComponents() {
        Collection<ViewComponent> all = new ArrayList<ViewComponent>(super.getComponents());
        if (navigator != null) {
            all.add(navigator);
        }
        return all;
    }

    @Override
    public Object getCurrentObject(@NotNull ComponentContext componentContext) {
        return ConfigDataUtils.getDataObjectOrList(getConfiguration(), "input", componentContext);
    }
}
