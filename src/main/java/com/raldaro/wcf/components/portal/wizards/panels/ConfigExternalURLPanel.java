/*
 * Edits an ExternalUrlReaction in place. render shows a text field holding the reaction's current
 * address and a checkbox for its new-window flag. processInput writes the submitted values back
 * onto the same reaction object, so whoever built the panel sees the change as soon as input is
 * accepted.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.WizardPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Wizard panel of an action's external URL reaction: the address to open, and whether it opens
 * in a new window. An address is needed.
 */
public class ConfigExternalURLPanel extends AbstractComponent implements WizardPanel {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.configExternalURL";

    private final ExternalUrlReaction reaction;

    public ConfigExternalURLPanel(@NotNull ExternalUrlReaction reaction, @NotNull String wizardPath) {
        super(ID);
        this.reaction = reaction;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "configExternalURLTitle"),
                I18N.getHtmlString(locale, "configExternalURLHelp"), "10", false);
        out.write("<table>");
        // The field is named "href", which is the parameter processInput reads back, and it is
        // prefilled with the address stored so far.
        RenderUtils.renderTextField(out, I18N, locale, "href", "href", "60", reaction.getHref(), false, true, null);
        out.write("</table>");
        RenderUtils.renderCheckboxField(out, I18N, locale, "newWindow", "newWindow", null, null, reaction.isNewWindow(),
                false, null);
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        // Whitespace around the address is trimmed, and a blank or whitespace-only address counts
        // as missing. In that case the panel returns false and leaves both the address and the
        // new-window flag untouched.
        String href = StringUtils.trimToNull(componentContext.getParameter("href"));
        if (href == null) {
            return false;
        }
        reaction.setHref(href);
        // A browser does not send an unchecked checkbox at all, so a missing parameter means the
        // box was cleared.
        reaction.setNewWindow(componentContext.getParameter("newWindow") != null);
        return true;
    }
}
