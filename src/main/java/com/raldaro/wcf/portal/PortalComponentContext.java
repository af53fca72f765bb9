/*
 * Component context for the servlet-based portal. It exposes the PortalSession, the current Book,
 * and the HTTP request and response. Callers first get a RequestDispatcher for a JSP path, then
 * pass it to include. It also creates CSV, Excel, XML and PDF output contexts.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.XmlContext;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PortalComponentContext extends ComponentContext {

    PortalSession getPortalSession();

    Book getCurrentBook();

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();

    void include(RequestDispatcher jsp) throws IOException;

    RequestDispatcher getRequestDispatcher(String jspPath);

    CsvContext createCsvContext();

    ExcelContext createExcelContext();

    XmlContext createXmlContext();

    RenderPDFContext createPDFContext();

}
