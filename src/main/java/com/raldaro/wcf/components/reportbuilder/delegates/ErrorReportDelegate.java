package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.ErrorAjaxDelegate;

import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a reportlet whose view cannot be found: the builder shows the error in its place, so that the user can
 * remove it.
 */
public class ErrorReportDelegate extends ErrorAjaxDelegate {

    public ErrorReportDelegate(@NotNull ViewComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }
}
