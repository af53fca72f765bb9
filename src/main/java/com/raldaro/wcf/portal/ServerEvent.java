/*
 * Named event that writes itself to a Writer; a Connection sends these singly or in lists.
 */
package com.raldaro.wcf.portal;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public interface ServerEvent {

    /**
     * @return Name of the event
     */
    @NotNull
    public String name();

    public void serialize(@NotNull Writer writer) throws IOException;
}
