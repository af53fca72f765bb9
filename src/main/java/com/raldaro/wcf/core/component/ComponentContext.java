package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A context object used for holding information which needs to be accessed
 * from all parts of a request.  Alternatively this could have become
 * a singleton containing all state for each request but this way the actual
 * interactions between the fragment rendering and other components is more
 * clear.
 *
 */
public interface ComponentContext extends ParametersProvider
{

    /**
     * @return <code>true</code> if the request is for an action, as opposed to content generation.
     */
    boolean isReadOnly();

    /**
     * Set the value for <code>isReadOnly</code>.
     * @param readOnly <code>true</code> if the request is for an action, as opposed to content generation.
     */
    void setReadOnly(boolean readOnly);

    /**
     * @return Useful information about the browser making the request.
     */
    @NotNull
    UserAgent getUserAgent();

    /**
     * Returns the view being rendered or manipulated.
     * @return The view being rendered.  Note requests for charts and maps will not set this.
     */
    @Nullable
    View getView();

    /**
     * Returns the current working user
     * @return The currently active user.
     */
    @NotNull
    String getUser();

    /**
     * Returns the user module for the currently active user.
     * @return The name of the user module.
     */
    @NotNull
    String getUserModuleName();

    /**
     * Returns the user module for the currently active user.
     * @return The user module.
     */
    @NotNull
    Module getUserModule();

    /**
     * Returns the working module for this request.
     * @return The working module for this request.
     */
    @NotNull
    Module getWorkingModule();

    /**
     * @return The current theme of the user that is rendering.
     */
    @NotNull
    Theme getTheme();

    /**
     * Return timestamp for the request.
     * @return The timestamp for this request.
     */
    @NotNull
    Calendar getTimestamp();

    /**
     * Returns the current locale in use for translating strings
     * @return The locale for this request
     */
    @NotNull
    Locale getLocale();

    /**
     * Returns the locale of the current user.
     * @return The locale from the user's user setting.  If none is specified this will be the system level locale.
     */
    @NotNull
    Locale getUserLocale();

    /**
     * Returns the time zone of the current user.
     * @return The time zone from the user's setting.  If none is specified this will be the system level time zone.
     */
    @NotNull
    TimeZone getTimeZone();

    /**
     * Returns the context of the requested portlet
     *
     * @return the context of the request
     */
    @NotNull
    String getContextPath();

    /**
     * Returns the prefix to use when constructing a URL.
     *
     * @return the prefix for constructing a URL
     */
    @NotNull
    StringBuilder getURLPrefix();

    /**
     * Returns a list of errors generated.
     *
     * @return a list of errors generated.
     */
    @NotNull
    List<String> getErrors();

    /**
     * Return a map of the parameters.
     *
     * @return a map of the parameters.
     */
    @NotNull
    Map<String, String[]> getParameterMap();

    /**
     * Return the file item associated with the parameter name.  May be null.
     * @param name The name of the file to return.
     * @return The file item (may be null).
     */
    FileItem getFileItem(String name);

    /**
     * Returns the current session.
     * @return the session related to the request.
     */
    @NotNull
    Session getSession();

    /**
     * Returns the subsession id for the current users request.
     * @return the subsession id.
     */
    @NotNull
    String getSubSessionId();

    /**
     * Indicates whether the request was made using a SSL connection.
     * @return True if the request is secure.
     */
    boolean isSecure();

    /**
     * Returns the named attribute from this context.
     * @param name The name of the thing to return.
     * @return The attribute.
     */
    Object getAttribute(String name);

    /**
     * Sets the named attribute into this context.
     * @param name The name of the thing to add.
     * @param value The value of the value to add.
     */
    void setAttribute(String name, Object value);

    /**
     * Removes the named attribute from this context.
     * @param name The name of the thing to remove.
     */
    void removeAttribute(String name);

    /**
     * Returns the current context.
     * @return the current context
     */
    @NotNull
    Context getContext();

    /**
     * Sets the context
     * @param context The context to set.
     */
    void setContext(@NotNull Context context);

    /**
     * Push the context onto the stack.  Pushing a context allows a
     * subview component to change the working context and then restore it back.
     * @param context The new context.
     */
    void pushContext(@NotNull Context context);

    /**
     * Pop the previous context off of the stack and set it as the current working
     * context.
     */
    void popContext();

    /**
     * Sets the viewComponent into the component context.
     * @param viewComponent The view component associated with the context.
     */
    void setViewComponent(ViewComponent viewComponent);

    /**
     * Push the view component onto the stack.  Pushing a view component allows a
     * subview component to change the working view component and then restore it back
     * during the processing of the parent view component.
     * @param viewComponent The new view component.
     */
    void pushViewComponent(@NotNull ViewComponent viewComponent);

    /**
     * Return the {@link ViewComponent} set in the context.
     * @return The view component currently active in the context, may be null.
     */
    @Nullable
    ViewComponent getViewComponent();

    /**
     * Pop the previous view component off of the stack and set it as the current working
     * view component.
     */
    void popViewComponent();

    /**
     * The user selected time range that will be applied while rendering the component.
     * @return The time range specified by the user.
     */
    @NotNull
    TimeRange getTimeRange();

    /**
     * checks if the user cancelled the request, and if so cancels the task and throws an exception.
     */
    void checkIfCancelled();
}
