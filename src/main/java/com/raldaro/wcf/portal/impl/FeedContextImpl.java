/*
 * Rendering context for syndication feeds. Components describe the feed through setTitle,
 * setDescription, setLink and addEntry instead of writing markup. Anything written through the
 * writer getters goes into an in-memory buffer, with a logged warning, and include does nothing.
 * Entries are collected in a list and attached to the supplied feed only when updateFeed is
 * called, so the caller must call it after rendering.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.FeedContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.ThemeUtils;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedContextImpl extends ComponentContextImpl implements FeedContext, RenderContext {

    private static final Log LOG = LogFactory.getLog(FeedContextImpl.class);

    private static final int BUF_SIZE = 1024;
    /**
     * One buffer is returned by all three writer getters. It is never read, so text written there
     * is discarded, but it stays in memory for the life of the context.
     */
    private final Writer writerToNowhere;

    private final SyndFeed feed;
    /**
     * Filled by addEntry and handed to the feed by updateFeed.
     */
    private final List<SyndEntry> entries = new ArrayList<SyndEntry>();

    public FeedContextImpl(@NotNull HttpServletRequest request,
                           @NotNull HttpServletResponse response,
                           @NotNull PortalSession portalSession,
                           @NotNull SyndFeed feed,
                           @Nullable ViewComponent viewComponent,
                           long cancelTime,
                           @Nullable Map<String, FileItem> fileItems) {
        super(request, response, portalSession, viewComponent, cancelTime, new ArrayList<>(), fileItems);
        this.feed = feed;
        writerToNowhere = new CharArrayWriter(BUF_SIZE);
    }

    @Override
    public boolean isFragmentRequest() {
        // These are fixed answers: a feed request is never a fragment request, and isPrintFmt
        // always returns true.
        return false;
    }

    @Override
    public boolean isPrintFmt() {
        return true;
    }

    @NotNull
    @Override
    public Writer getOut() throws IOException {
        LOG.warn("getOut() called on FeedContextImpl, content written to the Writer will be ignored");
        return writerToNowhere;
    }

    @NotNull
    @Override
    public Writer getScriptOut() throws IOException {
        LOG.warn("getScriptOut() called on FeedContextImpl, content written to the Writer will be ignored");
        return writerToNowhere;
    }

    @NotNull
    @Override
    public Writer getStylesOut() throws IOException {
        LOG.warn("getStylesOut() called on FeedContextImpl, content written to the Writer will be ignored");
        return writerToNowhere;
    }

    @NotNull
    @Override
    protected String getThemeName() {
        // Always uses the theme for the main book type from the user's settings, whatever the
        // view.
        return ThemeUtils.getTheme(BookType.main.name(), portalSession.getUserSettings());
    }

    @Override
    public void include(String includePath) throws IOException {

    }

    @NotNull
    @Override
    public String getContextPath() {
        // Appends the request's context path to the URL prefix from the base class.
        return getURLPrefix().append(request.getContextPath()).toString();
    }

    @NotNull
    @Override
    public String getSubSessionId() {
        // The HTTP session id serves as the sub-session id.
        return getSession().getId();
    }

    @Override
    public void renderError(String error) {
        // Sets a localized "feedNotAvailable" title and puts the error text in the description, so
        // the failure shows as feed metadata rather than as an entry.
        feed.setTitle(Constants.I18N.getString(getLocale(), "feedNotAvailable"));
        feed.setDescription(error);
        feed.setLink(getContextPath());
    }

    @Override
    public void setTitle(String title) {
        feed.setTitle(title);
    }

    @Override
    public void setDescription(String description) {
        feed.setDescription(description);
    }

    @Override
    public void setLink(String link) {
        feed.setLink(link);
    }

    @Override
    public void addEntry(String title, String contentType, String content, String link, Date date) {
        final SyndEntry entry = new SyndEntryImpl();
        // The title is left unset when null. The content type, content, link and date are set even
        // when they are null.
        if (title != null) {
            entry.setTitle(title);
        }
        final SyndContent sc = new SyndContentImpl();
        sc.setType(contentType);
        sc.setValue(content);
        entry.setDescription(sc);
        entry.setLink(link);
        entry.setPublishedDate(date);
        entries.add(entry);
    }

    public void updateFeed() {
        // With no entries, the feed keeps whatever entries it already had instead of being given
        // an empty list.
        if (!entries.isEmpty())
            feed.setEntries(entries);
    }
}
