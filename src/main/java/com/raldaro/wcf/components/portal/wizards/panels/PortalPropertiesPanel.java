/*
 * Edits the display name of the portal being generated. render shows a name field filled with the
 * current name. processInput writes a submitted name straight onto the shared CompositeView.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.CompositeView;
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
 * Panel of the portal wizard that names the new portal; a portal needs a name to go on.
 */
public class PortalPropertiesPanel extends AbstractComponent implements WizardPanel {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.portalProperties";

    private final CompositeView generatedView;

    public PortalPropertiesPanel(@NotNull String wizardPath, @NotNull CompositeView generatedView) {
        super(ID);
        this.generatedView = generatedView;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        Writer out = renderContext.getOut();
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "portalPropertiesTitle"),
                I18N.getHtmlString(locale, "portalPropertiesHelp"), "10", false);
        out.write("<table>");
        // The field parameter is "name", the one processInput reads, and it is prefilled with the
        // view's current display name.
        RenderUtils.renderTextField(out, I18N, locale, "name", "name", "50", generatedView.getDisplayName(), false, true,
                (String[][]) null);
        out.write("</table>");
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        // Whitespace around the name is trimmed, so "  Sales  " is stored as "Sales". An empty or
        // whitespace-only name returns false and leaves the previous name in place.
        String name = StringUtils.trimToNull(componentContext.getParameter("name"));
        if (name == null) {
            return false;
        }
        generatedView.setDisplayName(name);
        return true;
    }
}
