/*
 * Describes a usage by a name and a usage-type name, each also available localized, plus a
 * localized description.
 */
package com.raldaro.wcf.services.usage;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface Usage {
    @NotNull
    String getName();

    @NotNull
    String getLocalizedName(Locale locale);

    @NotNull
    String getUsageTypeName();

    @NotNull
    String getLocalizedUsageTypeName(Locale locale);

    String getLocalizedDescription(Locale locale);
}
