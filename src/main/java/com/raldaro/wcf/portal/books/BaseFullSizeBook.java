/*
 * Lays out a book across the whole window. It registers a client BorderLayout on a "bookBody" div,
 * prepares the current frame and renders the root component inside that div. It then renders the
 * root component's popups in a sibling container. Finally it adds the history iframe, the messages
 * script and the heartbeat script.
 */
package com.raldaro.wcf.portal.books;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.RootComponent;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * Base implementation of Book which uses the full window space and layouts given RootComponent onto the screen.
 */
public abstract class BaseFullSizeBook extends BaseViewBook {

	protected BaseFullSizeBook(@NotNull final String id, @NotNull final PortalSession portalSession) {
		super(id, portalSession);
	}

	@Override
	protected void renderContents(@NotNull final RenderContext renderContext) throws IOException {
		final Writer scriptOut = renderContext.getScriptOut();
		scriptOut.append("new BorderLayout('bookBody');\n");

		final Writer out = renderContext.getOut();

		out.append("<div id=\"bookBody\" class=\"maximized\">");

		prepareCurrentFrame(renderContext);

		final RootComponent rootComponent = getRootComponent();

		renderBody(renderContext, rootComponent);

		// With a root component, bookBody is closed here and the popup container is opened. The
		// single "</div>" below then closes whichever div is still open.
		if (rootComponent != null) {
			out.append("</div><div id=\"prmPopupContainer\">");
			rootComponent.renderPopups(renderContext);
		}

		out.append("</div>");

		renderHistoryIframe(renderContext);
		renderMessagesScript(renderContext);
		renderHeartbeatScript(scriptOut);
	}
}
