package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.services.branding.Link;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A link implementation.
 */
public class LinkImpl implements Link
{
	/** The resource bundle (if automatic i18n should be used). */
	private final I18n i18n;

	/** If {@code i18n} is {@code null} then this is the link text else it's the text resource key. */
	private final String textKey;

	/** The link address. */
	private final String url;

	/** The path to the icon. */
	private final String icon;


	/**
	 * Constructor.
	 *
	 * @param i18n    The I18n instance to use (or {@code null} if no i18n required).
	 * @param textKey The key in the resource bundle for retrieving the text, if {@code i18n} is not
	 *                {@code null}, else this is the text.
	 * @param url     The link address.
	 * @param icon    The path to the icon (optional).
	 */
	public LinkImpl(final I18n i18n, final String textKey,
	                final String url, final String icon)
	{
		// When i18n is null, textKey is shown as literal text rather than looked up.
		this.i18n = i18n;
		this.textKey = textKey;
		this.url = url;
		this.icon = icon;
	}


	@Override
	@NotNull
	public String getText(@NotNull final Locale locale)
	{
		return i18n == null ? textKey : i18n.getString(locale, textKey);
	}


	@Override
	@NotNull
	public String getURL(@NotNull final Locale locale)
	{
		// The URL is the same for every locale. A leading slash gets the context path prefixed
		// when it is rendered.
		return url;
	}


	/**
	 * The path has no file extension; StdComponent appends the image extension when rendering.
	 */
	public String getIconPath()
	{
		return icon;
	}
}
