package com.raldaro.wcf.components.syndication;

import com.raldaro.wcf.core.component.ActionScriptHandler;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Ajax renderer for the syndication view: the feed's title and description, then its items. An
 * item shows its image, title, published date and description, or, for a flat feed, a table row
 * with one cell a field; each is the item's property of that name, read with the item in the
 * context as "currentItem". A click on the title selects the feed; a click on an item of a data
 * source selects the item by its data source and unique id.
 */
public class AjaxSyndication extends SmartUpdateAjaxDelegate<SyndicationComponent> {
	public AjaxSyndication(@NotNull SyndicationComponent viewComponent, @NotNull Container container) {
		super(viewComponent, container);
	}

	@Override
	protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
		ConfigDataObject config = getConfiguration();
		Writer out = renderContext.getOut();

		out.append("<div class=\"syndication\"><div class=\"heading2 feedTitle\"><a href=\"#\" onclick=\"");
		getActionScriptHandler(ActionScriptHandler.Type.normal, SyndicationComponent.FEED_SELECTION_ACTION).render(out);
		out.append("\">");
		StringEscapeUtils.escapeHtml(out, viewComponent.getFeedTitle(config, renderContext));
		out.append("</a></div><div class=\"feedDescription\">");
		StringEscapeUtils.escapeHtml(out, viewComponent.getFeedDescription(config, renderContext));
		out.append("</div>");

		List<String> fields = config.getList(SyndicationComponent.FIELDS_PROPERTY);
		boolean flat = !fields.isEmpty();
		if (flat) {
			out.append("<table class=\"feedItems\">");
		}
		for (DataObject item : SyndicationComponent.getItems(config, renderContext)) {
			renderContext.getContext().put(SyndicationComponent.CURRENT_ITEM, item);
			// Only an item of a data source can be found again by the action; the others select the feed.
			boolean found = item.getDataSourceType() != null && item.getDataSourceId() != null && item.getUniqueId() != null;
			ActionScriptHandler handler = getActionScriptHandler(ActionScriptHandler.Type.normal,
					found ? SyndicationComponent.FEED_ITEM_SELECTION_ACTION : SyndicationComponent.FEED_SELECTION_ACTION);
			if (found) {
				handler.setParameter(SyndicationComponent.DATA_SOURCE_TYPE_PARAM, item.getDataSourceType());
				handler.setParameter(SyndicationComponent.DATA_SOURCE_ID_PARAM, item.getDataSourceId());
				handler.setParameter(SyndicationComponent.UNIQUE_ID_PARAM, item.getUniqueId());
			}
			if (flat) {
				out.append("<tr onclick=\"");
				handler.render(out);
				out.append("\">");
				for (String field : fields) {
					out.append("<td>");
					renderProperty(renderContext, item, field);
					out.append("</td>");
				}
				out.append("</tr>");
				continue;
			}
			out.append("<div class=\"feedItem\">");
			renderProperty(renderContext, item, SyndicationComponent.FEED_ITEM_IMAGE_PROPERTY);
			out.append("<a href=\"#\" onclick=\"");
			handler.render(out);
			out.append("\">");
			renderProperty(renderContext, item, SyndicationComponent.FEED_ITEM_TITLE_PROPERTY);
			out.append("</a> <span class=\"feedItemDate\">");
			renderProperty(renderContext, item, SyndicationComponent.FEED_ITEM_PUBLISHED_DATE_PROPERTY);
			out.append("</span><div class=\"feedItemDescription\">");
			renderProperty(renderContext, item, SyndicationComponent.FEED_ITEM_DESCRIPTION_PROPERTY);
			out.append("</div></div>");
		}
		if (flat) {
			out.append("</table>");
		}
		out.append("</div>");
	}

	/** The item's property of the name, through its renderer; nothing when the item's type has no such property. */
	private static void renderProperty(@NotNull RenderContext renderContext, @NotNull DataObject item, @NotNull String name) throws IOException {
		DataPoint property = SyndicationComponent.getItemProperty(renderContext, item, name);
		if (property != null) {
			property.renderHTML(renderContext, renderContext.getOut());
		}
	}
}
