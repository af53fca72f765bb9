/*
 * Menu component that collects options into a non-null list and carries a non-null I18n bundle.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.util.I18n;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface MenuSection extends Component {
    void addOption(@NotNull MenuOption option);

    @NotNull
    I18n getI18n();

    @NotNull
    List<MenuOption> getOptions();
}
