/*
 * Handles POST requests by dispatching on the path info. Three fixed paths send a site-wide
 * message, set the site session timeout, or adjust performance settings from request parameters,
 * and every other path goes to RequestHandler. Parse failures on parameters surface as runtime
 * exceptions from the parse calls.
 */
package com.raldaro.wcf.proto3.servlets;

import com.raldaro.wcf.core.module.references.impl.ViewReferenceImpl;
import com.raldaro.wcf.core.notification.NotificationManager;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.proto3.services.PerformanceServiceImpl;
import com.raldaro.wcf.prototype.RequestHandler;
import com.raldaro.wcf.servicelayer.ExpirationMode;
import com.raldaro.wcf.servicelayer.RecipientType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ServicesServlet extends HttpServlet {
  /**
   * Resolved once when the class loads, and used to turn the level parameter into a typed value.
   */
  private static final Type MESSAGE_LEVEL = TypeRegistry.getType("wcf", "MessageLevel");

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String pathInfo = request.getPathInfo();
    if (pathInfo == null) {
      throw new ServletException("Missing path info");
    }
    if ("/ms-send".equals(pathInfo)) {
      Map<String, Object> context = new HashMap<String, Object>();
      context.put("level", MESSAGE_LEVEL.getInstance(request.getParameter("level")));
      context.put("text", request.getParameter("text"));
      context.put("details", request.getParameter("details"));
      // A blank or whitespace-only view parameter becomes null, so no view reference is attached.
      String view = StringUtils.trimToNull(request.getParameter("view"));
      context.put("view", (view == null)? null : new ViewReferenceImpl(view));
      // Only the parameter's presence matters, so any value, even an empty one, turns the popup
      // on.
      context.put("popup", (request.getParameter("popup") == null)? Boolean.FALSE : Boolean.TRUE);
      
      // Expiration arrives in minutes and must be present and numeric, or parseLong throws
      // NumberFormatException before anything is sent.
      long expiration = Long.parseLong(request.getParameter("expiration"));
      ExpirationMode expirationMode;
      // Zero means the message never expires. Any other value becomes an absolute time in
      // milliseconds, so 5 minutes gives now + 300000.
      if (expiration == 0) {
        expirationMode = ExpirationMode.never;
      }
      else{
        expirationMode = ExpirationMode.time;
        expiration = System.currentTimeMillis() + (expiration * 60000);
      }

      NotificationManager.sendMessage(RecipientType.site, null, "system:system.impromptu", expirationMode, expiration, context);
      response.setContentType("text/plain; charset=UTF-8");
      response.getWriter().append("The message was sent");
    }
    else if ("/setSessionTimeout".equals(pathInfo)) {
      // Integer.valueOf throws NumberFormatException on a missing or non-numeric parameter, before
      // the settings are touched.
      Integer sessionTimeout = Integer.valueOf(request.getParameter("sessionTimeout"));
      CustomSettings.getSiteSettings().getOptions().set("sessionTimeout", sessionTimeout);
      response.getWriter().append("The session timeout was updated");
    }
    else if ("/performance".equals(pathInfo)) {
      // All four numbers must parse before any setter runs, so a bad value leaves every
      // performance setting unchanged. mbp is on whenever the parameter is present.
      int sci = Integer.parseInt(request.getParameter("sci"));
      int mvri = Integer.parseInt(request.getParameter("mvri"));
      int miri = Integer.parseInt(request.getParameter("miri"));
      int mnttcm = Integer.parseInt(request.getParameter("mnttcm"));
      boolean mbp = request.getParameter("mbp") != null;

      PerformanceServiceImpl.setSessionCheckInterval(sci);
      PerformanceServiceImpl.setMinimumViewRefreshInterval(mvri);
      PerformanceServiceImpl.setMinimumInformationRefreshInterval(miri);
      PerformanceServiceImpl.setMaximizeBrowserPerformance(mbp);
      PerformanceServiceImpl.setMaxNodesTreeTableColumnMax(mnttcm);

      response.getWriter().append("The performance service was updated");
    }
    else {
      RequestHandler.handleRequest(pathInfo, request, response);
    }
  }
}
