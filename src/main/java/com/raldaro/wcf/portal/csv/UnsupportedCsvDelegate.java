/*
 * Writes a single record saying CSV output is not supported for this view, with checks and error
 * handling taken from BaseCsvDelegate.render.
 */
package com.raldaro.wcf.portal.csv;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.CsvContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class UnsupportedCsvDelegate extends BaseCsvDelegate<ViewComponent> {

    /**
     * Construct the delegate for csv output of component.
     *
     * @param wcfComponent The WCF component to be rendered.
     */
    public UnsupportedCsvDelegate(ViewComponent wcfComponent) {
        super(wcfComponent);
    }

    @Override
    public void renderComponent(@NotNull CsvContext csvContext) throws IOException {
        Locale locale = csvContext.getLocale();
        View view = viewComponent.getView();
        // Uses the view's localized display name, or the view id when no view exists; base render
        // already stops on a null view before calling this.
        csvContext.addRecord(Collections.singletonList(Constants.I18N.getString(locale,
            "unsupportedCsvOutput", new Object[]{view != null ?
                view.getDisplayName(locale) : viewComponent.getViewId()})));
    }

}
