package com.raldaro.wcf.components.tabcontainer;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.SwitchableContainer;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view that shows its windows as tabs, one at a time. The selected tab starts at the first
 * window and follows the user's choice (AjaxTabContainer's selectTab action).
 */
public class TabContainer extends BaseContainerViewComponent implements SwitchableContainer {

    /** How the tabs are drawn: standard uses the tabbed pane script, the others the classic table. */
    public enum DisplayStyle {
        standard, classic, links
    }

    /** The id of the selected tab, or null before the first rendering. */
    String currentComponentId;

    /** The id of the tab selected at first. */
    String firstWindow;

    /** The ids of the tabs rendered, hidden, together with the selected one. */
    final Set<String> renderEarlySet = new HashSet<String>();

    public TabContainer(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
        Iterator<ViewComponent> it = getComponents().iterator();
        firstWindow = it.hasNext() ? it.next().getId() : null;
        ConfigDataObject config = getConfiguration();
        if (config != null && config.getType().hasProperty("renderEarly")) {
            List<String> early = config.getList("renderEarly");
            if (early != null) {
                renderEarlySet.addAll(early);
            }
        }
    }

    /** Selects a tab; an id that names no tab is kept and falls back to the first tab when rendered. */
    public void setCurrentComponent(@Nullable String componentId) {
        currentComponentId = componentId;
    }

    @Nullable
    public ViewComponent getCurrentComponent() {
        String id = currentComponentId != null ? currentComponentId : firstWindow;
        return id == null ? null : getViewComponent(id);
    }
}
