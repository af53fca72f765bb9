package com.raldaro.wcf.portal.ajax;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The AJAX delegate for a view component that could not be created or set up: it renders an error message in place of the view.
 */
public class ErrorAjaxDelegate extends BaseAjaxDelegate<ViewComponent> {

    /** The key of the message shown. */
    private final String messageKey;

    /** The arguments of the message shown. */
    private final Object[] arguments;

    /**
     * Constructs the delegate that reports the view component could not be created.
     *
     * @param viewComponent The view component in error.
     * @param container The container for this component.
     */
    public ErrorAjaxDelegate(@NotNull ViewComponent viewComponent, @NotNull Container container) {
        this(viewComponent, container, "errorCreatingView", viewComponent.getViewId());
    }

    /**
     * Constructs the delegate that shows the given message.
     *
     * @param viewComponent The view component in error.
     * @param container The container for this component.
     * @param messageKey The key of the message shown.
     * @param arguments The arguments of the message shown.
     */
    public ErrorAjaxDelegate(@NotNull ViewComponent viewComponent, @NotNull Container container, @NotNull String messageKey, @NotNull Object... arguments) {
        super(viewComponent, container);
        this.messageKey = messageKey;
        this.arguments = arguments;
    }

    /** {@inheritDoc} */
    @Override
    protected void renderComponent(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        out.write("<span class=\"errorMessage\">");
        out.write(Constants.I18N.getHtmlString(locale, messageKey, arguments));
        out.write("</span>");
    }
}
