package com.raldaro.wcf.portal.components.header;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The header of a page that has one tab: the tab bearing the page's title.
 */
public class SimpleTabHeader {

    private final I18n i18n;

    private final String titleKey;

    /**
     * @param i18n The strings the title is read from.
     * @param titleKey The key of the title.
     */
    public SimpleTabHeader(@NotNull I18n i18n, @NotNull String titleKey) {
        this.i18n = i18n;
        this.titleKey = titleKey;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut().append("<div class=\"tabPanel\"><ul><li class=\"selected\"><span>")
                .append(i18n.getHtmlString(renderContext.getLocale(), titleKey)).append("</span></li></ul></div>");
    }
}
