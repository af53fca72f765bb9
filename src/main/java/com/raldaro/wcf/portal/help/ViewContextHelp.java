/*
 * Renders a view's context help text, HTML-escaped, followed by a "more..." link that runs the
 * view's help script, or a localized "help not available" message when the view has neither.
 */
package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class ViewContextHelp extends AbstractComponent {
	private final View view;

	public ViewContextHelp(@NotNull View view) {
		super("context");
		this.view = view;
	}

	public void render(@NotNull RenderContext renderContext) throws IOException {
		Locale locale = renderContext.getLocale();
		String contextPath = renderContext.getContextPath();
		Writer out = renderContext.getOut();

		String contextHelp = view.getContextHelp(locale);
		// The script is requested for the key "view|" plus the view's fully qualified id and may
		// be null.
		String helpScript = ComponentUtils.getHelpScript(contextPath, "view|" + view.getFullyQualifiedId());

		if (contextHelp == null && helpScript == null) {
			out.append(Constants.I18N.getHtmlString(locale, "helpNotAvailable"));
		} else {
			if (contextHelp != null) {
				// Help text is escaped so it shows as plain text and cannot inject markup.
				StringEscapeUtils.escapeHtml(out, contextHelp);
			}
			if (helpScript != null) {
				out
						.append(" <a href=\"javascript:void(0)\" onclick=\"");
				// Escaped because the script sits inside the double-quoted onclick attribute.
				StringEscapeUtils.escapeHtml(out, helpScript);
				out.append("\">").append(Constants.I18N.getHtmlString(locale, "more...")).append("</a>");
			}
		}
	}

}
