/*
 * Excel delegate used when a component's view could not be built: its whole output is one row
 * holding the localized errorCreatingView message.
 */
package com.raldaro.wcf.portal.excel;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.core.component.ExcelContext;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ErrorExcelDelegate extends BaseExcelDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public ErrorExcelDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull ExcelContext excelContext) throws IOException {
        Locale locale = excelContext.getLocale();
        // The view id fills the message's first argument, and writeMessage ends the row after this
        // single cell.
        writeMessage(excelContext, Constants.I18N.getString(locale,
            "errorCreatingView", new Object[]{viewComponent.getViewId()}));
    }

}
