/*
 * Names a role and gives its name and description localized for a requested locale.
 */
package com.raldaro.wcf.services.role;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface Role {
    @NotNull
    String getName();

    @NotNull
    String getLocalizedName(@NotNull Locale locale);

    @NotNull
    String getLocalizedDescription(@NotNull Locale locale);
}
