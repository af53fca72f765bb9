package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.SearchProvider;

import java.lang.reflect.Constructor;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Search provider configuration.
 */
class SearchProviderConfig extends BaseConfig<SearchProvider>
{
	/** The i18n resource bundle. */
	private final I18n i18n;

	/** The search provider title resource key. */
	private final String titleKey;

	/** The search provider permission. */
	private final String permission;

	/** The search provider priority. */
	private final String priority;


	/**
	 * Constructor.
	 *
	 * @param constructor The constructor to create search provider instances.
	 * @param i18n The i18n resource bundle to find the title in.
	 * @param titleKey The search provider title resource key.
	 * @param permission The search provider permission.
	 * @param priority The search provider priority.
	 */
	public SearchProviderConfig(final Constructor<? extends SearchProvider> constructor, final I18n i18n,
	                            final String titleKey, final String permission, final String priority)
	{
		// Same shape as FrameConfig, with a priority in place of the deprecated flag.
		super(constructor);
		this.titleKey = titleKey;
		this.i18n = i18n;
		this.permission = permission;
		this.priority = priority;
	}


	public I18n getI18n()
	{
		return i18n;
	}


	public String getTitleKey()
	{
		return titleKey;
	}


	public String getTitle(final Locale locale)
	{
		// Uses the bundle named by the portal element of the defining file.
		return i18n.getString(locale, titleKey);
	}


	@Nullable
	public String getPermission()
	{
		return permission;
	}


	/**
	 * Holds the raw attribute text, possibly null. Factory treats null as 0 and parses the rest
	 * with Integer.parseInt.
	 */
	public String getPriority()
	{
		return priority;
	}
}
