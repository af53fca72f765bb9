/*
 * Render context for servlets that sends page output straight to the HTTP response writer and
 * collects script and style output in separate in-memory buffers. It adds theme selection for
 * print format, a read-only flag that can be changed, direct control of content type, headers and
 * binary bodies, and a plain-text warning reply with status 409. Its include methods dispatch
 * another servlet resource through request and response wrappers. These wrappers report this
 * context's locale and user and send the resource's writer or byte output into this context's main
 * output, so included text lands in the same response.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.PortalSession;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PortalServletRenderContext extends PortalServletContext implements FragmentContext {

    /**
     * Initial capacity, in chars, of each buffer; a CharArrayWriter grows past it when needed.
     */
    private static final int BUF_SIZE = 1024;
    /**
     * Fixed for the life of the context; when true, getThemeName looks for the user's print theme.
     */
    private final boolean printFmt;
    private final Writer scriptOut;
    private final Writer styleOut;
    /**
     * Unlike printFmt, this can change after construction through setReadOnly.
     */
    private boolean readOnly;

    public PortalServletRenderContext(@NotNull final HttpServletRequest request,
                                      @NotNull final HttpServletResponse response,
                                      @NotNull final PortalSession portalSession,
                                      @NotNull final Book currentBook,
                                      @Nullable final Calendar timestamp,
                                      @Nullable final ViewComponent viewComponent,
                                      final long cancelTime,
                                      @NotNull final List<String> errors,
                                      final boolean readOnly,
                                      final boolean printFmt,
                                      @Nullable final Map<String, FileItem> fileItems) {
        super(request, response, portalSession, currentBook, viewComponent, cancelTime, errors, fileItems);
        // timestamp is inherited state, set here from the argument, which may be null.
        this.timestamp = timestamp;
        this.readOnly = readOnly;
        this.printFmt = printFmt;
        this.scriptOut = new CharArrayWriter(BUF_SIZE);
        this.styleOut = new CharArrayWriter(BUF_SIZE);
    }

    public boolean isFragmentRequest() {
        // fragmentRequest is inherited state that this class reads but never sets.
        return fragmentRequest;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isPrintFmt() {
        return printFmt;
    }

    @Override
    @NotNull
    public Writer getOut() throws IOException {
        // Not buffered here: each call fetches the response writer, so main output goes straight
        // to the response.
        return response.getWriter();
    }

    @Override
    @NotNull
    public Writer getScriptOut() throws IOException {
        // Returns the same buffer on every call; its text stays in memory until a caller reads it.
        return scriptOut;
    }

    @Override
    @NotNull
     public Writer getStylesOut() throws IOException {
        return styleOut;
    }

    @NotNull
    @Override
    protected String getThemeName() {
        // For example, with printFmt true and a print theme set for the user, that theme is used;
        // with printFmt false or no print theme, the superclass theme is used.
        @Nullable String theme = printFmt ? portalSession.getUserSettings().getTheme("print") : null;
        return theme == null ? super.getThemeName() : theme;
    }

    public void include(@NotNull final String name) throws IOException{
        // The container resolves the name, and a path without a leading slash is taken relative to
        // the current request.
        @Nullable final RequestDispatcher dispatcher = request.getRequestDispatcher(name);
        if (dispatcher == null) {
            throw new FileNotFoundException("Resource not found: " + name);
        }
        include(dispatcher);
    }

    public void setContentType(@NotNull final String contentType) {
        response.setContentType(contentType);
    }

    public void addHeader(@NotNull final String name, @NotNull final String value) {
        // setHeader replaces any earlier value under the same name instead of adding a second one.
        response.setHeader(name, value);
    }

    @SuppressWarnings({"UnusedCatchParameter"})
    public void renderBinary(@NotNull final String contentType, @NotNull final byte[] bytes) throws IOException {
        response.setContentType(contentType);
        @Nullable ServletOutputStream os = null;
        try {
            // The body goes through the byte stream, so the response writer must not already be in
            // use for this response; an IOException here is not passed on, and the stream is
            // closed in every case.
            os = response.getOutputStream();
            os.write(bytes);
        } catch (IOException e) { // Ignore
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    @Override
    public void sendWarning(@NotNull final I18n i18n, @NotNull final String msgId, @NotNull final Object... args) throws IOException {
        // Replies 409 Conflict with a UTF-8 plain-text body: the message localised for this
        // context's locale, with args filled in.
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(i18n.getString(getLocale(), msgId, args));
    }

    /**
     * Byte stream handed to included resources. It gathers every written byte in memory and, only
     * on close, decodes them with the given encoding and appends the text to out, so nothing
     * reaches out if the stream is never closed. For example, writing the bytes of 'abc' and then
     * closing appends 'abc'.
     */
    private static class IncludeOutputStream extends ServletOutputStream {

        @NotNull private final ByteArrayOutputStream os = new ByteArrayOutputStream();
        @NotNull private final Writer out;
        @NotNull private final String encoding;

        public IncludeOutputStream(@NotNull final Writer out, @NotNull final String encoding) {
            this.out = out;
            this.encoding = encoding;
        }

        @Override
        public void write(final int b) throws IOException {
            os.write(b);
        }

        @Override
        public void write(@NotNull final byte[] b) throws IOException {
            os.write(b);
        }

        @Override
        public void write(@NotNull final byte[] b, final int off, final int len) throws IOException {
            os.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Decoding the whole buffer at once keeps a multi-byte character intact even when its
            // bytes came in separate write calls.
            out.append(new String(os.toByteArray(), encoding));
        }
    }

    /**
     * Wraps request and response so that an included resource sees this context's locale and user
     * and writes into this context's main output, then dispatches to it.
     */
    @Override
    public void include(@NotNull RequestDispatcher dispatcher) throws IOException {
        // Wrap request and response so the included resource writes into this context
        final HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request) {

            public Locale getLocale() {
                return PortalServletRenderContext.this.getLocale();
            }

            @SuppressWarnings({"JavadocReference"})
            @Override
            public String getRemoteUser() {
                return PortalServletRenderContext.this.getUser();
            }

            @Override
            @Deprecated
            public String getRealPath(String path) {
                // Included resources get no file-system path through this request.
                return null;
            }

            @Override
            @Deprecated
            public boolean isRequestedSessionIdFromUrl() {
                return false;
            }
        };
        // getWriter and getOutputStream both lead to getOut, so text and bytes from the included
        // resource reach the same response writer.
        final HttpServletResponseWrapper responseWrapper = new HttpServletResponseWrapper(response) {

            @Override
            public PrintWriter getWriter() throws IOException {
                // A new PrintWriter with auto-flush is made on each call; auto-flush acts only on
                // println, printf and format.
                return new PrintWriter(PortalServletRenderContext.this.getOut(), true);
            }

            @Override
            public ServletOutputStream getOutputStream() throws IOException {
                // Bytes are decoded with the wrapped response's character encoding.
                return new IncludeOutputStream(PortalServletRenderContext.this.getOut(), getCharacterEncoding());
            }

            @Override
            @Deprecated
            public void setStatus(int statusCode, String message) {
                // Do nothing - included resources may not change the response status
            }

            @Override
            @Deprecated
            public String encodeRedirectUrl(String url) {
                return null;
            }

            @Override
            @Deprecated
            public String encodeUrl(String url) {
                return null;
            }
        };
        // Perform the actual include
        try {
            // A ServletException is rethrown as an IOException with the original as its cause, so
            // callers deal with one exception type.
            dispatcher.include(requestWrapper, responseWrapper);
        } catch (ServletException e) {
            throw new IOException("Error dispatching include", e);
        }
    }
}
