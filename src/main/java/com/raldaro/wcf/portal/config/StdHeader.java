/*
 * Writes the portal page header as HTML to the render context's writer: a home link around the
 * theme logo, an optional extra logo, a links area and a busy indicator image. It also queues
 * JavaScript on the separate script output. render produces the whole header and calls
 * renderLinksBox, which adds renderSearchBox only for books of the main type. overrideLogo sets
 * fields that render reads, so it has to be called before render to show up in the output. The
 * application title, the extra logo's alt text and the user name are HTML-escaped, while context
 * path and theme URL are appended as given.
 */
package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.services.branding.Link;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StdHeader extends StdComponent {

    /**
     * Links shown in the links area; a null list just leaves that part out.
     */
    private final List<Link> links;
    private String logoPath;
    private String logoAlt;

    public StdHeader(Book book, List<Link> links) {
        super(book);
        this.links = links;
    }

    /**
     * Either argument may be null: a null path drops the extra logo image, and a null alt leaves
     * its alt attribute empty. A later call replaces earlier values.
     */
    public void overrideLogo(@Nullable String path, @Nullable String alt) {
        logoPath = path;
        logoAlt = alt;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        // The script goes to its own buffer, not the markup; the markup it pairs with is the empty
        // span with id messageButton that renderLinksBox writes last.
        renderContext.getScriptOut().append("MessageWindow.attachMessageButton();\n");

        Theme theme = renderContext.getTheme();

        String themePath = theme.getRequestUrl();
        String imageExt = renderContext.getUserAgent().getImageExt();
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();

        // The home link is the context path plus a slash, so a context path of "/portal" gives
        // href "/portal/".
        out.append("<div id=\"header\" class=\"north\"><div class=\"logo\"><a href=\"")
           .append(renderContext.getContextPath()).append("/\"><img src=\"");
        renderImagePath(out, contextPath, theme, imageExt, "header-logo");
        out.append("\" alt=\"");
        StringEscapeUtils.escapeHtml(out, BRANDING_SERVICE.getApplicationTitle(locale));
        out.append("\" title=\"").append(Constants.I18N.getHtmlString(locale, "returnToHomePage"))
           .append("\"/></a>");

        // The extra logo path goes through CustomURLHandler.checkAndProcessIfNeeded and is written
        // without HTML escaping; only the alt text is escaped.
        if (logoPath != null) {
            out.append("<img style=\"vertical-align: top\" src=\"")
               .append(CustomURLHandler.checkAndProcessIfNeeded(renderContext, logoPath))
               .append("\" alt=\"");
            if (logoAlt != null) StringEscapeUtils.escapeHtml(out, logoAlt);
            out.write("\"/>");
        }
        out.append("</div><div class=\"links\">");
        renderLinksBox(renderContext, themePath, imageExt);
        // The busy image path joins context path, theme URL and a fixed suffix, e.g. "/portal" +
        // "/themes/x" gives "/portal/themes/x/images/busy/medium.gif"; it is a .gif whatever
        // imageExt the user agent reports.
        out.append("</div><img id=\"busyIndicator\" src=\"").append(contextPath)
           .append(themePath).append("/images/busy/medium.gif\" alt=\"Busy\" title=\"Busy\" ")
           .append("width=\"16\" height=\"16\"/></div>");
    }

    private void renderLinksBox(RenderContext renderContext, String themePath, String imageExt) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        String contextPath = renderContext.getContextPath();
        // The search box and the separator after it appear only for main-type books; other books
        // start the links area with the user icon.
        if (BookType.main.equals(book.getType())) {
            renderSearchBox(renderContext);
            out.append("<span class=\"linkSeparator\"></span>");
        }
        out.append("<img src=\"").append(contextPath).append(themePath).append("/images/header/user")
           .append(imageExt).append("\" alt=\"\" width=\"14\" height=\"14\"/>");

        out.append("<span>");
        // String.valueOf turns a null user into the text "null" instead of throwing.
        StringEscapeUtils.escapeHtml(out, String.valueOf(renderContext.getUser()));
        out.append("</span><span class=\"linkSeparator\"></span>");

        // With no links, the separators and the messageButton span are still written, so the
        // layout keeps its trailing parts.
        if (links != null) {
            renderLinks(out, contextPath, locale, themePath, imageExt, "14", false, links);
        }
        out.append("<span class=\"linkSeparator\"></span><span id=\"messageButton\"></span>");
    }

    /**
     * The input id is the book GUID with "globalSearch" appended, e.g. GUID "b7" gives
     * "b7globalSearch"; the hidden large busy image sits beside it in the same span.
     */
    private void renderSearchBox(@NotNull RenderContext renderContext) throws IOException {
        renderContext.getOut()
                .append("<span class=\"globalSearch\"><input class=\"searchField\" autocomplete=\"off\" type=\"text\" id=\"")
                .append(book.getGuid())
                .append("globalSearch")
                .append("\" name=\"searchValue\" size=\"20\" value=\"\"/>")
                .append("<img width=\"16\" height=\"16\" style=\"visibility: hidden\" alt=\"\" src=\"")
                .append(renderContext.getContextPath())
                .append(renderContext.getTheme().getRequestUrl())
                .append("/images/busy/large.gif\"/></span>");

        // The script passes that same id string, so GlobalSearchFilter is bound to the input
        // written above; the book path is its second argument and the localized "search" text
        // fills simpleHint inside double quotes.
        renderContext.getScriptOut()
                .append("new GlobalSearchFilter('")
                .append(book.getGuid())
                .append("globalSearch', '")
                .append(book.getPath())
                .append("', {simpleHint: \"")
                .append(Constants.I18N.getString(renderContext.getLocale(), "search"))
                .append("\"});\n");
    }

}
