package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.branding.Link;
import com.raldaro.wcf.services.branding.PopupLink;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A base class for rendering links.
 */
public abstract class StdComponent extends AbstractComponent
{
	/** The branding service. */
	protected static final BrandingService BRANDING_SERVICE =
		Registry.getInstance(BrandingService.class);

	/** The book. */
	protected final Book book;


	/**
	 * Constructor.
	 *
	 * @param book The book.
	 */
	protected StdComponent(final Book book)
	{
		this.book = book;
	}


	/**
	 * Prints the path to a image within the module directory.
	 *
	 * @param out The output writer.
	 * @param contextPath The context path.
	 * @param theme The theme.
	 * @param imageExt The image file extension.
	 * @param name The image name (minus the suffix).
	 * @throws IOException Should never occur.
	 */
	protected static void renderImagePath(final Writer out, final String contextPath,
	                                      final Theme theme, final String imageExt, final String name)
		throws IOException
	{
		// Example: context path "/app" gives "/app/themes/module/", then the branding module id, a
		// slash, the theme's path, "/images/", the name and imageExt.
		out.append(contextPath).append("/themes/module/").append(BRANDING_SERVICE.getBrandingModuleId())
			.append('/');
		theme.appendPath(out).append("/images/").append(name).append(imageExt);
	}


	/**
	 * Renders a group of links that are interconnected by a separator.
	 *
	 * @param out The output writer.
	 * @param contextPath The context path.
	 * @param locale The locale.
	 * @param themePath The theme path.
	 * @param imageExt The image file extension.
	 * @param imageSize If not {@code null} it is used to override the size of the icons.
	 * @param showViewLinks True if links that starts with {@code system:} should be shown.
	 * @param links The link definitions.
	 * @throws IOException Should never occur.
	 */
	protected void renderLinks(final Writer out, final String contextPath,
	                           final Locale locale, final String themePath, final String imageExt,
	                           final String imageSize, final boolean showViewLinks,
	                           final List<? extends Link> links)
		throws IOException
	{
		// Separators go only between links that are actually written, so skipped system links
		// never leave a doubled or trailing separator. Example: A, "system:x", B with
		// showViewLinks false renders as A, separator, B.
		boolean first = true;
		for (final Link link : links)
		{
			final String url = link.getURL(locale);
			if (!showViewLinks && url.startsWith("system:"))
			{
				continue;
			}

			if (first)
			{
				first = false;
			}
			else
			{
				out.append("<span class=\"linkSeparator\"></span>");
			}

			renderLink(out, contextPath, locale, themePath, imageExt, imageSize, link, url);
		}
	}


	/**
	 * Renders the link.
	 *
	 * @param out The output writer.
	 * @param contextPath The context path.
	 * @param locale The locale.
	 * @param themePath The theme path.
	 * @param imageExt The image file extension.
	 * @param imageSize If not {@code null} it is used to override the size of the icons.
	 * @param link The link.
	 * @param url The URL.
	 * @throws IOException Should never occur.
	 */
	private void renderLink(final Writer out, final String contextPath, final Locale locale,
	                        final String themePath, final String imageExt, final String imageSize,
	                        final Link link, final String url)
		throws IOException
	{
		String iconPath = null;
		// Only LinkImpl carries an icon; other Link implementations render as text alone.
		if (link instanceof LinkImpl)
		{
			iconPath = ((LinkImpl)link).getIconPath();
		}

		// The icon and the text are written as two separate anchors that share the same href.
		if (iconPath != null)
		{
			out.append("<a href=\"");
			renderHref(out, contextPath, link, url);

			out.append("\">")
				.append("<img src=\"").append(contextPath);
			ComponentUtils.renderImagePath(out, themePath, iconPath);
			// The alt attribute stays empty. When imageSize is set, width and height follow it
			// with the same value.
			out.append(imageExt).append("\" alt=\"");

			if (imageSize != null)
			{
				out.append("\" width=\"").append(imageSize)
					.append("\" height=\"").append(imageSize);
			}

			out.append("\"/></a>");
		}

		out.append("<a href=\"");
		renderHref(out, contextPath, link, url);
		out.append("\">")
			.append(StringEscapeUtils.escapeHtml(link.getText(locale))).append("</a>");
	}


	/**
	 * Print the URL found for a link.
	 *
	 * @param out The output writer.
	 * @param contextPath The context path.
	 * @param link The link.
	 * @param url The URL.
	 * @throws IOException Should never occur.
	 */
	private void renderHref(final Writer out, final String contextPath,
	                        final Link link, final String url)
		throws IOException
	{
		// A "system:" URL becomes a Portal action on this book, and the full URL, prefix included,
		// is sent as the id. The ampersand is written as &amp; because it sits inside an HTML
		// attribute.
		if (url.startsWith("system:"))
		{
			out.append("#\" onclick=\"return Portal.fireAction('").append(book.getPath()).append("', '")
				.append("_action")
				.append("=about&amp;id=").append(url).append("')");
		}
		else if (link instanceof PopupLink)
		{
			final PopupLink popupLink = (PopupLink)link;
			final String target = popupLink.getTarget();
			final String width = popupLink.getWidth();
			final String height = popupLink.getHeight();

			// window.open returns the new window, so the negation returns false and the "#" href
			// is not followed. If no window opens, the href runs.
			out.append("#\" onclick=\"return !window.open('");
			renderURL(out, contextPath, url);

			out.append("','").append(target);
			if (width != null && height != null)
			{
				out.append("','width=").append(width).append(",height=").append(height).append(",resizable=no,dialog=yes");
			}
			out.append("');");
		}
		else
		{
			renderURL(out, contextPath, url);
		}
	}


	/**
	 * Renders an URL to a link.
	 *
	 * @param out The output writer.
	 * @param contextPath The context path.
	 * @param url The URL.
	 * @throws IOException Should never occur.
	 */
	private static void renderURL(final Writer out, final String contextPath, final String url)
		throws IOException
	{
		// Root-relative URLs get the context path; for example, "/help" under "/app" becomes
		// "/app/help". Other URLs are written unchanged.
		if (url.startsWith("/"))
		{
			out.append(contextPath);
		}
		out.append(url);
	}
}
