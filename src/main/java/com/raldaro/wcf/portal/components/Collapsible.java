/*
 * A concrete collapsible panel whose title is a localized label from an I18n key, optionally
 * followed by a header component, and whose body is one nested component. The public constructors
 * differ only in where the starting collapsed state comes from: one reads the "collapsed" flag
 * from a config object and keeps that object so later changes are saved to it, the other takes the
 * flag directly and keeps no config.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Collapsible extends BaseCollapsible
{
	@NotNull
	private final Component nested;

	@Nullable
	protected final I18n i18n;
	@NotNull
	protected final String titleKey;
	@Nullable
	protected final Component header;

	public Collapsible(@NotNull String parentPath, @NotNull String id, @Nullable I18n i18n, @NotNull String titleKey, @NotNull Component nested, @Nullable Component header, @Nullable String cssClass, @NotNull ConfigDataObject config)
	{
		this(parentPath, id, i18n, titleKey, nested, header, cssClass, config, config.getBoolean("collapsed"));
	}

	public Collapsible(@NotNull String parentPath, @NotNull String id, @Nullable I18n i18n, @NotNull String titleKey, @NotNull Component nested, @Nullable Component header, @Nullable String cssClass, boolean collapsed)
	{
		this(parentPath, id, i18n, titleKey, nested, header, cssClass, null, collapsed);
	}
	/**
	 * Both public constructors end here so the config and collapsed flag reach BaseCollapsible
	 * together.
	 */
	private Collapsible(@NotNull String parentPath, @NotNull String id, @Nullable I18n i18n, @NotNull String titleKey, @NotNull Component nested, @Nullable Component header, @Nullable String cssClass, @Nullable ConfigDataObject config, boolean collapsed)
	{
		super(parentPath, id, cssClass, config, collapsed);
		this.i18n = i18n;
		this.titleKey = titleKey;
		this.nested = nested;
		this.header = header;
	}

	@Override
	protected void renderTitle(@NotNull RenderContext renderContext) throws IOException
	{
		final Locale locale = renderContext.getLocale();
		final Writer out = renderContext.getOut();

		RenderUtils.renderLabel(out, i18n, locale, titleKey);
		if (header != null)
		{
			// Absolute positioning places the header component at the right edge of the title bar,
			// beside the label.
			out.append("<div style=\"position: absolute; right: 2px; top: 0px;\">");
			header.render(renderContext);
			out.append("</div>");
		}
	}

	@Override
	protected void renderBody(@NotNull RenderContext renderContext) throws IOException
	{
		nested.render(renderContext);
	}
}
