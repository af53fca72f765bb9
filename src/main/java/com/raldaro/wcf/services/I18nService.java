/*
 * Declares one lookup returning the set of locales on offer.
 */
package com.raldaro.wcf.services;

import java.util.Locale;
import java.util.Set;

public interface I18nService {

    Set<Locale> getLocales();
}
