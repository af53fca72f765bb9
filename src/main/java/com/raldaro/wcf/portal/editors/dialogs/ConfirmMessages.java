/*
 * Builds a dialog that lists a log's errors, warnings and information lines, optionally followed
 * by a localized question; submitting posts the messagesConfirmed action through the
 * DefinitionsTab script. Before rendering, the caller may set a title key, a question key with its
 * arguments, and the log. None of these is required, because each starts empty or null and
 * rendering skips it.
 */
package com.raldaro.wcf.portal.editors.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.LogBuffer;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Shows the errors, warnings and information of a save and asks whether to go on; going on sends
 * the "messagesConfirmed" action to the editor.
 */
public class ConfirmMessages extends Dialog {
    private String titleKey;
    private String messageKey;
    /**
     * The empty array and the empty log let rendering work even when no question or log was set.
     */
    private Object[] messageArgs = new Object[0];
    private LogBuffer log = new LogBuffer();

    /**
     * Unlike the other confirm dialogs, the id comes from the caller rather than being fixed.
     */
    public ConfirmMessages(@NotNull String id, @NotNull String parentPath) {
        super(parentPath, id, Constants.I18N, null, null,
              new String[][]{{"onsubmit", "return DefinitionsTab.submitAndRefresh(this, '" + parentPath + "')"}});
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public void setConfirmMessageKey(String messageKey, Object... args) {
        this.messageKey = messageKey;
        this.messageArgs = args;
    }

    public void setLog(@NotNull LogBuffer log) {
        this.log = log;
    }

    @Override
    protected void renderTitle(@NotNull RenderContext renderContext) throws IOException {
        if (titleKey != null) {
            renderContext.getOut().write(Constants.I18N.getHtmlString(renderContext.getLocale(), titleKey));
        }
    }

    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        // The groups are always written in the same order, errors first. An empty group writes no
        // list at all.
        RenderUtils.renderHidden(out, "_action", "messagesConfirmed");
        renderMessages(out, "error", log.getErrors());
        renderMessages(out, "warning", log.getWarnings());
        renderMessages(out, "information", log.getInfos());
        if (messageKey != null) {
            out.append("<p>").append(Constants.I18N.getHtmlString(locale, messageKey, messageArgs)).append("</p>");
        }
    }

    /**
     * Each message is HTML-escaped, so log text appears literally, while the question above comes
     * from a localized HTML string. For example, the warning "a < b" becomes <li>a &lt; b</li>
     * inside a ul of class warning.
     */
    private static void renderMessages(Writer out, String cssClass, Collection<String> messages) throws IOException {
        if (messages.isEmpty()) {
            return;
        }
        out.append("<ul class=\"").append(cssClass).append("\">");
        for (String message : messages) {
            out.append("<li>").append(StringEscapeUtils.escapeHtml(message)).append("</li>");
        }
        out.append("</ul>");
    }
}
