/*
 * Checks that a locale written by LocaleUtils.serialize reads back equal, and that a bare language
 * code reads as that language.
 */
package com.raldaro.forge.ui.core.util;

import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.*;

public class LocaleUtilsTest {

    @Test
    public void readsTheTextFormOfALocale() {
        assertEquals(Locale.US, LocaleUtils.deserialize(LocaleUtils.serialize(Locale.US)));
        assertEquals(new Locale("es"), LocaleUtils.deserialize("es"));
    }
}
