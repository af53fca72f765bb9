package com.raldaro.wcf.components.portal.wizards.panels;

import com.raldaro.wcf.components.portal.wizards.models.WizardOption;
import com.raldaro.wcf.components.portal.wizards.models.WizardOptionModel;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.components.optionselect.OptionSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * First panel of the portal and report wizards: start empty, be guided to the application
 * objects of the wizard query, or start from the objects of the view the wizard was opened on.
 * The last two are offered only when there is such a query, or such objects.
 */
public class ReportOptionPanel extends AbstractComponent implements WizardPanel {
    /** The choices: an empty portal, guided application objects, the inputs of the current view. */
    public static final String[] OPTIONS = {"empty", "applicationObjects", "inputs"};

    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "wcf.reportOption";

    private final List<WizardOption> options = new ArrayList<WizardOption>();
    private final boolean createPortal;
    private String option = OPTIONS[0];

    public ReportOptionPanel(@NotNull Context context, @Nullable QueryEntity wizardQuery, boolean createPortal,
                             @Nullable View inputView) {
        super(ID);
        this.createPortal = createPortal;
        options.add(new WizardOption(OPTIONS[0]));
        options.add(new WizardOption(OPTIONS[1], wizardQuery == null));
        options.add(new WizardOption(OPTIONS[2], inputView == null || context.isEmpty()));
    }

    /** The chosen option, one of OPTIONS. */
    @NotNull
    public String getOption() {
        return option;
    }

    @Override
    public void render(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        String prefix = createPortal ? "portal" : "report";
        PanelHelper.renderPanelSummary(renderContext, I18N.getHtmlString(locale, prefix + "OptionTitle"),
                I18N.getHtmlString(locale, prefix + "OptionHelp"), "10", false);
        OptionModel model = new OptionModel(options, prefix);
        model.setSelectedOption(Arrays.asList(OPTIONS).indexOf(option));
        new OptionSelect<WizardOption>("optionSelect", model).render(renderContext);
    }

    /** Takes the chosen option; an unknown or disabled one is refused. */
    @Override
    public boolean processInput(@NotNull ComponentContext componentContext) {
        String chosen = StringUtils.stripToNull(componentContext.getParameter("option"));
        int index = Arrays.asList(OPTIONS).indexOf(chosen);
        if (index < 0 || options.get(index).isDisabled()) {
            return false;
        }
        option = chosen;
        return true;
    }

    private static final class OptionModel extends WizardOptionModel {
        private OptionModel(@NotNull List<WizardOption> options, @NotNull String modelId) {
            super(options, modelId, null);
        }
    }
}
