package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import org.jetbrains.annotations.NotNull;

/**
 * The grid layout: its windows are placed in the rows and columns their configurations name.
 */
public class GridLayout extends BaseContainerViewComponent {

    /**
     * Constructs the layout.
     *
     * @param builder The settings of the component.
     */
    public GridLayout(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Returns the space between the cells, as configured.
     *
     * @return The space between the cells, in pixels.
     */
    public String getSpacing() {
        String spacing = getConfiguration().getString("spacing");
        return spacing == null ? "0" : spacing;
    }
}
