/*
 * Holds one wizard choice as a name, a disabled flag that defaults to false and an optional title.
 * WizardOptionModel uses the name as the option value and as part of the message keys it looks up.
 */
package com.raldaro.wcf.components.portal.wizards.models;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WizardOption {
    private final String name;
    private boolean disabled = false;
    /**
     * Stays null unless setTitle is called, and getOptionTitle returns it unchanged.
     */
    private String title;

    public WizardOption(@NotNull String name) {
        this.name = name;
    }

    public WizardOption(@NotNull String name, boolean disabled) {
        this.name = name;
        this.disabled = disabled;
    }

    public
    @NotNull
    String getName() {
        return name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public
    @Nullable
    String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }
}
