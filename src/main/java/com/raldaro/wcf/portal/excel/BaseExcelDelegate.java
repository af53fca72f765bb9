package com.raldaro.wcf.portal.excel;

import com.raldaro.wcf.core.component.ExcelContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.BaseExportDelegate;

import org.jetbrains.annotations.NotNull;

/**
 * Shared Excel rendering flow (see BaseExportDelegate). Each failure writes a message in a row of
 * its own.
 */
public abstract class BaseExcelDelegate<T extends ViewComponent>
    extends BaseExportDelegate<T, ExcelContext> implements ExcelDelegate {

    protected BaseExcelDelegate(T viewComponent) {
        super(viewComponent);
    }

    @Override
    protected void writeOutput(@NotNull ExcelContext excelContext, String message) {
        writeMessage(excelContext, message);
    }

    /**
     * Writes a message in a row of its own.
     *
     * @param excelContext The context of the export.
     * @param message The message written.
     */
    protected static void writeMessage(@NotNull ExcelContext excelContext, String message) {
        excelContext.addCell(message);
        excelContext.endRow();
    }
}
