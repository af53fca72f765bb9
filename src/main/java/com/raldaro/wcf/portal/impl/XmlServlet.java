/*
 * Renders a view as a downloadable XML document. The context produces a schema when the request
 * carries a "_schema" parameter with any value, and an instance document otherwise. The context is
 * installed as the current one, the view's component is set up against it, and the component is
 * handed to the delegate that XmlDelegateFactory creates.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.xml.XmlDelegateFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class XmlServlet extends BaseServlet {
  @Override
  protected void renderDocument(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull View v, @NotNull PortalSession session, @NotNull Context context, @NotNull String user, long cancelTime) throws IOException {
    final XmlContextImpl renderContext = new XmlContextImpl(response, session, null, request.getParameter("_schema") != null);
    ContextManager.setContext(renderContext);
    try {
      final ViewComponent component = setupViewComponent(renderContext, v.getFullyQualifiedId(), session, context);
      XmlDelegateFactory.create(component).render(renderContext);
    }
    finally {
      // Runs in finally so the context installed above is removed even when setup or rendering
      // throws.
      ContextManager.clearContext();
    }
  }
}
