package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A subclass of ErrorPDFDelegate that emits a PDF text nugget indicating that PDF output is not supported for the
 * associated component.
 */
public class UnsupportedPDFDelegate extends ErrorPDFDelegate {

    public UnsupportedPDFDelegate(@NotNull final ViewComponent wcfComponent, @NotNull final ChildPDFComponent container) {
        super(wcfComponent, container);
    }

    @Override
    protected String getErrorMessage(@NotNull RenderPDFContext pdfContext) {
        // build the 'cannot display PDF output for view' message
        final Locale locale = pdfContext.getLocale();
        final View view = viewComponent.getView();
        // Falls back to the view id when the component has no view, so the message always names
        // something.
        final String name = view != null ? view.getDisplayName(locale) : viewComponent.getViewId();
        return Constants.I18N.getString(locale, "unsupportedPDFOutput", new Object[]{name});
    }
}
