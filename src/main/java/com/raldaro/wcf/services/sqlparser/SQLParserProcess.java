package com.raldaro.wcf.services.sqlparser;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * This is a handle to a parser process and its two streams. Both stream getters are declared never
 * to return null.
 */
public interface SQLParserProcess {
    /**
     * Indicates if the parser is currently running.
     *
     * @return <code>true</code> if running, <code>false</code> otherwise.
     */
    boolean isRunning();

    /**
     * Gets the process input stream.
     *
     * @return the process input stream.
     */
    @NotNull
    InputStream getInputStream();

    /**
     * Gets the process output stream.
     *
     * @return the process output stream.
     */
    @NotNull
    OutputStream getOutputStream();

    /**
     * Destroys the parser process.
     */
    void destroy();
}
