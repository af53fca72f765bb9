/*
 * Connects the UI framework to the prototype's login setup. Login is always enabled, the JAAS
 * configuration is the shared LoginConfiguration instance, and a subject's user name comes from
 * its first User principal.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.ui.core.services.AuthenticationService;
import com.raldaro.wcf.prototype.auth.LoginConfiguration;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthenticationServiceImpl implements AuthenticationService
{
    @Override
    public boolean isLoginEnabled()
    {
        return true;
    }

    @Override
    @Nullable
    public String getUser(@NotNull final Subject subject)
    {
        return PrototypeUtils.getUser(subject);
    }

    @Override
    @Nullable
    public Configuration getConfiguration()
    {
        return LoginConfiguration.INSTANCE;
    }
}
