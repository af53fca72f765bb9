package com.raldaro.wcf.portal.components.menu;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.MenuBar;
import com.raldaro.wcf.portal.MenuOption;
import com.raldaro.wcf.portal.components.AbstractComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A bar of menu options, each usually a popup menu.
 */
public class MenuBarImpl extends AbstractComponent implements MenuBar {

    /** The options of the bar, in order. */
    private final List<MenuOption> options = new ArrayList<MenuOption>();

    /**
     * Constructs an empty bar.
     *
     * @param id The identifier of the bar, also the id of its element.
     */
    public MenuBarImpl(@NotNull String id) {
        super(id);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public <T extends MenuOption> T getOption(String optionId) {
        for (MenuOption option : options) {
            if (optionId.equals(option.getId())) {
                return (T) option;
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public Collection<MenuOption> getOptions() {
        return options;
    }

    /** {@inheritDoc} */
    public void insertBefore(MenuOption existingOption, MenuOption toAdd) {
        int index = options.indexOf(existingOption);
        options.add(index < 0 ? options.size() : index, toAdd);
    }

    /** {@inheritDoc} */
    public void addOption(MenuOption option) {
        options.add(option);
    }

    /** {@inheritDoc} */
    public void insertOption(int position, MenuOption option) {
        options.add(position, option);
    }

    /** {@inheritDoc} */
    public void render(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut().append("<div id=\"").append(id).append("\" class=\"menuBar\">");
        for (MenuOption option : options) {
            option.render(renderContext);
        }
        renderContext.getOut().append("</div>");
    }
}
