package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.MenuOption;

import java.io.IOException;

/**
 * The line between groups of options in a menu.
 */
public final class Separator implements MenuOption {

    /** The one separator. */
    public static final Separator INSTANCE = new Separator();

    private Separator() {
    }

    /** {@inheritDoc} */
    public String getId() {
        return null;
    }

    /** {@inheritDoc} */
    public void render(RenderContext renderContext) throws IOException {
        renderContext.getOut().append("<div class=\"menuSeparator\"></div>");
    }
}
