package com.raldaro.wcf.portal.xml;

import com.raldaro.wcf.core.component.XmlContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Instances come from XmlDelegateFactory.create, one for each view component.
 */
public interface XmlDelegate {

    /**
     * Render the component for csv output.
     *
     * @param xmlContext XmlContext.
     * @throws java.io.IOException if an IO error occurs.
     */
    void render(@NotNull XmlContext xmlContext) throws IOException;
}
