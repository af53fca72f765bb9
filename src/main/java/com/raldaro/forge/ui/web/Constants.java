package com.raldaro.forge.ui.web;

import com.raldaro.forge.ui.core.util.I18n;

/**
 * The constants of the web layer: its localized strings.
 */
public interface Constants {
    /** The localized strings of the web layer (sign-in page and errors). */
    I18n I18N = I18n.getInstance("com.raldaro.forge.ui.web", Constants.class);
}
