package com.raldaro.wcf.portal.excel;

import com.raldaro.wcf.core.component.ExcelContext;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Instances come from ExcelDelegateFactory.create, one for each view component.
 */
public interface ExcelDelegate {

    /**
     * Render the component for csv output.
     *
     * @param excelContext ExcelContext.
     * @throws java.io.IOException if an IO error occurs.
     */
    void render(@NotNull ExcelContext excelContext) throws IOException;
}
