/*
 * Renders a separator as an empty div whose CSS class is the configured direction enum value
 * followed by "Separator", drawn through the smart-update Ajax delegate for an atomic view
 * component.
 */
package com.raldaro.wcf.components.separator;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.ajax.SmartUpdateAjaxDelegate;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Ajax Separator
 */
public class AjaxSeparator extends SmartUpdateAjaxDelegate<AtomicViewComponent> {
    public AjaxSeparator(final AtomicViewComponent viewComponent, final Container container) {
        super(viewComponent, container);
    }

    @Override
    protected void renderComponent(@NotNull final RenderContext renderContext) throws IOException {
        // A direction value v produces the markup <div class="vSeparator"></div>.
        renderContext.getOut().append("<div class=\"").append(getConfiguration().getEnumValue("direction")).append("Separator\"></div>");
    }
}
