/*
 * Keeps an ordered list of tabs and which one is current; lookup by id scans the list, and
 * removing the current tab moves the selection to a neighbour.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Tab;
import com.raldaro.wcf.portal.TabContainer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTabContainer extends AbstractComponent implements TabContainer
{
	protected Tab currentTab;
	protected final List<Tab> tabs = new ArrayList<Tab>();

	protected AbstractTabContainer(String id)
	{
		super(id);
	}

	@Override
	public Tab getCurrentTab()
	{
		return currentTab;
	}

	public void setCurrentTab(Tab currentTab)
	{
		this.currentTab = currentTab;
	}

	@Override
	public List<Tab> getTabs()
	{
		return tabs;
	}

	@Override
	public void removeTab(Tab tab)
	{
		final int index = tabs.indexOf(tab);
		if (index == -1)
			throw new IllegalArgumentException("Tab not found in this page: " + tab.getId());

		tabs.remove(index);
		// When the removed tab was current, the tab that slid into its index becomes current, or
		// the previous one if it was last; e.g. removing index 2 of 3 leaves size 2, so index 1 is
		// chosen.
		if (tab == currentTab)
		{
			if (tabs.isEmpty())
				setCurrentTab(null);
			else
				setCurrentTab(tabs.get(index == tabs.size() ? index - 1 : index));
		}
	}

	@Override
	public Component getComponent(@NotNull String componentId)
	{
		for (Tab tab : tabs)
		{
			if (tab.getId().equals(componentId))
				return tab;
		}
		return null;
	}
}
