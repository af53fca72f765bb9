package com.raldaro.wcf.portal.help;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.util.ComponentUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context help of a screen: a localized text, with a link to the help page named by the help key.
 */
public class ContextHelp extends AbstractComponent {

    /**
     * The context help of a screen that has none; compared by identity.
     */
    public static final Component NO_HELP = new ContextHelp(null, null, null);

    /** The strings the text is read from. */
    private final I18n i18n;

    /** The key of the text, or <code>null</code>. */
    private final String textKey;

    /** The key of the help page, such as "help|usingPortal", or <code>null</code>. */
    private final String helpKey;

    /**
     * Constructs the context help.
     *
     * @param i18n The strings the text is read from.
     * @param textKey The key of the text.
     * @param helpKey The key of the help page.
     */
    public ContextHelp(@Nullable I18n i18n, @Nullable String textKey, @Nullable String helpKey) {
        super("context");
        this.i18n = i18n;
        this.textKey = textKey;
        this.helpKey = helpKey;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        String helpScript = helpKey == null ? null : ComponentUtils.getHelpScript(renderContext.getContextPath(), helpKey);
        if (i18n == null || textKey == null) {
            if (helpScript == null) {
                out.append(Constants.I18N.getHtmlString(locale, "helpNotAvailable"));
            }
        } else {
            out.append(i18n.getHtmlString(locale, textKey));
        }
        if (helpScript != null) {
            out.append(" <a href=\"javascript:void(0)\" onclick=\"");
            StringEscapeUtils.escapeHtml(out, helpScript);
            out.append("\">").append(Constants.I18N.getHtmlString(locale, "more...")).append("</a>");
        }
    }
}
