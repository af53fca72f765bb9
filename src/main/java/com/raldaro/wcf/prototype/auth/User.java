/*
 * Principal for a logged-in user: it holds the user's name and password characters and checks a
 * candidate password by exact character match.
 */
package com.raldaro.wcf.prototype.auth;

import java.security.Principal;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class User implements Principal
{
    private final String name;
    private final char[] password;

    public User(@NotNull final String name, @NotNull final char[] password)
    {
        this.name = name;
        this.password = password;
    }

    @Override
    @NotNull
    public String getName()
    {
        return name;
    }

    public boolean checkPassword(@NotNull final char[] passwordToCheck)
    {
        // Arrays.equals compares the lengths and then each char, so a candidate that differs in
        // case or length fails.
        return Arrays.equals(password, passwordToCheck);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
