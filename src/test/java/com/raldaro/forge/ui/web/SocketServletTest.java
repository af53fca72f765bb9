/*
 * Opens a raw TCP connection to the portal's /socket, writes a web socket upgrade request by hand,
 * and reads back only the response head, once with a signed-in session's cookie and once without
 * one.
 */
package com.raldaro.forge.ui.web;

import com.raldaro.wcf.portal.PortalServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The push socket of a signed-in session: /socket upgrades the connection to the web socket protocol.
 */
public class SocketServletTest {

    /**
     * Returns the status line and headers, each ending in a newline, up to the blank line that
     * ends the head; the socket is closed in every case, so no body or frames are ever read.
     */
    private static String handshake(String cookie) throws Exception {
        URL url = new URL(PortalServer.start() + "/socket");
        Socket socket = new Socket(url.getHost(), url.getPort());
        try {
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes each header character as one byte; the Cookie line is left out
            // when cookie is null, and the last CRLF ends the head.
            out.write(("GET " + url.getPath() + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
                    + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            StringBuilder head = new StringBuilder();
            // The loop ends at the blank line or when the server closes the stream, so a head cut
            // short still returns what was read.
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                head.append(line).append('\n');
            }
            return head.toString();
        } finally {
            socket.close();
        }
    }

    @Test
    public void aSignedInSessionOpensTheSocket() throws Exception {
        String head = handshake(PortalServer.signIn());
        assertTrue(head, head.startsWith("HTTP/1.1 101"));
        // The key sent is fixed, so the accept value the server derives from it is fixed too and
        // can be compared literally.
        assertTrue(head, head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
    }

    @Test
    public void withoutSignInTheSocketIsNotOpened() throws Exception {
        assertFalse(handshake(null).startsWith("HTTP/1.1 101"));
    }
}
