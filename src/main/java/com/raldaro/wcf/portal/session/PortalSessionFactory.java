/*
 * Keeps a single manager, held in the inherited instance field, that builds portal sessions. init
 * installs the manager and shutdown clears it. getPortalSession casts the context found for a
 * request. createAuthContextImpl gives each new session its own fresh SimpleContext as parent,
 * seeded with the site-wide timeRange option.
 */
package com.raldaro.wcf.portal.session;

import com.raldaro.forge.ui.web.AuthContextManager;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.portal.PortalSession;

import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates sessions for users that can be used by the portal.
 *
 */
public class PortalSessionFactory extends AuthContextManager
 {
    private PortalSessionFactory()
    {
    }

    public static void init()
    {
        instance = new PortalSessionFactory();
    }

    public static void shutdown()
    {
        instance = null;
    }

    /**
     * Find the PortalSession for a request.
     * @param request the current request
     * @return the associated PortalSession
     */
    @Nullable
    public static PortalSession getPortalSession(@NotNull final HttpServletRequest request)
    {
        // A null result from getAuthContext passes through the cast as null; a non-null context
        // that is not a PortalSession makes the cast throw ClassCastException.
        return (PortalSession) getAuthContext(request);
    }

    @Override
    @NotNull
    protected PortalSessionImpl createAuthContextImpl(@NotNull final String id, @NotNull final String user, @NotNull final LoginContext loginContext, @NotNull final String address, @NotNull final HttpServletRequest request, @NotNull final HttpServletResponse response)
    {
        final Context context = new SimpleContext();
        // This is only a starting value: reloadUserSettings later writes the user's own timeRange
        // into the parent of the session's context.
        context.put("timeRange", CustomSettings.getSiteSettings().getOptions().get("timeRange"));
        return new PortalSessionImpl(id, user, loginContext, context, address, request);
    }

}
