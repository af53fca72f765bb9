package com.raldaro.wcf.portal.editors.handlers;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The list of one kind of module item in the definitions frame, which can tell whether an item may be added to the
 * module it shows.
 */
public interface ModuleItemHandler {
    /**
     * Returns why no item can be added to the current module, or null when one can.
     */
    @Nullable
    String canAdd(Locale locale);
}
