package com.raldaro.wcf.help;

import com.raldaro.wcf.core.util.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves help resources from the path after the servlet mapping. A path starting with "video|"
 * gets a generated HTML video page instead of a stored resource.
 */
public class HelpServlet extends HttpServlet {
	private static final Log LOG = LogFactory.getLog(HelpServlet.class);
    private static final String HTML4_DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n";

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		// getPathInfo is null when the request names only the servlet path, so there is nothing to
		// look up and the answer is 404.
		if (pathInfo == null) {
			LOG.error("The resource path was not specified");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;

		}

		// Drops one leading slash so the prefix check and the lookup both see a relative name,
		// e.g. "/video|123" becomes "video|123".
		if (pathInfo.startsWith("/")) {
			pathInfo = pathInfo.substring(1);
		}

        // starts with "video|"? render the video page.
        if (pathInfo.startsWith("video|")) {
            response.setContentType("text/html; charset=UTF-8");
            // Any non-blank "noStart" value turns autoplay off. An absent, empty or
            // whitespace-only value leaves autoStart true.
            renderBrightcoveVideoHtmlTemplate(response.getWriter(), pathInfo,
                request.getParameter("width"), request.getParameter("height"),
                StringUtils.trimToNull(request.getParameter("noStart")) == null);
            return;
        }

		Resource res = JavaHelpManager.getResource(pathInfo);
		if (res == null) {
			LOG.error("The resource path can not be found: " + pathInfo);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		long timestamp = res.getModifiedTime();
		long request_stamp = request.getDateHeader("If-Modified-Since");
		// getDateHeader returns -1 when the header is absent. Only a match with the resource
		// time, to the second, gets 304; any other date gets the full content.
		if (request_stamp != -1 && request_stamp / 1000 == timestamp / 1000) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		InputStream is = res.getInputStream();
		// The content type comes from the file extension. When the container knows no type for it,
		// none is set.
		String mimeType = getServletContext().getMimeType(pathInfo);
		if (mimeType != null) {
			response.setContentType(mimeType);
		}
		// Sent so the next request can return this value as If-Modified-Since for the check above.
		response.setDateHeader("Last-Modified", timestamp);

		ServletOutputStream os = response.getOutputStream();
		try {
			IOUtils.copy(is, os);
		} finally {
			is.close();
		}
		os.close();
	}


    /**
     * Generates the new HTML template for rendering the Brightcove video.
     * @param out The output writer
     * @param pathInfo The path info which includes the encoded video id
     * @param width The width of the brightcove video controller
     * @param height The height of the brightcove video controller
     * @param autoStart <code>true</code> to automatically play the brightcove video
     * @throws IOException
     */
    protected void renderBrightcoveVideoHtmlTemplate(@NotNull PrintWriter out, @NotNull String pathInfo,
        @Nullable String width, @Nullable String height, boolean autoStart) throws IOException {
        // Everything after the first "video|" is the video id; 6 is the length of "video|". For
        // example "video|12345" gives "12345".
        String vid = pathInfo.substring(pathInfo.indexOf("video|") + 6);
        out.append(HTML4_DOCTYPE).append("<html>\n<head>\n<title></title>\n")
           .append("<script type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>\n")
           // disable body margins and scrollbars
           .append("</head>\n<body style=\"margin: 0px\">\n")
           // disable table paddings
           .append("<table style=\"width: 100%; height: 100%; border-collapse: collapse; overflow: hidden\"><tr><td style=\"text-align: center; padding: 0px\">\n")
           .append("<object class=\"BrightcoveExperience\">\n")
           .append("<param name=\"bgcolor\" value=\"#FFFFFF\" />\n")
           .append("<param name=\"playerID\" value=\"BRIGHTCOVE_PLAYER_ID\" />\n")
           .append("<param name=\"playerKey\" value=\"BRIGHTCOVE_PLAYER_KEY\" />\n")
           .append("<param name=\"isVid\" value=\"true\" />\n")
           .append("<param name=\"isUI\" value=\"true\" />\n")
           .append("<param name=\"autoStart\" value=\"").append(Boolean.toString(autoStart)).append("\" />\n")
           .append("<param name=\"dynamicStreaming\" value=\"true\" />\n")
           .append("<param name=\"wmode\" value=\"transparent\" />\n")
           .append("<param name=\"width\" value=\"").append(width == null ? "854" : StringEscapeUtils.escapeHtml(width)).append("\" />\n")
           .append("<param name=\"height\" value=\"").append(height == null ? "480" : StringEscapeUtils.escapeHtml(height)).append("\" />\n")
           .append("<param name=\"@videoPlayer\" value=\"").append(StringEscapeUtils.escapeHtml(vid)).append("\" />\n")
           .append("</object>\n")
           .append("</td></tr></table>\n")
           .append("</body>\n</html>");
    }
}
