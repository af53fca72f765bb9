/*
 * Serves a view as an RSS 2.0 feed over HTTP. renderDocument builds the view component, then
 * creates a feed and a feed context and registers the context with ContextManager. It evaluates
 * runtime values and the view's context, lets a delegate chosen for the component render into the
 * context, moves the collected entries into the feed and writes the feed to the response writer.
 * The context is cleared in a finally. Errors from the builder or passed to the renderError
 * overrides are logged and answered with an entry-less feed that carries the message as its
 * description.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.util.ServletUtils;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.feed.FeedDelegateFactory;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HTTP servlet generating rss feeds.
 */
public class FeedServlet extends BaseServlet {

    private static final Log LOG = LogFactory.getLog(FeedServlet.class);

    @Override
    protected void renderDocument(@NotNull HttpServletRequest request,
                                  @NotNull HttpServletResponse response,
                                  @NotNull View view,
                                  @NotNull PortalSession portalSession,
                                  @NotNull Context context,
                                  @NotNull String user,
                                  long cancelTime) throws IOException {

        // A builder failure is reported as an error feed instead of propagating.
        final ViewComponent viewComponent;
        try {
            // The builder gets the portal session's context; the request's context parameter is
            // only read later, as the source for runtime values.
            viewComponent = new BaseViewComponent.SimpleBuilder(view, portalSession.getContext()).build();
        } catch (Exception e) {
            // The message ends in ": " because this overload appends the exception message
            // directly. The error document sets its own content type, since this return skips the
            // one below.
            renderError(request, response, user, "Error building view component: ", e);
            return;
        }

        // Must be set before renderFeed calls getWriter, or the writer would not use UTF-8.
        response.setContentType("text/xml; charset=UTF-8");

        final SyndFeed feed = createFeed();
        // The same feed object is written by renderFeed later, so updateFeed fills the instance
        // that is actually output.
        final FeedContextImpl feedContext =
                new FeedContextImpl(request, response, portalSession, feed, viewComponent, cancelTime, ServletUtils.parseMultiPartRequest(request));
        // Registered only after construction succeeds, so if parsing the multipart request throws,
        // there is nothing to clear.
        ContextManager.setContext(feedContext);

        try {
            // Evaluates runtime values from the request context into the feed context's own context
            // before rendering.
            ContextUtils.evaluateRuntimeValues(feedContext, context, feedContext.getContext());
            // As for the other documents (setupViewComponent): the view's own context entries are evaluated, and taken into
            // the feed's context.
            viewComponent.initContext(feedContext);
            // Order matters: runtime values are evaluated first, and the view's entries are added
            // on top of them afterwards.
            feedContext.getContext().putAll(viewComponent.getContext());

            FeedDelegateFactory.create(viewComponent).render(feedContext);
            // Entries collected during render are moved into the feed before it is written.
            feedContext.updateFeed();
            // Exceptions from evaluation or rendering are not caught here; they propagate after
            // the finally runs, with no error feed.
            renderFeed(response, feed, user);
        } finally {
            ContextManager.clearContext();
        }
    }

    @Override
    protected void renderError(@NotNull HttpServletRequest request,
                               @NotNull HttpServletResponse response,
                               @Nullable String user,
                               @NotNull String message) throws IOException {
        // Logged without a stack trace, since this overload has no exception.
        LOG.error(message + ", user=" + user);
        renderFeedErrorDocument(request, response, user, message);
    }

    @Override
    protected void renderError(@NotNull HttpServletRequest request,
                               @NotNull HttpServletResponse response,
                               @Nullable String user,
                               @NotNull String message,
                               @NotNull Throwable e) throws IOException {
        LOG.error(message + ", user=" + user, e);
        // The exception message is appended directly, with no separator.
        renderFeedErrorDocument(request, response, user, message + e.getMessage());
    }

    private static void renderFeedErrorDocument(HttpServletRequest request,
                          HttpServletResponse response,
                          String user,
                          String errorMessage) throws IOException {
        final SyndFeed feed = createFeed();
        final Locale locale = request.getLocale();
        final String url = "http://" +
                request.getServerName() + ":" +
                request.getServerPort() + request.getContextPath();

        // The title comes from the I18N bundle under the key feedNotAvailable, in the request's
        // locale.
        feed.setTitle(Constants.I18N.getString(locale, "feedNotAvailable"));
        feed.setDescription(errorMessage);
        feed.setLink(url);
        // Set here as well because the error path can be reached before renderDocument sets the
        // content type.
        response.setContentType("text/xml; charset=UTF-8");
        renderFeed(response, feed, user);
    }

    private static SyndFeed createFeed() {
        final SyndFeed feed = new SyndFeedImpl();
        // Both normal and error feeds are written as RSS 2.0.
        feed.setFeedType("rss_2.0");
        return feed;
    }

    /**
     * A FeedException is only logged, so the response may be left partly written. An IOException
     * from getWriter propagates.
     */
    private static void renderFeed(HttpServletResponse response, SyndFeed feed, String user) throws IOException {
        final SyndFeedOutput output = new SyndFeedOutput();
        try {
            // getWriter is called only after the content type is set, so the writer encodes as
            // UTF-8.
            output.output(feed, response.getWriter());
        } catch (FeedException e) {
            LOG.error("Error rendering feed for user: " + user, e);
        }
    }


    /*
     * Static test method
     */
    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    public static void main(String[] args) {
        // First a GET with an empty body against one example view, then a POST that sends an XML
        // report context to another.
        String url = "http://localhost:8080/portal/feed/system:componentexamples_servlettests.1";
        issueServletRequest("GET", url, "", "feed_test_get.xml");

        // The report defines two context entries: a host data object from the sample data source,
        // and a last-72-hours time range.
        String context =
              "<report user=\"test\">\n"
            +  "<context>\n"
            +  "\t<entry key=\"host\">\n"
            +  "\t\t<data-object-rv datasource-type=\"sample\" datasource-id=\"default\" unique-id=\"/hosts[name='system10']\"/>\n"
            +  "\t</entry>\n"
            +  "\t<entry key=\"timeRange\">\n"
            +  "\t\t<lastn-time-range unit=\"hour\" num-units=\"72\" granularity=\"-1\" i18n-key=\"global.Last72Hours\"/>\n"
            +  "\t</entry>\n"
            +  "</context>\n"
            +  "</report>\n";

        url = "http://localhost:8080/portal/feed/system:componentexamples_servlettests.9";
        issueServletRequest("POST", url, context, "feed_test_post.xml");
    }
}
