/*
 * Renders the current child delegate of a switchable container, or an escaped error message when
 * no input object is set or no view matches it. The delegate and error message last shown are
 * remembered. renderChildrenIfChanged uses them to re-render the whole fragment after a switch,
 * update only the current child otherwise, or replace the error text when it has changed.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.AjaxDelegate;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class AjaxSwitch extends BaseAjaxSwitchable<BaseSwitchableContainer<?>> {

	/**
	 * Message most recently written; null while a child is shown.
	 */
	private String lastErrorMessage;
	private AjaxDelegate lastDelagate;

	public AjaxSwitch(BaseSwitchableContainer<?> viewComponent, Container container)
	{
		super(viewComponent, container);
	}

	@Override
	protected void renderComponent(@NotNull RenderContext renderContext) throws IOException
	{
		Writer out = renderContext.getOut();
		Locale locale = renderContext.getLocale();

		// Snapshot that renderChildrenIfChanged compares against to detect a change of current
		// delegate.
		lastDelagate = currentDelegate;

		// A missing input object takes precedence over a missing view.
		if (viewComponent.currentObject == null)
		{
			lastErrorMessage = getI18n().getString(locale, "inputObjectNotSet");
			renderErrorMessage(out);
		}
		else if (lastDelagate == null)
		{
			lastErrorMessage = viewComponent.getViewNotFoundMessage(locale);
			renderErrorMessage(out);
		}
		else
		{
			lastErrorMessage = null;
			renderScript(renderContext);
			renderCurrentComponent(renderContext, lastDelagate, "maximized", null, false);
		}
	}

	protected void renderScript(RenderContext renderContext) throws IOException
	{
		Writer scriptOut = renderContext.getScriptOut();

		scriptOut.append("new SimpleContainerLayout('").append(getGuid())
			.append("_componentBody").append("');\n");
	}

	@Override
	public void renderChildrenIfChanged(@NotNull RenderContext renderContext, boolean maximizeBrowserPerformance)
		throws IOException
	{
		// Any change of current delegate, including to or from null, re-renders the whole
		// fragment.
		if (lastDelagate != currentDelegate)
		{
			renderInFragment(renderContext);
		}
		else
		{
			if (currentDelegate != null)
			{
				renderCurrentComponentIfChanged(renderContext, maximizeBrowserPerformance, currentDelegate);
			}
			else
			{
				String message;
				if (viewComponent.currentObject == null)
				{
					message = getI18n().getString(renderContext.getLocale(), "inputObjectNotSet");
				}
				else
				{
					message = viewComponent.getViewNotFoundMessage(renderContext.getLocale());
				}

				// The error body is replaced only when the text differs from the message last
				// written, so an unchanged error sends nothing.
				if (!message.equals(lastErrorMessage))
				{
					lastErrorMessage = message;

					Writer out = renderContext.getOut();

					// Wraps the message in an html element that targets the component body with
					// release set, with the markup inside CDATA.
					out.append("<html target=\"").append(getGuid()).append("_componentBody")
						.append("\" release=\"true\"><![CDATA[");
					renderErrorMessage(out);
					out.append("]]></html>");
				}
			}
			registerMonitor(renderContext);
		}
	}

	private void renderErrorMessage(Writer out) throws IOException
	{
		// The message is HTML-escaped before it is written.
		out.append("<div class=\"errorMessage\">").append(StringEscapeUtils.escapeHtml(lastErrorMessage)).append("</div>");
	}
}
