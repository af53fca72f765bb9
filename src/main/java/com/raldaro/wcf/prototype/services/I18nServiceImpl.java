/*
 * Reports the UI locales the prototype supports, English and Spanish. getLocales returns one
 * shared set each time.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.ui.core.services.I18nService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class I18nServiceImpl implements I18nService
{
    private static final Set<Locale> LOCALES = new HashSet<Locale>(Arrays.asList(Locale.ENGLISH, new Locale("es")));

    @Override
    public Set<Locale> getLocales()
    {
        return LOCALES;
    }
}
