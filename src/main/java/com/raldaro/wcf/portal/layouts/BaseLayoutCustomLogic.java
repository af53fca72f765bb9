package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.info.BaseContainerCustomLogic;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The custom logic shared by the layouts: it describes a window of the layout for the messages of the definition editors.
 */
public class BaseLayoutCustomLogic extends BaseContainerCustomLogic {

    /**
     * Returns the description of a window: its configured title, if any.
     *
     * @param window The window.
     * @param locale The locale of the user.
     *
     * @return The description, or <code>null</code> when the window has none.
     */
    @Nullable
    protected String getWindowInfo(Window window, Locale locale) {
        ConfigDataObject config = window.getConfiguration();
        return (config != null && config.getType().hasProperty("title")) ? config.getString("title") : null;
    }
}
