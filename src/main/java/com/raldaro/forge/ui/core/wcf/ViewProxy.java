package com.raldaro.forge.ui.core.wcf;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Returned by LegacyBridge.newProxy; dispose destroys the proxy together with any views it
 * contains.
 */
public interface ViewProxy
{
    /**
     * Return the unique id of this proxy
     *
     * @return id of this proxy.
     */
    @NotNull
    String getId();

    /**
     * Pass the supplied inputs to the view
     *
     * @param inputs map of inputs to push to the view.
     */
    void setInputs(@NotNull final Map<String, Object> inputs);

    /**
     * Destroy this proxy, including any contained views.
     */
    void dispose();
}
