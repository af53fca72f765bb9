/*
 * Container with a current tab and a list of tabs, which can remove a tab and update menu sections
 * through a context.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;

import java.util.List;
import java.util.Map;

public interface TabContainer extends Container {
    Tab getCurrentTab();

    List<Tab> getTabs();

    void removeTab(Tab tab);

    void updateMenu(ComponentContext context, Map<String, MenuSection> sections);
}
