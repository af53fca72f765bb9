/*
 * Renders a view as a PDF into the servlet response and, on failure, writes a one-page PDF error
 * notice instead. renderDocument registers a RenderPDFContextImpl as the current context, sets up
 * the view component, renders it through a RootPDFComponent and then writes the document, clearing
 * the context in a finally block. Both renderError overloads log the message and share
 * renderErrorDocument. main is a manual driver that posts XML report contexts to a local server,
 * each with an output file name.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.jclass.sreport.JCDocument;
import com.raldaro.wcf.jclass.sreport.JCFlow;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.pdf.RootPDFComponent;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles PDF printing requests
 */

public class PdfServlet extends BaseServlet {
    private static final Log LOG = LogFactory.getLog(PdfServlet.class);
 
    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.impl.BaseServlet#renderDocument(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, com.raldaro.wcf.core.module.View, com.raldaro.wcf.portal.PortalSession, com.raldaro.wcf.core.component.Context, java.lang.String, long)
     */
    @Override
    protected void renderDocument(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull View view,
            @NotNull PortalSession portalSession, @NotNull Context context, @NotNull String user, long cancelTime)
        throws IOException
    {
        // Created with no view component; the component is attached after rendering, just before
        // the document is written.
        RenderPDFContextImpl pdfContext = new RenderPDFContextImpl(response, portalSession, null);

        // Set before setup and rendering, and cleared in the finally block even if either of them
        // throws.
        ContextManager.setContext(pdfContext);
        try {
            ViewComponent viewComponent = setupViewComponent(pdfContext, view.getFullyQualifiedId(), portalSession, context);
            RootPDFComponent rpc = new RootPDFComponent(viewComponent, portalSession.getUserSettings());
            rpc.renderPDF(pdfContext);
            pdfContext.setViewComponent(viewComponent);
            pdfContext.writeDocument();
        } finally {
            ContextManager.clearContext();
        }
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.impl.BaseServlet#renderError(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String)
     */
    @Override
    protected void renderError(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @Nullable String user, @NotNull String message)
        throws IOException
    {
        // This overload logs the remote user from the request rather than the user argument.
        LOG.error(message + ", user=" + request.getRemoteUser());
        renderErrorDocument(response, message);
    }

    /* (non-Javadoc)
     * @see com.raldaro.wcf.portal.impl.BaseServlet#renderError(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    protected void renderError(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @Nullable String user, @NotNull String message, 
        @NotNull Throwable e)
        throws IOException
    {
        // The throwable goes only to the log; the client sees just the message.
        LOG.error(message + ", user=" + user, e);
        renderErrorDocument(response, message);
    }

    protected static void renderErrorDocument(HttpServletResponse response, String errorMessage)
        throws IOException
    {
        // The PDF goes straight to the response output stream, on a blank 8.5 by 11 page.
        JCDocument doc = new JCDocument(response.getOutputStream(), JCDocument.BLANK_8p5X11);
        JCFlow flow = new JCFlow(doc);
        JCTextStyle style = flow.getCurrentTextStyle();
        style.setColor(Color.red);
        style.setPointSize(14.0);
        style.setFontStyle(Font.BOLD);
        flow.newLine();
        flow.print("The Report Servlet encountered an error.");
        flow.newLine();
        // The style is cloned before changing it, so the heading keeps red bold 14 point while the
        // message below uses a 12 point copy indented 36 points.
        style = (JCTextStyle) style.clone();
        style.setPointSize(12.0);
        style.setLeftIndent(new JCUnit.Measure(JCUnit.POINTS, 36.0));
        flow.setCurrentTextStyle(style);
        flow.newLine();
        flow.print(errorMessage);
        doc.print();
    }

    /**
     * Manual test driver: each issueServletRequest call posts an XML report context to a PDF URL
     * on a local server, together with an output file name.
     */
    public static void main(String[] args) {
        // Context with a 72-hour last-n time range and a fixed reference time.
        String context = "<report user=\"testuser\">\n<context>\n" +
        "\t<entry key=\"timeRange\">\n" + 
        "\t\t<lastn-time-range unit=\"hour\" num-units=\"72\" granularity=\"-1\" i18n-key=\"global.Last72Hours\"/>\n" +
        "\t</entry>\n" +
        "\t<entry key=\"referenceTime\">\n" +
        "\t\t<date value=\"1267938000000\"/>\n" +
        "\t</entry>\n" +
        "</context>\n" +
        "</report>\n";
        String url = "http://localhost:8080/portal/pdf/system:samplereports.5";
        issueServletRequest("POST", url, context, "pdf_test_reftime.pdf");


        // The same context is reused for a second report.
        url = "http://localhost:8080/portal/pdf/system:samplereports.16";
        issueServletRequest("POST", url, context, "pdf_test_reportal.pdf");

        // This context supplies a host data object, a string Severity and a 24-hour range.
        context = "<report user=\"testuser\">\n<context>\n" +
            "\t<entry key=\"Host\">\n" +
            "\t\t<data-object-rv datasource-type=\"reportSample\" datasource-id=\"default\" unique-id=\"hosts[name='samplehost']\"/>\n" +
            "\t</entry>\n" +
            "\t<entry key=\"Severity\">\n" +
            "\t\t<string xml:space=\"preserve\"><![CDATA[Fatal]]></string>\n" +
            "\t</entry>\n" +
            "\t<entry key=\"timeRange\">\n" +
            "\t\t<lastn-time-range unit=\"hour\" num-units=\"24\" granularity=\"-1\" i18n-key=\"global.Last24Hours\"/>\n" +
            "\t</entry>\n" +
            "</context>\n" +
            "</report>\n";
        url = "http://localhost:8080/portal/pdf/system:samplereports.1";
        issueServletRequest("POST", url, context, "pdf_test_context.pdf");

        // An empty context element, sent to the same report URL as the previous request.
        context = "<report user=\"testuser\">\n<context>\n" +
        "</context>\n" +
        "</report>\n";
        issueServletRequest("POST", url, context, "pdf_test_empty_context.pdf");
    }

}
