/*
 * Exposes to a custom query two locales, the user name, the module name and an error list.
 */
package com.raldaro.wcf.services.query;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface CustomQueryContext {
    @NotNull
    Locale getLocale();

    @NotNull
    Locale getUserLocale();

    @NotNull
    String getUser();

    @NotNull
    String getUserModuleName();

    @NotNull
    List<String> getErrors();
}
