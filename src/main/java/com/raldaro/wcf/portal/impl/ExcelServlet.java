/*
 * Serves a view as an Excel download. It builds an ExcelContextImpl on the response and makes it
 * the current context. The delegate chosen for the view component then fills the workbook, and the
 * document is written. The context is cleared in a finally block, so it does not outlive the
 * request even when rendering or writing fails.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.excel.ExcelDelegateFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * HTTP servlet generating excel documents.
 */
public class ExcelServlet extends BaseServlet {

    @Override
    public void init() throws ServletException {
        super.init();

        /* replace POI's default StdErr logger with the Apache Commons Logging impl */
        System.setProperty("org.apache.poi.util.POILogger", "org.apache.poi.util.CommonsLogger");
    }

    @Override
    protected void renderDocument(@NotNull HttpServletRequest request,
                                  @NotNull HttpServletResponse response,
                                  @NotNull View view,
                                  @NotNull PortalSession portalSession,
                                  @NotNull Context context,
                                  @NotNull String user,
                                  long cancelTime) throws IOException {

        // No view component is given here, so the context starts without one.
        final ExcelContextImpl excelContext = new ExcelContextImpl(response, portalSession, null);
        ContextManager.setContext(excelContext);

        try {
            final ViewComponent viewComponent = setupViewComponent(excelContext, view.getFullyQualifiedId(), portalSession, context);
            ExcelDelegateFactory.create(viewComponent).render(excelContext);
            // This runs only after render has added every cell, because writeDocument serializes
            // the workbook as it stands at that moment.
            excelContext.writeDocument();
        } finally {
            ContextManager.clearContext();
        }
    }
}
