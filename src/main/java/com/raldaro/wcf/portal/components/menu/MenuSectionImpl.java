package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A section of a page panel's menu: a titled list of options.
 */
public class MenuSectionImpl extends AbstractComponent implements MenuSection {

    /** The strings the section's title is read from. */
    private final I18n i18n;

    /** The options of the section, in order. */
    private final List<MenuOption> options = new ArrayList<MenuOption>();

    /**
     * Constructs an empty section.
     *
     * @param id The identifier of the section, also the key of its title.
     * @param i18n The strings the section's title is read from.
     */
    public MenuSectionImpl(@NotNull String id, @NotNull I18n i18n) {
        super(id);
        this.i18n = i18n;
    }

    /** {@inheritDoc} */
    public void addOption(@NotNull MenuOption option) {
        options.add(option);
    }

    /** {@inheritDoc} */
    @NotNull
    public I18n getI18n() {
        return i18n;
    }

    /** {@inheritDoc} */
    @NotNull
    public List<MenuOption> getOptions() {
        return options;
    }

    /** {@inheritDoc} */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut().append("<div id=\"").append(guid).append("\" class=\"menuSection\">");
        for (MenuOption option : options) {
            option.render(renderContext);
        }
        renderContext.getOut().append("</div>");
    }
}
