package com.raldaro.forge.ui.core.services;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The AuthenticationService is used to provide a {@link Configuration} that will allow
 * for user authentication.
 */
public interface AuthenticationService {

    /**
     * @return true if login is enabled in this environment.
     */
    boolean isLoginEnabled();


    /**
     * Returns the name of the user for the given subject.
     */
    @Nullable
    String getUser(@NotNull Subject subject);

    /**
     * @return a JAAS configuration object that can handle user authentication.
     */
    @Nullable
    Configuration getConfiguration();

}
