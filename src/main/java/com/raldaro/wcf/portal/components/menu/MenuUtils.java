package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.MenuSection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the menu sections the frames add to the portal menu.
 */
public final class MenuUtils {

    private MenuUtils() {
    }

    /**
     * Creates the section ("otherViews") with the menu that switches the component at the path to another of the given views.
     *
     * @param componentContext The context of the component.
     * @param path The path of the component that switches views.
     * @param infos The views offered.
     *
     * @return The section.
     */
    @NotNull
    public static MenuSection createOtherViewsSection(@NotNull ComponentContext componentContext, @NotNull String path,
            @NotNull Collection<ViewInfo> infos) {
        MenuSectionImpl section = new MenuSectionImpl("otherViews", Constants.I18N);
        section.addOption(PopupMenu.createOtherViewsMenu(componentContext, path, infos));
        return section;
    }
}
