/*
 * Turns a renderer entity handled by wcf.string into a text renderer entity, carrying the source's
 * root configuration properties over into a fresh configuration of the text renderer's root type.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.impl.ConfigDataObjectImpl;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.util.LogBuffer;

import java.util.Locale;

public class StringToTextConverter extends RendererConverter {
    /**
     * Resolved once when the class loads; if it is null the static block below throws, so the
     * class cannot initialize and no converter can be built without a registered text root type.
     */
    private static final ConfigType textRootType = ConfigDataUtils.getRendererRootType(TextRenderer.ID);
    static {
        if (textRootType == null) {
            throw new IllegalStateException("root type for text renderer is missing");
        }
    }

    public StringToTextConverter() {
    }

    @Override
    public RendererEntity convert(RendererEntity src, LogBuffer log, Locale locale) throws ModuleOperationException {
        if (!"wcf.string".equals(src.getHandler())) {
            throw new IllegalArgumentException("renderer to be converted is not a String Renderer");
        }
        RendererEntity copy = convert(src, TextRenderer.ID, locale);
        ConfigDataObject targetConfig = new ConfigDataObjectImpl(textRootType);
        // Properties are copied into an empty target built from textRootType, with problems
        // reported through log.
        copyRootProperties(src.getConfiguration(), targetConfig, log, locale);
        copy.setConfiguration(targetConfig);
        return copy;
    }
}
