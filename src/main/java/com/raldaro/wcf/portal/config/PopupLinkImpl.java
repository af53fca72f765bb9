package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.services.branding.PopupLink;

import org.jetbrains.annotations.NotNull;

/**
 * A popup link.
 */
public class PopupLinkImpl extends LinkImpl implements PopupLink
{
	/** The target. */
	private final String target;

	/** The width. */
	private final String width;

	/** The height. */
	private final String height;


	/**
	 * Constructor.
	 *
	 * @param i18n The I18n instance to use (or {@code null} if no i18n required).
	 * @param textKey The key in the resource bundle for retrieving the text, if {@code i18n} is not
	 * {@code null}, else this is the text.
	 * @param url The link address.
	 * @param icon The path to the icon (optional).
	 * @param target The target.
	 * @param width The width.
	 * @param height The height.
	 */
	public PopupLinkImpl(final I18n i18n,
	                     final String textKey,
	                     final String url,
	                     final String icon,
	                     final String target,
	                     final String width,
	                     final String height)
	{
		// Width and height are kept as text and written verbatim into the window.open features,
		// but only when both are set. Factory requires target before it constructs this.
		super(i18n, textKey, url, icon);
		this.target = target;
		this.width = width;
		this.height = height;
	}


	@Override
	@NotNull
	public String getTarget()
	{
		return target;
	}


	@Override
	public String getWidth()
	{
		return width;
	}


	@Override
	public String getHeight()
	{
		return height;
	}
}
