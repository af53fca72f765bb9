/*
 * Supplies a JAAS login configuration whose one entry requires PrototypeLoginModule to succeed and
 * passes it no options.
 */
package com.raldaro.wcf.prototype.auth;

import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class LoginConfiguration extends Configuration
{
    public static final Configuration INSTANCE = new LoginConfiguration();

    private static final AppConfigurationEntry[] ENTRIES = {new AppConfigurationEntry(PrototypeLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            Collections.<String, Object>emptyMap())};

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name)
    {
        // The name argument is ignored, so every application name gets this same shared array.
        return ENTRIES;
    }
}
