package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An ActionContext wraps the user context and the top-level parameters
 * necessary for rendering a given component. It is used only for Action requests
 * where AjaxContext is used for a normal ajax request
 */
public interface ActionContext extends ComponentContext
{

    /**
     * @return Drag source information (dragging the item back) while drill down
     */
    @NotNull
    DragSource getDragSource();

    /** Sets the data timestamp
     *
     * @param timestamp the timestamp to set.
     */
    void setTimestamp(@Nullable Calendar timestamp);

    /**
     * adds a header to the response
     *
     * @param name  adds the specified name/value header pair
     * @param value the header value
     */
    void addHeader(String name, String value);

    /**
     * Sets the value of one of the 'parts' of the context that
     * can be placed into this ActionContext. This must match one of the
     * keys in the associated GeneratedContext.
     *
     * @param key      context key to set the value for
     * @param dataItem the data to set
     */
    void setPart(String key, Object... dataItem);

    /**
     * Sends a localized warning message.
     *
     * @param i18n   the localization to use
     * @param key    the message key
     * @param params the message parameters
     * @throws java.io.IOException if something goes wrong
     */
    void sendWarning(I18n i18n, String key, Object... params) throws IOException;

    /**
     * Sends a redirect using an AJAX window message.  This does <b>not</b> send
     * a server-side redirect.
     *
     * @param location the location to redirect to.
     * @throws java.io.IOException if something goes wrong
     */
    void sendRedirect(@NotNull String location) throws IOException;

    /**
     * Sets component data to be returned from the action request.
     *
     * @param fileName name of the file to prompt user to download
     * @param content  byte array containing content expected to be written.
     * @param headers  Map<String, String> headers (optional)
     * @throws java.io.IOException if something goes wrong writing the content.
     * @throws IllegalStateException if the response data or an redirect URL have already been set
     */
    void setResponseData(@NotNull String fileName, @NotNull byte[] content, @Nullable Map<String, String> headers) throws IOException;

}
