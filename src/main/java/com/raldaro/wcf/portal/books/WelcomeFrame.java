/*
 * Renders a static welcome page in a non-view frame. The title is the localized "welcome" string.
 * The body is an h1 that inserts the branding service's application title into the welcomeTo
 * message, followed by the welcomeHTML text. Menu updates are handed straight to the frame
 * container.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FrameContainer;
import com.raldaro.wcf.portal.MenuSection;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.frames.NonViewFrame;
import com.raldaro.wcf.services.BrandingService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Frame that renders the welcome page of the application.
 */
class WelcomeFrame extends NonViewFrame
{
  /**
   * Looked up once at class load; render uses it only for the localized application title.
   */
  private static final BrandingService BRANDING_SERVICE = Registry.getInstance(BrandingService.class);

  public WelcomeFrame(FrameContainer container, String id, PortalSession portalSession)
  {
    super(container, id, portalSession);
  }

  /*
    * {@inheritDoc}
    */
  @NotNull
  @Override
  public String getTitle(@NotNull final Locale locale)
  {
    return Constants.I18N.getString(locale, "welcome");
  }

  /*
    * {@inheritDoc}
    */
  @Override
  public void render(@NotNull final RenderContext renderContext) throws IOException
  {
    final Locale locale = renderContext.getLocale();
    final String applicationName = BRANDING_SERVICE.getApplicationTitle(locale);
    // The heading text is produced by getHtmlString, while welcomeHTML is read with getString and
    // appended after it inside the same portalContents div.
    renderContext.getOut()
      .append("<div id=\"portalContents\" class=\"center rootWindow\"><h1>")
      .append(Constants.I18N.getHtmlString(locale, "welcomeTo", new Object[]{applicationName}))
      .append("</h1>")
      .append(Constants.I18N.getString(locale, "welcomeHTML"))
      .append("</div>");
  }

  /*
    * {@inheritDoc}
    */
  @Override
  protected void updateMenu(final RenderContext renderContext, final Map<String, MenuSection> sections)
  {
    // super.updateMenu is not called, so the sections receive only what the container adds.
    container.updateMenu(renderContext, sections);
  }
}
