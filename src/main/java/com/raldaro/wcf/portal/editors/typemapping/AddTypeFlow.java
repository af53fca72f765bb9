/*
 * Renders the body of a dialog that submits its own ID as the "_action" value, offers a tag combo
 * box filled from the predefined tags, and embeds a reaction editor passed in by the caller. The
 * reaction editor is cleared and made to require a value on every render. The submit button is a
 * single localized "save" input.
 */
package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.PredefinedTag;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.editors.flow.ReactionEditor;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class AddTypeFlow extends Dialog
{
	/**
	 * Attribute table handed to the Dialog constructor; it holds no entries.
	 */
	private static final String[][] ATTRS = new String[][] {
	};

	/**
	 * The ID of this dialog.
	 */
	public static final String ID = "addTypeFlow";

	private final ReactionEditor reactionEditor;

	public AddTypeFlow(String parentPath, ReactionEditor reactionEditor)
	{
		super(parentPath, ID, Constants.I18N, ID, null, ATTRS);
		// Held rather than created here, so the caller owns the reaction editor and can read what
		// the user entered after submit.
		this.reactionEditor = reactionEditor;
	}

	@Override
	protected void renderBody(@NotNull RenderContext renderContext) throws IOException
	{
		Locale locale = renderContext.getLocale();
		Writer scriptOut = renderContext.getScriptOut();
		Writer out = renderContext.getOut();

		RenderUtils.renderHidden(out, "_action", ID);
		RenderUtils.renderLabel(out, Constants.I18N, locale, "tag",
				"tag", new Object[0]);
		RenderUtils.renderStaticComboBox(out, scriptOut, "tag", "15",
				null, PredefinedTag.asList());

		// Resetting the node on each render means the editor always opens empty, and
		// setAllowNull(false) makes a value required.
		reactionEditor.setNode(null);
		reactionEditor.setAllowNull(false);
		reactionEditor.render(renderContext);
	}

	@Override
	protected void renderSubmitButton(@NotNull RenderContext renderContext) throws IOException
	{
		Writer out = renderContext.getOut();
		// The label goes through getHtmlString, so the localized text is written into the
		// attribute already HTML-escaped.
		out.append("<input type=\"submit\" name=\"save\" value=\"")
				.append(Constants.I18N.getHtmlString(renderContext.getLocale(), "save"))
				.append("\"/>");
	}
}
