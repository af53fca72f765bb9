package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.services.branding.Link;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Standard footer display.
 */
public class StdFooter extends StdComponent
{
	/** If {@code true} then system links will be shown. */
	private final boolean showViewLinks;


	/**
	 * Constructor.
	 *
	 * @param book The book.
	 * @param showViewLinks True if links that starts with {@code system:} should be shown.
	 */
	public StdFooter(final Book book, final boolean showViewLinks)
	{
		super(book);
		this.showViewLinks = showViewLinks;
	}


	/**
	 * Renders the footer.
	 *
	 * @param renderContext The render context.
	 * @throws IOException If an IO error occurs.
	 */
	@Override
	public void render(@NotNull final RenderContext renderContext)
		throws IOException
	{
		final Theme theme = renderContext.getTheme();
		final String themePath = theme.getRequestUrl();
		final String imageExt = renderContext.getUserAgent().getImageExt();
		final Writer out = renderContext.getOut();
		final Locale locale = renderContext.getLocale();
		final String contextPath = renderContext.getContextPath();

		out.append("<div id=\"footer\" class=\"south\">");

		// The logo is optional, but the links container is written even when there are no links.
		final Link logo = BRANDING_SERVICE.getFooterLogo();
		if (logo != null)
		{
			renderLogo(out, contextPath, locale, theme, imageExt, logo);
		}

		out.append("<div class=\"links\">");
		// A null imageSize leaves icons at their natural size.
		renderLinks(out, contextPath, locale, themePath, imageExt, null, showViewLinks,
		            BRANDING_SERVICE.getFooterLinks());
		out.append("</div></div>");
	}


	/**
	 * Renders the logo.
	 *
	 * @param out The output writer.
	 * @param contextPath The context path.
	 * @param locale The locale.
	 * @param theme The theme.
	 * @param imageExt The image file extension.
	 * @param logo The logo.
	 * @throws IOException Should never occur.
	 */
	private static void renderLogo(final Writer out, final String contextPath, final Locale locale,
	                               final Theme theme, final String imageExt, final Link logo)
		throws IOException
	{
		// The text is escaped once and used for both alt and title.
		final String text = StringEscapeUtils.escapeHtml(logo.getText(locale));
		out.append("<div class=\"logo\"><a href=\"").append(logo.getURL(locale)).append("\">")
			.append("<img src=\"");
		// The image always comes from the branding module's footer-logo file, not from the logo
		// link itself.
		renderImagePath(out, contextPath, theme, imageExt, "footer-logo");
		out.append("\" alt=\"").append(text)
			.append("\" title=\"").append(text).append("\"/>")
			.append("</a></div>");
	}
}
