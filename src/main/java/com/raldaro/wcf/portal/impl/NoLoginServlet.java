/*
 * Answers GET requests under its old URL pattern with a short HTML page naming the replacement
 * URL, built from the context path, the mode and viewId request parameters and a placeholder
 * authtoken query.
 */
package com.raldaro.wcf.portal.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Services the foglight_ext subcontext
 * This URL is no longer in use.
 */
@SuppressWarnings("serial")
@WebServlet(urlPatterns={"/foglight_ext/*"})
public class NoLoginServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String mode = request.getParameter("mode");
        String contextPath = request.getContextPath();
        String viewId = request.getParameter("viewId");
        // Only mode=console selects /noc/; any other value, or no mode at all, selects /remote/.
        String servletPath = "console".equals(mode) ? "/noc/" : "/remote/";
        // A missing viewId becomes the empty string before encoding; for example context /portal,
        // mode=console and viewId "a b" give /portal/noc/a+b?.authtoken=...
        String requestURL = contextPath + servletPath + URLEncoder.encode(viewId == null ? "" : viewId, "UTF-8") + "?.authtoken=...";
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.append("<html><head><title>Foglight</title></head><body>" +
                "The foglight_ext URL is deprecated please use this URL instead: ");
        // The URL is HTML-escaped as it is written, so any markup characters in it appear as
        // entities in the page.
        StringEscapeUtils.escapeHtml(writer, requestURL);
        writer.append("</body></html>");

    }
}
