/*
 * A column of sections, each wrapped in a Collapsible with a generated id and rendered inside a
 * div carrying the container's guid, after a CollapsibleColumn script call. When a config is given
 * and its type declares a property named after the section component's id, the section's collapsed
 * state is read from and saved to that property's config object; otherwise the section starts
 * expanded and its state is not stored.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.SectionContainer;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollapsibleContainer extends SimpleContainer implements SectionContainer
{
	@Nullable
	private final ConfigDataObject config;

	/**
	 * Counter for section ids, so sections get "0", "1", "2" in order and the first Collapsible's
	 * path is this path plus "/0".
	 */
	private int nextId;

	public CollapsibleContainer(String id, String parentPath, @Nullable ConfigDataObject config)
	{
		super(id, parentPath);
		this.config = config;
	}

	@Override
	public void addSection(@Nullable I18n i18n, @NotNull String titleKey, @NotNull Component component)
	{
		addSection(i18n, titleKey, component, null, null);
	}

	@Override
	public void addSection(@Nullable I18n i18n, @NotNull String titleKey, @NotNull Component component, @Nullable Component header)
	{
		addSection(i18n, titleKey, component, header, null);
	}

	@Override
	public void addSection(@Nullable I18n i18n, @NotNull String titleKey, @NotNull Component component, @Nullable Component header, @Nullable String cssClass)
	{
		final String componentId = String.valueOf(nextId++);
		final String propertyName = component.getId();
		Collapsible collapsible;
		if (config != null && propertyName != null && config.getType().findProperty(propertyName) != null)
		{
			collapsible = new Collapsible(path, componentId, i18n, titleKey, component, header, cssClass, config.getOrCreate(propertyName));
		}
		else
		{
			collapsible = new Collapsible(path, componentId, i18n, titleKey, component, header, cssClass, false);
		}
		addComponent(collapsible);
	}

	/**
	 * The component goes in as is under its own id, without a Collapsible wrapper and without
	 * using the counter.
	 */
	@Override
	public void addSection(@NotNull Component component)
	{
		addComponent(component);
	}

	@Override
	public void render(@NotNull RenderContext renderContext) throws IOException
	{
		renderContext.getScriptOut().append("new CollapsibleColumn('").append(guid).append("')\n");
		final Writer out = renderContext.getOut();
		out.append("<div id=\"").append(guid).append("\">");
		super.render(renderContext);
		out.append("</div>");
	}
}
