/*
 * Renders a book of the remote type whose body is only the current frame. renderContents writes a
 * BorderLayout script for the body element and calls prepareCurrentFrame. It then wraps renderBody
 * in a maximized div and appends a heartbeat script. renderBody ignores its root component
 * argument and renders the inherited current field, so it relies on the frame preparation done
 * just before it.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteBook extends BaseViewBook {

  /**
   * Creates a book.
   *
   * @param id the identifier of the remote book.
   * @param portalSession the user session.
   */
  public RemoteBook(@NotNull final String id, @NotNull final PortalSession portalSession) {
    super(id, portalSession);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BookType getType() {
    return BookType.remote;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderContents(@NotNull final RenderContext renderContext) throws IOException {
    final Writer scriptOut = renderContext.getScriptOut();
    // The script refers to the element id remoteBookBody, which must stay equal to the id of the
    // div written below.
    scriptOut.append("new BorderLayout('remoteBookBody');\n");

    prepareCurrentFrame(renderContext);

    final Writer out = renderContext.getOut();
    out.append("<div id=\"remoteBookBody\" class=\"maximized\">");
    // null is passed for the root component because this renderBody never reads it.
    renderBody(renderContext, null);
    out.append("</div>");
    renderHeartbeatScript(scriptOut);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void renderBody(@NotNull final RenderContext renderContext, @Nullable final RootComponent rootComponent) throws IOException {
    current.render(renderContext);
  }
}
