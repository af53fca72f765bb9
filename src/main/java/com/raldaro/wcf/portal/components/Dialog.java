/*
 * Base for dialogs drawn as a header with title and close image, a form holding the contents and a
 * row of buttons, plus corner and footer elements for browsers below the CSS3 level. A dialog is
 * written either through its default fragment render part or by the static helpers, which build
 * private message or confirmation subclasses with no id or path and render them into the current
 * output; calling render directly throws. Unless a subclass passes its own, the form's onsubmit
 * depends on the action: a "/fragment" action posts through Dialog.post, and any other closes the
 * dialog.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Dialog extends AbstractComponent
{
	/**
	 * Each entry is an attribute name and value pair for RenderUtils.renderAttributes;
	 * NO_SUBMIT_ATTRS stops the browser from submitting the form.
	 */
	protected static final String[][] NO_SUBMIT_ATTRS = new String[][] {
			new String[] {"onsubmit", "return false"}
	};
	private static final String[][] DFT_DIALOG_ATTRS = new String[][] {
			new String[] {"onsubmit", "Dialog.close()"}
	};
	private static final String[][] FRAGMENT_ATTRS = new String[][] {
			new String[] {"onsubmit", "return Dialog.post(this)"}
	};

	/**
	 * Null when the dialog has no id, as for every dialog built by the static helpers.
	 */
	protected final String path;

	protected final I18n i18n;
	protected final String titleKey;
	protected String helpKey;
	protected String elementId;
	protected boolean multipart;
	private final String action;
	private final String[][] otherAttrs;

	protected Dialog(@Nullable String parentPath, @Nullable String id, @Nullable I18n i18n, @Nullable String titleKey,
	                 @Nullable String action, @Nullable String[][] otherAttrs)
	{
		// The help key defaults to "dialog|" + id and the form id to the path, e.g. id "rename"
		// under parent "/p" gives help key "dialog|rename" and form id "/p/rename"; elementId is
		// set after this call because path exists only once it returns.
		this(parentPath, id, i18n, titleKey, id != null ? "dialog|" + id : null, null, action, otherAttrs);
		elementId = path;
	}

	protected Dialog(@Nullable String parentPath, @Nullable String id, @Nullable I18n i18n, @Nullable String titleKey,
	                 @Nullable String helpKey, @Nullable String elementId, @Nullable String action, @Nullable String[][] otherAttrs)
	{
		super(id);
		this.i18n = i18n;
		this.titleKey = titleKey;
		this.helpKey = helpKey;
		this.elementId = elementId;
		this.action = action;
		// Caller attributes win; otherwise an action starting with "/fragment" picks
		// FRAGMENT_ATTRS, and any other or null action picks DFT_DIALOG_ATTRS.
		this.otherAttrs = otherAttrs != null ? otherAttrs
			: action != null && action.startsWith("/fragment") ? FRAGMENT_ATTRS
			: DFT_DIALOG_ATTRS;
		if (id != null)
			path = parentPath + '/' + id;
		else
			path = null;
	}

	@NotNull
	public String getPath()
	{
		return path;
	}

	@Override
	public void render(@NotNull RenderContext renderContext) throws IOException
	{
		// intercept the render method so it's not called by mistake
		throw new IllegalStateException("This component is not meant for rendering directly");
	}

	protected void renderDialog(@NotNull RenderContext renderContext) throws IOException
	{
		// Only the css3_wd level gets the lean markup; every other level gets the corner divs here
		// and the footer div at the end.
		final boolean css3 = renderContext.getUserAgent().getCssLevel() == UserAgent.CssLevel.css3_wd;
		final Locale locale = renderContext.getLocale();
		final String contextPath = renderContext.getContextPath();
		final Writer out = renderContext.getOut();

		// render header
		out.append("<div class=\"header\">");
		if (!css3)
			out.append("<div class=\"tlcorner\"></div><div class=\"trcorner\"></div>");
		out.append("<div class=\"controls\">");
		if (renderClose())
		{
			final String themeUrl = renderContext.getTheme().getRequestUrl();
			RenderUtils.renderImage(out, contextPath, Constants.I18N, locale,
				themeUrl + "/images/window-decorations/close" + renderContext.getUserAgent().getImageExt(),
				"close", null, "10", "10", (String[][]) null);
		}
		out.append("</div><div class=\"title\">");
		renderTitle(renderContext);
		out.append("</div></div>");

		// render body
		out.append("<form class=\"body\" action=\"");
		// Without an action the action attribute stays empty and no method attribute is written.
		if (action != null)
			out.append(contextPath).append(action).append("\" method=\"post");
		// Each optional attribute begins by closing the previous value's quote, so the last value
		// stays open until the final quote.
		if (elementId != null)
			out.append("\" id=\"").append(elementId);
		out.append("\" accept-charset=\"UTF-8");
		if (multipart)
			out.append("\" enctype=\"multipart/form-data");
		RenderUtils.renderAttributes(out, otherAttrs);
		out.append("\">");

		out.append("<div class=\"contents\">");
		renderBody(renderContext);
		out.append("</div>");
		out.append("<div class=\"buttons\">");
		renderButtons(renderContext);
		out.append("</div></form>");

		// render the footer
		if (!css3)
			out.append("<div class=\"footer\"><div class=\"blcorner\"></div><div class=\"brcorner\"></div><div class=\"bmiddle\">&nbsp;</div></div>");
	}

	/**
	 * Subclasses return false to leave out the close image.
	 */
	protected boolean renderClose()
	{
		return true;
	}

	protected void renderTitle(@NotNull RenderContext renderContext) throws IOException
	{
		// Writes nothing when either the bundle or the key is missing, leaving the title div
		// empty.
		if (i18n != null && titleKey != null)
			renderContext.getOut().write(i18n.getHtmlString(renderContext.getLocale(), titleKey));
	}

	/**
	 * Writes the dialog, then the styles and script collected in the fragment context after it.
	 */
	@RenderPart("default")
	public void renderAsFragment(@NotNull FragmentContext fragmentContext) throws IOException
	{
		renderDialog(fragmentContext);
		final Writer out = fragmentContext.getOut();
		RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
		RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
	}

	protected abstract void renderBody(@NotNull RenderContext renderContext) throws IOException;

	/**
	 * Buttons appear in the order submit, cancel, help.
	 */
	protected void renderButtons(@NotNull RenderContext renderContext) throws IOException
	{
		renderSubmitButton(renderContext);
		renderCancelButton(renderContext);
		renderHelpButton(renderContext);
	}

	protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException
	{
		final Writer out = renderContext.getOut();
		out.write("<input type=\"submit\" name=\"submitBtn\" value=\"");
		out.write(Constants.I18N.getHtmlString(renderContext.getLocale(), "ok"));
		out.write("\"/>");
	}

	protected void renderCancelButton(@NotNull RenderContext renderContext) throws IOException
	{
		final Writer out = renderContext.getOut();
		out.write("<input type=\"button\" value=\"");
		out.write(Constants.I18N.getHtmlString(renderContext.getLocale(), "cancel"));
		out.write("\" onclick=\"Dialog.close()\"/>");
	}

	protected void renderHelpButton(@NotNull RenderContext renderContext) throws IOException
	{
		// The help button appears only when a help key is set and ComponentUtils gives a script
		// for it; the script is HTML-escaped because it sits inside an onclick attribute.
		if (helpKey != null)
		{
			final String script = ComponentUtils.getHelpScript(renderContext.getContextPath(), helpKey);
			if (script != null)
			{
				final Locale locale = renderContext.getLocale();
				final Writer out = renderContext.getOut();
				out.write("<input type=\"button\" value=\"");
				out.write(Constants.I18N.getHtmlString(locale, "help"));
				out.write("\" onclick=\"");
				out.write(StringEscapeUtils.escapeHtml(script));
				out.write("\"/>");
			}
		}
	}

	@NotNull
	public static Dialog createMessage(@NotNull String parentPath, @NotNull String id, @NotNull I18n i18n, @NotNull String titleKey, @NotNull String messageKey, Object... args)
	{
		return new KeyedMessageDialog(parentPath, id, i18n, titleKey, messageKey, args);
	}

	public static void renderKeyedMessage(@NotNull RenderContext renderContext, @NotNull I18n i18n, @NotNull String titleKey, @NotNull String messageKey, Object... args) throws IOException
	{
		// Built without parent or id, so path, form id and help key are all null and no help
		// button is drawn.
		new KeyedMessageDialog(null, null, i18n, titleKey, messageKey, args).renderDialog(renderContext);
	}

	public static void renderMessage(@NotNull RenderContext renderContext, @NotNull I18n i18n, @NotNull String titleKey, @NotNull String message) throws IOException
	{
		new MessageDialog(null, null, i18n, titleKey, message).renderDialog(renderContext);
	}

	public static void renderConfirmDialog(@NotNull RenderContext renderContext, @NotNull I18n i18n, @NotNull String titleKey, @NotNull String action, @NotNull String messageKey, Object... args) throws IOException
	{
		new ConfirmDialog(null, i18n, titleKey, action, messageKey, args).renderDialog(renderContext);
	}

	/**
	 * Shows a ready-made message with a single OK button that closes the dialog.
	 */
	private static class MessageDialog extends Dialog
	{
		private final String message;

		protected MessageDialog(@Nullable String parentPath, @Nullable String id, @Nullable I18n i18n, @Nullable String titleKey, @NotNull String message)
		{
			super(parentPath, id, i18n, titleKey, null, null);
			this.message = message;
		}

		@Override
		protected void renderBody(@NotNull RenderContext renderContext) throws IOException
		{
			final Writer out = renderContext.getOut();
			// Written without escaping, so the message must already be HTML.
			out.append(message);
		}

		@Override
		protected void renderButtons(@NotNull RenderContext renderContext) throws IOException
		{
			final Writer out = renderContext.getOut();
			final Locale locale = renderContext.getLocale();
			RenderUtils.renderButton(out, Constants.I18N, locale, "ok", "ok", "Dialog.close()", false, (String[][]) null);
		}
	}

	/**
	 * Looks the message up by key with format arguments; i18n is used without a null check, so a
	 * bundle is required.
	 */
	private static class KeyedMessageDialog extends Dialog
	{
		private final String messageKey;
		private final Object[] args;

		protected KeyedMessageDialog(@Nullable String parentPath, @Nullable String id, @Nullable I18n i18n, @Nullable String titleKey, @NotNull String messageKey, Object... args)
		{
			super(parentPath, id, i18n, titleKey, null, null);
			this.messageKey = messageKey;
			this.args = args;
		}

		@Override
		protected void renderBody(@NotNull RenderContext renderContext) throws IOException
		{
			final Writer out = renderContext.getOut();
			final Locale locale = renderContext.getLocale();
			out.append(i18n.getString(locale, messageKey, args));
		}

		@Override
		protected void renderButtons(@NotNull RenderContext renderContext) throws IOException
		{
			final Writer out = renderContext.getOut();
			final Locale locale = renderContext.getLocale();
			RenderUtils.renderButton(out, Constants.I18N, locale, "ok", "ok", "Dialog.close()", false, (String[][]) null);
		}
	}

	/**
	 * Shows an OK button that runs the given action script next to a cancel button that closes the
	 * dialog; its id is always null, so there is no path, form id or help button.
	 */
	private static class ConfirmDialog extends KeyedMessageDialog
	{
		private final String action;

		protected ConfirmDialog(@Nullable String parentPath, @Nullable I18n i18n, @Nullable String titleKey, @NotNull String action, @NotNull String messageKey, Object... args)
		{
			super(parentPath, null, i18n, titleKey, messageKey, args);
			this.action = action;
		}

		@Override
		protected void renderButtons(@NotNull RenderContext renderContext) throws IOException
		{
			final Writer out = renderContext.getOut();
			final Locale locale = renderContext.getLocale();
			RenderUtils.renderButton(out, Constants.I18N, locale, "ok", "ok", action, false, (String[][]) null);
			RenderUtils.renderButton(out, Constants.I18N, locale, "cancel", "cancel", "Dialog.close()", false, (String[][]) null);
		}
	}
}
