package com.raldaro.wcf.core.component;

import java.util.Date;

/**
 * Output context for an XML feed. The feed's title, description and link are set once, then
 * addEntry is called per item; errors go into the feed through renderError.
 */
public interface FeedContext extends ComponentContext
{
    /**
     * Renders an error into the XML feed
     * @param error The error to render.
     */
    void renderError(String error);

    /** Sets the title of the XML feed */
    void setTitle(String title);

    /** Sets the description of the XML feed */
    void setDescription(String description);

    /** Sets the link of the XML feed */
    void setLink(String link);

    /**
     * Adds an entry to the XML feed.
     * @param id The id for the new entry.
     * @param title The title of the article.
     * @param link The link for the entry.
     * @param description The description for the entry.
     * @param pubDate The timestamp for the entry.
     */
    void addEntry(String id, String title, String link, String description, Date pubDate);
}
