package com.raldaro.wcf.portal.config;

/**
 * Book tab configuration.
 */
class BookTabConfig
{
	/** The Tab ID (that can be referenced from when defining frames & sub-tabs). */
	private final String tabId;

	/** The permission for this tab, only visible if permitted. */
	private final String permission;


	/**
	 * @param tabId      The Tab ID (that can be referenced from when defining frames & sub-tabs).
	 * @param permission The permission for this tab, only visible if permitted.
	 */
	public BookTabConfig(String tabId, String permission)
	{
		// Neither value is checked here, so nulls pass through unchanged to the getters.
		this.tabId = tabId;
		this.permission = permission;
	}


	public String getTabId()
	{
		return tabId;
	}


	public String getPermission()
	{
		return permission;
	}
}
