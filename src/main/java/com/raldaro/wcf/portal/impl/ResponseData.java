package com.raldaro.wcf.portal.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data an action answers with (such as a file to download), with its content type and headers; held in the session when the
 * action came as a fragment request, until the client fetches it.
 */
class ResponseData {

    /** The content type of the data. */
    private final String contentType;

    /** The data. */
    private final byte[] data;

    /** The headers sent with the data, or <code>null</code>. */
    private final Map<String, String> headers;

    /**
     * Constructs the data.
     *
     * @param contentType The content type of the data.
     * @param data The data.
     * @param headers The headers sent with the data, or <code>null</code>.
     */
    ResponseData(@NotNull String contentType, @NotNull byte[] data, @Nullable Map<String, String> headers) {
        this.contentType = contentType;
        this.data = data;
        this.headers = headers;
    }

    /**
     * Sends the data.
     *
     * @param response The response to send it in.
     *
     * @throws IOException An error occurred sending the data.
     */
    void send(@NotNull HttpServletResponse response) throws IOException {
        send(response, contentType, data, headers);
    }

    /**
     * Sends data with its content type and headers.
     *
     * @param response The response to send it in.
     * @param contentType The content type of the data.
     * @param data The data.
     * @param headers The headers sent with the data, or <code>null</code>.
     *
     * @throws IOException An error occurred sending the data.
     */
    static void send(@NotNull HttpServletResponse response, @NotNull String contentType, @NotNull byte[] data,
            @Nullable Map<String, String> headers) throws IOException {
        response.setContentType(contentType);
        response.setContentLength(data.length);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                response.setHeader(header.getKey(), header.getValue());
            }
        }
        OutputStream out = response.getOutputStream();
        out.write(data);
        out.flush();
    }
}
