/*
 * Renders a placeholder for a component that has no AJAX output: render is overridden to write
 * only a localized error message in an "errorMessage" span. The message names the view by its
 * display name in the request locale or, when no view is registered, by the component's view id.
 */
package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class UnsupportedAjaxDelegate extends BaseAjaxDelegate<ViewComponent> {

    public UnsupportedAjaxDelegate(final ViewComponent viewComponent, final Container container) {
        super(viewComponent, container);
    }

    @Override
    public void render(@NotNull final RenderContext renderContext) throws IOException {
        final Locale locale = renderContext.getLocale();
        final Writer out = renderContext.getOut();
        out.write("<span class=\"errorMessage\">");
        final View view = viewComponent.getView();
        out.write(Constants.I18N.getHtmlString(locale, "unsupportedAJAXOutput", new Object[] {view != null ? view.getDisplayName(locale) : viewComponent.getViewId()}));
        out.write("</span>");
    }

    /**
     * Stays empty because the overridden render writes all of the output.
     */
    @Override
    protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {
        //not used
    }
}
