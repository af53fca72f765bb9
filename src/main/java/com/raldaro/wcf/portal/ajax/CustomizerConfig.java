package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of a view's customizer link, read from the customizer's configuration: whether a label shows and which.
 */
public class CustomizerConfig {

    /** Set to <code>true</code> when the link shows a label beside its icon. */
    private final boolean labelVisible;

    /** The configured label, or <code>null</code> for the customizer's title. */
    private final String label;

    /**
     * Reads the settings from the customizer's configuration.
     *
     * @param config The customizer's configuration, or <code>null</code> when it has none.
     */
    public CustomizerConfig(@Nullable ConfigDataObject config) {
        labelVisible = config != null && config.getBoolean("showLabel");
        label = config == null ? null : config.getString("label");
    }

    /**
     * Returns whether the link shows a label.
     *
     * @return <code>true</code> when the link shows a label.
     */
    public boolean isLabelVisible() {
        return labelVisible;
    }

    /**
     * Returns the configured label.
     *
     * @return The configured label, or <code>null</code> for the customizer's title.
     */
    @Nullable
    public String getLabel() {
        return label;
    }
}
