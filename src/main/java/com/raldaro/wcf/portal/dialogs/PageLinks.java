/*
 * Shows read-only text fields holding the links to one page under the page, remote and noc paths,
 * plus its reference id, for the user to copy. Each link is built from the URL prefix, the context
 * path, a path segment and the HTML-escaped qualified id. With qualified id x, for example, the
 * first field reads prefix + context path + "/page/x". The usual dialog buttons are replaced by a
 * single OK button that only closes the dialog.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class PageLinks extends Dialog {
    /**
     * Identifier appended to every link and also shown alone as the reference id.
     */
    private final String qualifiedId;

    public PageLinks(@NotNull String parentPath, @NotNull String id, @NotNull String qualifiedId) {
        super(parentPath, id, Constants.I18N, "pageLinks", null, null);
        this.qualifiedId = qualifiedId;
        
        
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        String contextPath = renderContext.getContextPath();
        String urlPrefix = renderContext.getURLPrefix().toString();

        out.append("<div><label>").append(Constants.I18N.getHtmlString(locale, "url")).append("</label></div>")
           .append("<div><input type=\"text\" size=\"50\" readonly=\"readonly\" value=\"").append(urlPrefix).append(contextPath).append("/page").append('/');
        // Escapes straight into the writer, so quotes or angle brackets in the id stay inside the
        // value attribute.
        StringEscapeUtils.escapeHtml(out,
            qualifiedId);
        out.append("\"/></div><br/>").append("<div><label>").append(Constants.I18N.getHtmlString(locale, "remotePortletUrl")).append("</label></div>")
           .append("<div><input type=\"text\" size=\"50\" readonly=\"readonly\" value=\"").append(urlPrefix).append(contextPath).append("/remote").append('/');
        StringEscapeUtils.escapeHtml(out,
            qualifiedId);
        out.append("\"/></div><br/>").append("<div><label>").append(Constants.I18N.getHtmlString(locale, "nocUrl")).append("</label></div>")
                .append("<div><input type=\"text\" size=\"50\" readonly=\"readonly\" value=\"").append(urlPrefix).append(contextPath).append("/noc").append('/');
             StringEscapeUtils.escapeHtml(out, qualifiedId);
             out.append("\"/></div>")
           .append("<br/>").append("<div><label>").append(Constants.I18N.getHtmlString(locale, "refId")).append("</label></div>")
           .append("<div><input type=\"text\" size=\"50\" readonly=\"readonly\" value=\"");
        // The reference-id field holds only the escaped qualified id, with no prefix or path.
        StringEscapeUtils.escapeHtml(out,
            qualifiedId);
        out.append("\"/></div>");
    }

    @Override
    protected void renderButtons(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        // No form is submitted; the OK button just closes the dialog on the client.
        out.append("<input type=\"button\" value=\"").append(Constants.I18N.getHtmlString(renderContext.getLocale(), "ok")).append("\" onclick=\"Dialog.close()\"/>");
    }
}
