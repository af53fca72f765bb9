/*
 * Per-user portal session that combines authentication with core session duties. It holds the
 * locale, the user locale, the time zone and the user agent, and picks the locale from an HTTP
 * request. It creates books by type and looks them up by path, finds task components by id, and
 * stores saved states by id. It also supplies the user and working modules, user settings that can
 * be reloaded, and a closed flag.
 */
package com.raldaro.wcf.portal;

import com.raldaro.forge.ui.web.AuthContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.SavedState;

import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PortalSession extends AuthContext, Session {
    String getUserModuleName();

    void reloadUserSettings();

    void selectLocale(HttpServletRequest request);

    @NotNull
    Locale getLocale();

    @NotNull
    Locale getUserLocale();

    @NotNull
    TimeZone getTimeZone();

    @NotNull
    UserAgent getUserAgent();

    @NotNull
    Book createBook(@NotNull BookType type);

    /**
     * Creates a portal book for the qa test execution.
     */
    public Book createQABook(@NotNull String bookId);

    /**
     * Books are found by path, as supplied by Book.getPath; the result may be null and must be
     * checked.
     */
    @Nullable
    Book getBook(@NotNull String path);

    void removeBook(@NotNull String book);

    @Nullable
    TaskComponent getTaskComponent(@NotNull String componentId);

    @NotNull
    Context getContext();

    CustomSettings getUserSettings();

    @NotNull
    Module getUserModule();

    @NotNull
    Module getWorkingModule();

    /**
     * States are added whole and fetched back by id; the lookup may return null.
     */
    @Nullable
    SavedState getState(@NotNull String stateId);

    void addState(@NotNull SavedState state);

    boolean isClosed();
}
