/*
 * Writes a single record saying the view could not be created, naming the view id; all checks and
 * error handling come from BaseCsvDelegate.render.
 */
package com.raldaro.wcf.portal.csv;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.CsvContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ErrorCsvDelegate extends BaseCsvDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public ErrorCsvDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull CsvContext csvContext) throws IOException {
        Locale locale = csvContext.getLocale();
        // One record with one field: the localized errorCreatingView text, filled with the view
        // id.
        csvContext.addRecord(Collections.singletonList(Constants.I18N.getString(locale,
            "errorCreatingView", new Object[]{viewComponent.getViewId()})));
    }

}
