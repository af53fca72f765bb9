/*
 * Menu entry identified by a string id that renders itself to a RenderContext.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.RenderContext;

import java.io.IOException;

public interface MenuOption {
    String getId();

    void render(RenderContext context) throws IOException;
}
