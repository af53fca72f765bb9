package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.CsvContext;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context of a CSV export: each record is written as a line of comma separated values, quoted where a value holds a comma, a
 * quote or a line break.
 */
public class CsvContextImpl extends NonInteractiveRenderContext implements CsvContext {

    /** The writer of the document, or <code>null</code> until the first record. */
    private Writer writer;

    /**
     * Constructs a context that writes to the response.
     *
     * @param response The response of the request.
     * @param portalSession The session of the user.
     * @param viewComponent The view component exported.
     */
    public CsvContextImpl(@NotNull HttpServletResponse response, @NotNull PortalSession portalSession, @Nullable ViewComponent viewComponent) {
        super(response, portalSession, viewComponent);
    }

    /**
     * Constructs a context that writes to a stream.
     *
     * @param portalSession The session of the user.
     * @param outputStream The stream written to.
     * @param viewComponent The view component exported.
     */
    public CsvContextImpl(@NotNull PortalSession portalSession, @NotNull OutputStream outputStream, @Nullable ViewComponent viewComponent) {
        super(portalSession, viewComponent);
        writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    }

    public void addRecord(@NotNull List<String> values) throws IOException {
        Writer out = getWriter();
        boolean first = true;
        for (String value : values) {
            if (!first) {
                out.write(',');
            }
            first = false;
            if (value != null) {
                if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
                    out.write('"');
                    out.write(value.replace("\"", "\"\""));
                    out.write('"');
                } else {
                    out.write(value);
                }
            }
        }
        out.write("\r\n");
    }

    /**
     * Writes out what is buffered.
     *
     * @throws IOException An error occurred writing.
     */
    public void flush() throws IOException {
        getWriter().flush();
    }

    private Writer getWriter() throws IOException {
        if (writer == null) {
            response.setContentType("text/csv; charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + ComponentUtils.getFilename(viewComponent) + ".csv\"");
            writer = response.getWriter();
        }
        return writer;
    }
}
