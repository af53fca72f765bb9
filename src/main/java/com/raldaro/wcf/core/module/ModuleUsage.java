/*
 * Presents a Module as a usage, taking its name and localized name from the module's display
 * names, while the usage type is always the fixed main-view key.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.services.usage.Usage;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Usage type in the context of being the "owner" of something.
 *
 */

public class ModuleUsage implements Usage {

    private final Module module;

    public ModuleUsage(@NotNull Module module) {
        this.module = module;
    }

    public Module getModule() {
        return module;
    }

    @NotNull
    public String getName() {
        return module.getDisplayName();
    }

    @NotNull
    public String getLocalizedName(Locale locale) {
        return module.getDisplayName(locale);
    }

    @NotNull
    public String getUsageTypeName() {
        return "module.mainView";
    }

    @NotNull
    public String getLocalizedUsageTypeName(Locale locale) {
        // The localized type name and the description both resolve the same moduleMainView
        // resource, so they return identical text.
        return Constants.I18N.getString(locale, "moduleMainView");
    }

    public String getLocalizedDescription(Locale locale) {
        return Constants.I18N.getString(locale, "moduleMainView");
    }
}
