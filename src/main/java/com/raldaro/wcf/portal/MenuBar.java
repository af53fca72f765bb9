/*
 * Component that holds menu options: it looks them up by id, lists them, inserts one before an
 * existing option or at a position, and appends one.
 */
package com.raldaro.wcf.portal;

import java.util.Collection;

public interface MenuBar extends Component {
    <T extends MenuOption> T getOption(String id);

    Collection<MenuOption> getOptions();

    void insertBefore(MenuOption existingOption, MenuOption toAdd);

    void addOption(MenuOption option);

    void insertOption(int position, MenuOption option);
}
