/*
 * Section container for a frame panel that exposes its config object and reports whether its
 * component area is visible; tabs are added with an I18n bundle, an id and their contents.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;

import org.jetbrains.annotations.NotNull;

public interface FramePanel extends SectionContainer {
    boolean isComponentAreaVisible();

    @NotNull
    ConfigDataObject getConfig();

    void addTab(@NotNull I18n i18n, @NotNull String id, @NotNull Component contents);
}
