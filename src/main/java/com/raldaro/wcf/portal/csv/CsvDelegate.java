package com.raldaro.wcf.portal.csv;

import com.raldaro.wcf.portal.CsvContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Instances come from CsvDelegateFactory.create, one for each view component.
 */
public interface CsvDelegate {

    /**
     * Render the component for csv output.
     *
     * @param csvContext CsvContext.
     * @throws java.io.IOException if an IO error occurs.
     */
    void render(@NotNull CsvContext csvContext) throws IOException;
}
