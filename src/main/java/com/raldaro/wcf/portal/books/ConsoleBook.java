/*
 * Renders a full-size console book: the current component first, then an empty header, two
 * floating side panels whose expand bars show no background image and a default cursor, and
 * finally a standard footer built once per book.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;
import com.raldaro.wcf.portal.config.StdFooter;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleBook extends BaseFullSizeBook
{
  private final Component footer = new StdFooter(this, true);

  public ConsoleBook(@NotNull String id, @NotNull PortalSession portalSession)
  {
    super(id, portalSession);
  }

  public BookType getType()
  {
    return BookType.console;
  }

  protected void renderBody(@NotNull RenderContext renderContext, @Nullable RootComponent rootComponent) throws IOException
  {
    // The current component is rendered before the fixed page chrome and the footer.
    current.render(renderContext);
    Writer out = renderContext.getOut();
    out.append("<div id=\"header\" class=\"north thin\"></div>").
      append("<div class=\"floatingPanel east\">").
      append("<div class=\"expandBar\" ").
      append("style=\"background-image: none; cursor: default;\">").
      append("</div></div>").
      append("<div class=\"floatingPanel west\">").
      append("<div class=\"expandBar\" ").
      append("style=\"background-image: none; cursor: default;\">").
      append("</div></div>");
    footer.render(renderContext);
  }
}
