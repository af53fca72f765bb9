package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Frame;

import java.lang.reflect.Constructor;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Frame configuration.
 */
class FrameConfig extends BaseConfig<Frame>
{
	/** The i18n resource bundle. */
	private final I18n i18n;

	/** The frame title resource key. */
	private final String titleKey;

	/** The frame permission. */
	private final String permission;

	/** Whether the frame is deprecated or not. */
	private final boolean deprecated;


	/**
	 * Constructor.
	 *
	 * @param constructor The constructor to create frame instances.
	 * @param i18n The i18n resource bundle to find the title in.
	 * @param titleKey The frame title resource key.
	 * @param permission The frame permission.
	 * @param deprecated Whether the frame is deprecated or not.
	 */
	public FrameConfig(final Constructor<? extends Frame> constructor, final I18n i18n, final String titleKey,
	                   final String permission, final boolean deprecated)
	{
		// Title key and permission come straight from the frame element and are null when omitted.
		super(constructor);
		this.titleKey = titleKey;
		this.i18n = i18n;
		this.permission = permission;
		this.deprecated = deprecated;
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
		// The title is looked up on each call, for the given locale, in the bundle of the file
		// that defined the frame.
		return i18n.getString(locale, titleKey);
	}


	@Nullable
	public String getPermission()
	{
		return permission;
	}


	/**
	 * Deprecated frames are hidden by Factory.isFrameVisible but can still be created.
	 */
	public boolean isDeprecated()
	{
		return deprecated;
	}
}
