/*
 * Renders a collapsible panel: a header with an expand or collapse image and a title, and a body
 * rendered only when expanded. render first writes a Collapsible script call with guid, path and
 * options, then the markup. The collapse action stores the new state, also in config when one is
 * given. The empty flag tracks whether the body is missing from the page: render sets it when
 * collapsed, and the default fragment part clears it once it writes the body.
 */
package com.raldaro.wcf.portal.components;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.FragmentContext;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCollapsible extends AbstractComponent
{
	@NotNull
	protected final String path;
	private final String cssClass;
	@Nullable
	private final ConfigDataObject config;
	private boolean collapsed;
	/**
	 * True while the last full render skipped the body because the panel was collapsed.
	 */
	private boolean empty;
	private final Map<String, String> options = new HashMap<String, String>();

	protected BaseCollapsible(@NotNull String parentPath, @NotNull String id, @Nullable String cssClass, @Nullable ConfigDataObject config, boolean collapsed)
	{
		super(id);
		this.cssClass = cssClass;
		this.config = config;
		this.collapsed = collapsed;
		path = parentPath + '/' + id;
	}

	public void setOption(@NotNull String name, @NotNull String value)
	{
		options.put(name, value);
	}

	@ProcessAction("collapse")
	public String processCollapse(ActionContext actionContext) throws IOException
	{
		// Any value of the parameter, even empty, means collapsed; only its absence means
		// expanded.
		collapsed = actionContext.getParameter("collapsed") != null;
		if (config != null)
			config.set("collapsed", collapsed);
		// Returns the path only while the body has not been written yet, otherwise null.
		return empty ? path : null;
	}

	@RenderPart("default")
	public void renderWhole(FragmentContext fragmentContext) throws IOException
	{
		// Cleared first, so a later collapse action returns null since the body is now present.
		empty = false;
		renderBody(fragmentContext);
		final Writer out = fragmentContext.getOut();
		RenderUtils.renderStyle(out, fragmentContext.getStylesOut());
		RenderUtils.renderScript(out, fragmentContext.getScriptOut(), false);
	}

	@Override
	public void render(@NotNull RenderContext renderContext) throws IOException
	{
		empty = collapsed;

		final Writer scriptOut = renderContext.getScriptOut();
		scriptOut.append("new Collapsible('").append(guid).append("', '").append(path).append("'");
		if (!options.isEmpty())
		{
			scriptOut.append(", {");
			Iterator<Map.Entry<String, String>> it = options.entrySet().iterator();
			while (it.hasNext())
			{
				final Map.Entry<String, String> entry = it.next();
				// Values go out unquoted, so each must already be a script literal, e.g.
				// setOption("speed", "'fast'") yields speed: 'fast'.
				scriptOut.append(entry.getKey()).append(": ").append(entry.getValue());
				if (it.hasNext())
					scriptOut.append(", ");
			}
			scriptOut.append('}');
		}
		scriptOut.append(")\n");

		final String themePath = renderContext.getTheme().getRequestUrl();
		final String imageExt = renderContext.getUserAgent().getImageExt();
		final String contextPath = renderContext.getContextPath();

		final Writer out = renderContext.getOut();
		out.append("<div id=\"").append(guid).append("\" class=\"collapsible\">");
		out.append("<div class=\"collapsibleHeader\"><img src=\"").append(contextPath).append(themePath).append("/images/common/").append(collapsed ? "expand" : "collapse").append(imageExt).append("\" alt=\"\" width=\"9\" height=\"9\" style=\"cursor: pointer\"/>");
		renderTitle(renderContext);
		out.append("</div>");

		out.append("<div class=\"collapsibleBody");
		if (this.cssClass != null)
			out.append(' ').append(this.cssClass);
		if (collapsed)
			out.append("\" style=\"display: none");
		out.append("\">");
		// A collapsed panel gets an empty hidden body div, and renderBody is not called at all.
		if (!collapsed)
			renderBody(renderContext);
		out.append("</div></div>");
	}

	protected abstract void renderTitle(@NotNull RenderContext renderContext) throws IOException;

	protected abstract void renderBody(@NotNull RenderContext renderContext) throws IOException;
}
