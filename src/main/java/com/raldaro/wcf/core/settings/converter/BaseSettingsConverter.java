package com.raldaro.wcf.core.settings.converter;

import com.raldaro.wcf.core.util.JDOMUtils;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/** Base converter for specific versions of settings file format. */
public abstract class BaseSettingsConverter extends JDOMUtils {

    /**
     * Updates given document to match current version
     * @param root {@link Document#getRootElement() root element} of {@link Document}
     * to update
     * @param warnings list of warnings acquired during update
     * @return {@code true} if update was made, {@code false} if update was not needed
     */
    public abstract boolean convert(@NotNull Element root, @NotNull List<String> warnings);

}
