/*
 * Declares a service that reports the set of supported locales.
 */
package com.raldaro.forge.ui.core.services;

import java.util.Locale;
import java.util.Set;

public interface I18nService {

    public Set<Locale> getLocales();

}
