/*
 * Receives a Connection to use, and can later drop it through clearConnection.
 */
package com.raldaro.wcf.portal;

import org.jetbrains.annotations.NotNull;

public interface ConnectionHandler {

    public void setConnection(@NotNull Connection connection);

    public void clearConnection();
}
