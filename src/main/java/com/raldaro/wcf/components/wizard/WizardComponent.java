package com.raldaro.wcf.components.wizard;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The wizard view: its cards ("cards", each a view with its buttons and checks) are shown one
 * at a time, starting at the first; AjaxWizard moves between them. The shown card's view is the
 * wizard's one nested component, so the context reaches it.
 */
public class WizardComponent extends BaseContainerViewComponent {
    /** The id that names the first card. */
    static final String FIRST_PANEL = "___first___";

    private Map<String, Panel> panels;
    private Panel currentPanel;

    public WizardComponent(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /** The cards are the wizard's windows, so no window is nested from the view itself. */
    @Override
    protected void createViewComponents() {
        panels = new LinkedHashMap<String, Panel>();
        ConfigDataObject config = getConfiguration();
        if (config != null) {
            for (ConfigDataObject cardConfig : config.<ConfigDataObject>getList("cards")) {
                Panel panel = new Panel(cardConfig, this);
                panels.put(panel.getId(), panel);
            }
        }
        currentPanel = getPanel(FIRST_PANEL);
        if (currentPanel != null) {
            currentPanel.setAllowPrev(false);
        }
        if (currentPanel != null && currentPanel.getViewComponent() != null) {
            addViewComponent(currentPanel.getViewComponent());
        }
    }

    /** The card of the id ("___first___" for the first card), or null when there is none. */
    @Nullable
    Panel getPanel(@Nullable String id) {
        if (FIRST_PANEL.equals(id)) {
            return panels.isEmpty() ? null : panels.values().iterator().next();
        }
        return id == null ? null : panels.get(id);
    }

    Panel getCurrentPanel() {
        return currentPanel;
    }

    /** Shows the card: its view becomes the nested component and takes the wizard's context. */
    void setCurrentPanel(@NotNull ComponentContext componentContext, @Nullable Panel panel) {
        currentPanel = panel;
        components.clear();
        if (panel != null && panel.getViewComponent() != null) {
            ViewComponent card = panel.getViewComponent();
            addViewComponent(card);
            card.applyContextChanges(componentContext, this);
        }
    }
}
