/*
 * Holds the column count of a new portal as an index into COLUMNS. render shows the three counts
 * as options with the current index selected. processInput maps the submitted option back to an
 * index. getGeneratedView reads the request once more and writes the count into the generated
 * view's configuration.
 */
package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Last panel of the portal wizard: the number of columns the new portal lays its portlets out in.
 */
public class PortalLayoutPanel extends AbstractComponent implements WizardPanel {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.portalLayout";
    /**
     * The option values are also the column counts: getGeneratedView parses the chosen string to
     * an integer.
     */
    private static final String[] COLUMNS = {"1", "2", "3"};

    private final CompositeView generatedView;
    private final List<WizardOption> options = new ArrayList<WizardOption>();
    /**
     * This is an index into COLUMNS, so the default of 1 means two columns.
     */
    private int selected = 1;

    public PortalLayoutPanel(@NotNull CompositeView generatedView) {
        super(ID);
        this.generatedView = generatedView;
        for (String columns : COLUMNS) {
            options.add(new WizardOption(columns));
        }
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, "portalLayoutTitle"),
                I18N.getHtmlString(locale, "portalLayoutHelp"), "10", false);
        OptionModel model = new OptionModel(options);
        model.setSelectedOption(selected);
        new OptionSelect<WizardOption>("optionSelect", model).render(renderContext);
    }

    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        // Each option's value is its COLUMNS string, so for "3" the loop stops at index 2. A
        // missing or unknown value returns false and keeps the earlier index.
        String chosen = StringUtils.stripToNull(componentContext.getParameter("option"));
        for (int i = 0; i < COLUMNS.length; i++) {
            if (COLUMNS[i].equals(chosen)) {
                selected = i;
                return true;
            }
        }
        return false;
    }

    /** The new portal, laid out in the chosen number of columns. */
    @NotNull
    public CompositeView getGeneratedView(@NotNull ActionContext actionContext) {
        // The result is ignored here. When the request carries no option, the index from an
        // earlier step, or the default, is used.
        processInput(actionContext);
        ConfigDataObject config = generatedView.getConfiguration();
        // Without a configuration, the view is returned with no column count set.
        if (config != null) {
            config.set("columns", Integer.valueOf(COLUMNS[selected]));
        }
        return generatedView;
    }

    private static final class OptionModel extends WizardOptionModel {
        private OptionModel(@NotNull List<WizardOption> options) {
            super(options, "portalLayout", null);
        }
    }
}
