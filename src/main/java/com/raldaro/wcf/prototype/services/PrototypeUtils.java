/*
 * Static helpers shared by the prototype services. One registers each service implementation with
 * an extension context. The other reads the user name out of a JAAS subject.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.wcf.prototype.auth.User;

import java.security.Principal;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PrototypeUtils
{
    private PrototypeUtils()
    {
    }

    public static void loadExtensions(@NotNull final ExtensionContext context)
    {
        context.register(new AuthenticationServiceImpl());
        context.register(new CartridgeServiceImpl());
        context.register(new I18nServiceImpl());
        context.register(new StorageServiceImpl());
        context.register(new ScriptServiceImpl());
        context.register(new TaskManagerServiceImpl());
    }

    @Nullable
    public static String getUser(@NotNull final Subject subject)
    {
        for (final Principal p : subject.getPrincipals())
        {
            // Returns the name of the first User principal in the subject's iteration order.
            // Returns null if the subject holds no User, for example before a login has been
            // committed.
            if (p instanceof User) return p.getName();
        }
        return null;
    }
}
