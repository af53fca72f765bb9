/*
 * Stores a view's context, optional configuration, timestamp and per-window states looked up by
 * path alias; reset takes a new timestamp.
 */
package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ViewState {
    @NotNull
    Context getContext();

    @Nullable
    ConfigDataObject getConfiguration();

    void setConfiguration(ConfigDataObject config);

    long getTimestamp();

    WindowState getWindowState(String pathAlias);

    void addWindowState(WindowState windowState);

    void reset(long timestamp);
}
