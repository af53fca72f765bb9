package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.I18nService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Basic service that provides the supported locales
 *
 */
public class I18nServiceImpl implements I18nService {

    private static final Set<Locale> LOCALES = new HashSet<Locale>(Arrays.asList(Locale.ENGLISH, new Locale("es")));

    /**
     * @return A set with the locales <code>en</code> and <code>es</code>
     * {@inheritDoc}
     */
    public Set<Locale> getLocales() {
        return LOCALES;
    }
}
