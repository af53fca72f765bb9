package com.raldaro.wcf.portal.excel;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.core.component.ExcelContext;

import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Delegate for components with no CSV support. It writes one record with the unsupportedExcelOutput
 * message.
 */
public class UnsupportedExcelDelegate extends BaseExcelDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public UnsupportedExcelDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull ExcelContext excelContext) throws IOException {
        Locale locale = excelContext.getLocale();
        // When no view is found, the record uses the view id instead of a display name.
        View view = viewComponent.getView();
        writeMessage(excelContext, Constants.I18N.getString(locale,
            "unsupportedExcelOutput", new Object[]{view != null ?
                view.getDisplayName(locale) : viewComponent.getViewId()}));
    }

}
