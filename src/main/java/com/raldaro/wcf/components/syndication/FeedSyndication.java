/*
 * Fills a FeedContext for the syndication view: a title and description from the view's
 * configuration, a link to the view's page, and one entry for each item the view lists. Each entry
 * takes the item's title and description as rendered text. It also takes the published date when
 * that property holds a Date.
 */
package com.raldaro.wcf.components.syndication;

import com.raldaro.wcf.core.component.FeedContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.DataPoint;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.portal.feed.BaseFeedDelegate;

import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Feed renderer for the syndication view: the feed's title and description, linked to the view's
 * page, and an entry an item, with the item's title, description and published date.
 */
public class FeedSyndication extends BaseFeedDelegate<SyndicationComponent> {
	public FeedSyndication(SyndicationComponent viewComponent) {
		super(viewComponent);
	}

	@Override
	protected void renderComponent(@NotNull FeedContext feedContext) throws IOException {
		ConfigDataObject config = viewComponent.getConfiguration();
		// Every entry gets this same page link.
		String link = feedContext.getContextPath() + "/page/" + viewComponent.getViewId();
		feedContext.setTitle(viewComponent.getFeedTitle(config, feedContext));
		feedContext.setDescription(viewComponent.getFeedDescription(config, feedContext));
		feedContext.setLink(link);
		for (DataObject item : SyndicationComponent.getItems(config, feedContext)) {
			// The item is put in the context before its properties are read, replacing the
			// previous item, so each lookup runs against this one.
			feedContext.getContext().put(SyndicationComponent.CURRENT_ITEM, item);
			DataPoint date = SyndicationComponent.getItemProperty(feedContext, item, SyndicationComponent.FEED_ITEM_PUBLISHED_DATE_PROPERTY);
			Object published = date == null ? null : date.getValue(feedContext);
			// A published value that is not a Date gives the entry no date.
			feedContext.addEntry(getText(feedContext, item, SyndicationComponent.FEED_ITEM_TITLE_PROPERTY), "text/plain",
					getText(feedContext, item, SyndicationComponent.FEED_ITEM_DESCRIPTION_PROPERTY), link,
					published instanceof Date ? (Date) published : null);
		}
	}

	@Nullable
	private static String getText(@NotNull FeedContext feedContext, @NotNull DataObject item, @NotNull String name) {
		DataPoint dataPoint = SyndicationComponent.getItemProperty(feedContext, item, name);
		// Null when the item has no such property or its value is null; otherwise the rendered
		// text.
		return dataPoint == null || dataPoint.isNull() ? null : dataPoint.getRenderedText(feedContext);
	}
}
