/*
 * Serves as both the null and the error renderer: getRenderedTextImpl ignores the value and the
 * render config and always returns the message given to the constructor.
 */
package com.raldaro.wcf.core.renderers;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ErrorRenderer;
import com.raldaro.wcf.core.component.NullRenderer;
import com.raldaro.wcf.core.component.RenderConfig;

import org.jetbrains.annotations.NotNull;

class DefaultNullErrorRenderer extends BaseRenderer implements NullRenderer, ErrorRenderer {

    private String    message;



    public DefaultNullErrorRenderer(@NotNull String message) {
        this.message = message;
    }

    @Override
    @NotNull
    protected String getRenderedTextImpl(@NotNull ComponentContext componentContext, Object value, RenderConfig renderConfig) {
        return message;
    }
}
