/*
 * Servlet-backed component context tied to one book: the theme and sub-session id both come from
 * that book, the raw request and response are exposed, and dispatchers are obtained from the
 * request while including one throws. Each create method builds an export or PDF context on the
 * same response, session and view component, and copies this context's timestamp into it so
 * exports show the same time.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.CsvContext;
import com.raldaro.wcf.portal.PortalComponentContext;
import com.raldaro.wcf.portal.PortalSession;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PortalServletContext extends ComponentContextImpl implements PortalComponentContext {
    protected final Book currentBook;

    public PortalServletContext(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
        @NotNull PortalSession portalSession, @NotNull Book currentBook, @Nullable ViewComponent viewComponent, long cancelTime,
        @NotNull List<String> errors, @Nullable Map<String,FileItem> fileItems)
    {
        super(request, response, portalSession, viewComponent, cancelTime, errors, fileItems);
        this.currentBook = currentBook;
    }

    @Override
    @NotNull
    protected String getThemeName() {
        return currentBook.getTheme();
    }

    @Override
    public PortalSession getPortalSession() {
        return portalSession;
    }

    @Override
    @NotNull
    public String getSubSessionId() {
        // Contexts for the same book share this id, unlike the random per-instance id of
        // non-interactive contexts.
        return currentBook.getId();
    }

    @Override
    public Book getCurrentBook() {
        return currentBook;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }


    @Override
    public void include(RequestDispatcher dispatcher)
        throws IOException
    {
        // Any include attempt ends with UnsupportedOperationException, though getRequestDispatcher
        // still returns a dispatcher.
        throw new UnsupportedOperationException("include is not supported in this context");
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String resourcePath) {
        return request.getRequestDispatcher(resourcePath);
    }

    @Override
    public CsvContext createCsvContext() {
        CsvContextImpl cc = new CsvContextImpl(response, portalSession, viewComponent);
        // The timestamp is copied once here; in an action context with no timestamp set it is the
        // current time at this call.
        cc.setTimestamp(getTimestamp());
        return cc;
    }

    @Override
    public ExcelContext createExcelContext() {
        ExcelContextImpl ec = new ExcelContextImpl(response, portalSession, viewComponent);
        ec.setTimestamp(getTimestamp());
        return ec;
    }

    @Override
    public XmlContext createXmlContext() {
        XmlContextImpl xc = new XmlContextImpl(response, portalSession, viewComponent);
        xc.setTimestamp(getTimestamp());
        return xc;
    }

    @Override
    public RenderPDFContext createPDFContext() {
        // This PDF context carries the current view component, unlike the one PdfServlet creates
        // without it.
        RenderPDFContextImpl pc = new RenderPDFContextImpl(response, portalSession, viewComponent);
        pc.setTimestamp(getTimestamp());
        return pc;
    }
}
