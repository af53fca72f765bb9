/*
 * Configures the reaction of one portlet action by building a new action with the same id and
 * attaching a freshly chosen reaction to it. The user first picks a reaction kind (temporary or
 * permanent popup, next page, or external URL). Action ids containing "dwell" skip that choice and
 * always get a temporary popup. Popup and next-page reactions then pass through an optional
 * context-mapping panel and a view selection panel, while an external URL goes to a URL panel. The
 * shared filter carries the reaction kind and context key between panels. finish stores
 * currentReaction on the new action and sets done, and getAction may only be called after that.
 */
package com.raldaro.wcf.components.portal.wizards.directors;

import com.raldaro.wcf.components.portal.wizards.panels.ConfigExternalURLPanel;
import com.raldaro.wcf.components.portal.wizards.panels.SelectReactionContextPanel;
import com.raldaro.wcf.components.portal.wizards.panels.SelectReactionPanel;
import com.raldaro.wcf.components.portal.wizards.panels.SelectTypeViewPanel;
import com.raldaro.wcf.components.portal.wrapper.MetricsWrapperCustomLogic;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.ExternalUrlReaction;
import com.raldaro.wcf.core.module.flow.NextPageReaction;
import com.raldaro.wcf.core.module.flow.PopupReaction;
import com.raldaro.wcf.core.module.flow.PopupType;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ShowViewReaction;
import com.raldaro.wcf.core.module.flow.impl.ActionImpl;
import com.raldaro.wcf.core.module.flow.impl.ExternalUrlReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.NextPageReactionImpl;
import com.raldaro.wcf.core.module.flow.impl.PopupReactionImpl;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.portal.components.WizardPanel;
import com.raldaro.wcf.portal.frames.ConfigPortletReactionDirector;
import com.raldaro.wcf.portal.validators.AbstractViewFlowFilter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ConfigPortletReactionDirectorImpl implements ConfigPortletReactionDirector {
    private static final Log LOG = LogFactory.getLog(ConfigPortletReactionDirectorImpl.class);
    
    private final ViewComponent viewComponent;
    private final String wizardPath;
    private final Reaction reaction;
    private final Action action;
    /**
     * New action carrying the original id; it receives the chosen reaction and any context mapping
     * in finish.
     */
    private Action newAction = new ActionImpl();
    /**
     * Reaction being edited; null before a kind is chosen and after restart.
     */
    private Reaction currentReaction;
    private SelectReactionContextPanel selectReactionContextPanel;
    private SelectTypeViewPanel selectReactionView;
    private SelectReactionPanel selectReaction;
    private ConfigExternalURLPanel configExternalURL;
    /**
     * View id to preselect, first taken from the original show-view reaction and later refreshed
     * from currentReaction whenever the view panel is built.
     */
    private String viewId;
    private boolean done;
    /**
     * Shared by the context and view panels; its filter type follows the chosen reaction kind, and
     * its key is read in finish.
     */
    private SelectReactionContextPanel.ViewFilter filter;

    public ConfigPortletReactionDirectorImpl(@NotNull String wizardPath, @NotNull ViewComponent viewComponent, @NotNull Action action, @NotNull Module userModule) {
        this.wizardPath = wizardPath;
        this.viewComponent = viewComponent;
        this.action = action;
        newAction.setId(action.getId());
        reaction = action.getReaction();
        if (reaction instanceof ShowViewReaction) {
            viewId = ((ShowViewReaction) reaction).getViewId();
        }
        filter = new SelectReactionContextPanel.ViewFilter(userModule, viewComponent.getView(), action.getId());
    }

    @Override
    public void restart() {
        // Only the reaction is reset; the cached panels, filter and viewId keep their current
        // values.
        currentReaction = null;
    }

    @Override
    @NotNull
    public WizardPanel getFirstPanel(@NotNull ComponentContext componentContext, @NotNull String path) {
        // The "dwell" check is case-insensitive, so for example "onDwell" also skips the
        // reaction-kind panel.
        if (StringUtils.containsIgnoreCase(action.getId(), "dwell")) {
            if (StringUtils.containsIgnoreCase(action.getId(), "dwell")) {
                currentReaction = new PopupReactionImpl();
                ((PopupReaction) currentReaction).setPopupType(PopupType.temporary);
                filter.setFilterType(AbstractViewFlowFilter.FilterType.popup);
            }
            return getSelectReactionContextPanel(componentContext);
        } else{
            return getSelectReactionPanel();
        }
    }

    @Override
    @NotNull
    public WizardPanel getNextPanel(@NotNull ActionContext actionContext, @NotNull WizardPanel current, @NotNull String path) {
        if (current == selectReactionContextPanel) {
            return getSelectReactionViewPanel(actionContext);
        } else if (current == selectReaction) {
            // Option index mapping: 0 is a temporary popup, 1 a permanent popup, 2 a next page and
            // 3 an external URL. A reaction that is already of the right kind is reused, so
            // switching from 0 to 1 keeps the same popup object and changes only its popup type.
            int option = selectReaction.getOption();
            switch(option) {
                case 0:
                    if (currentReaction == null || !(currentReaction instanceof PopupReaction)) {
                        currentReaction = new PopupReactionImpl();
                    }
                    ((PopupReaction) currentReaction).setPopupType(PopupType.temporary);
                    filter.setFilterType(AbstractViewFlowFilter.FilterType.popup);
                    return getSelectReactionContextPanel(actionContext);
                case 1:
                    if (currentReaction == null || !(currentReaction instanceof PopupReaction)) {
                        currentReaction = new PopupReactionImpl();
                    }
                    ((PopupReaction) currentReaction).setPopupType(PopupType.permanent);
                    filter.setFilterType(AbstractViewFlowFilter.FilterType.popup);
                    return getSelectReactionContextPanel(actionContext);
                case 2:
                    if (currentReaction == null || !(currentReaction instanceof NextPageReaction)) {
                        currentReaction = new NextPageReactionImpl();
                    }
                    filter.setFilterType(AbstractViewFlowFilter.FilterType.nextPage);
                    return getSelectReactionContextPanel(actionContext);
                case 3:
                    if (currentReaction == null || !(currentReaction instanceof ExternalUrlReaction)) {
                        // The cached URL panel was bound to the previous reaction object, so it is
                        // dropped and rebuilt around the new one.
                        currentReaction = new ExternalUrlReactionImpl();
                        configExternalURL = null;
                        // Href and new-window setting are copied only when the original action
                        // already had an external URL reaction.
                        if (reaction instanceof ExternalUrlReaction) {
                            ((ExternalUrlReaction) currentReaction).setHref(((ExternalUrlReaction) reaction).getHref());
                            ((ExternalUrlReaction) currentReaction).setNewWindow(((ExternalUrlReaction) reaction).isNewWindow());
                        }
                    }
                    return getExternalURLPanel();
            }
        }
        assert false : "Not suppose to happen";
        return null;
    }

    @Override
    public boolean enableNext(@NotNull WizardPanel current) {
        // Next is offered only on the reaction-kind and context panels; the view and URL panels
        // end the wizard.
        return current == selectReaction || current == selectReactionContextPanel;
    }

    @Override
    public boolean enableFinish(@NotNull WizardPanel current) {
        // Finish is offered on the external URL and view panels.
        return current == configExternalURL || current == selectReactionView;
    }

    @Override
    public String finish(@NotNull ActionContext actionContext, @NotNull WizardPanel current) throws IOException {
        // A view id is written only when finishing from the view panel with a show-view reaction.
        // A context mapping is recorded only when the filter has a key and the custom key differs
        // from it; equal keys add no mapping.
        if (current == selectReactionView && currentReaction instanceof ShowViewReaction) {
            ((ShowViewReaction) currentReaction).setViewId(selectReactionView.getCurrentView().getFullyQualifiedId());
            String outputKey = filter.getKey();
            if (outputKey != null) {
                String customKey = selectReactionView.getCustomKey();
                if (customKey != null && !customKey.equals(outputKey)) {
                    newAction.setGeneratedContextMapping(outputKey, customKey);
                }
            }
        } 
        newAction.setReaction(currentReaction);
        // Marks the wizard as finished so getAction's precondition holds.
        done = true;
        return null;
    }

    @Override
    @NotNull
    public Action getAction() {
        assert done: "This method can only be invoked after the wizard has finished";
        return newAction;
    }

    private WizardPanel getSelectReactionContextPanel(@NotNull ComponentContext componentContext) {
        // When the component exposes no generated context for this action id, there is nothing to
        // map, so the context panel is skipped and the view panel is returned directly.
        if (viewComponent.getInfo().getGeneratedContextForInput(filter.getActionId()).isEmpty()) {
            return getSelectReactionViewPanel(componentContext);
        }
        // The filter is re-initialised on every visit, even when the cached panel is reused, so it
        // reflects the current context.
        filter.init(componentContext);
        if (selectReactionContextPanel == null) {
            selectReactionContextPanel = new SelectReactionContextPanel(filter);
        }
        return selectReactionContextPanel;
    }

    private WizardPanel getSelectReactionViewPanel(@NotNull ComponentContext componentContext) {
        if (currentReaction instanceof ShowViewReaction) {
            viewId = ((ShowViewReaction)currentReaction).getViewId();
        }
        // For dwell actions the popup gets the remembered view id, which the new panel below reads
        // back from currentReaction as its preselected view.
        if (StringUtils.containsIgnoreCase(action.getId(), "dwell")) {
            ((PopupReaction)currentReaction).setViewId(viewId);
        }
        filter.init(componentContext);
        // Unlike the other panels, this one is rebuilt on every call, so it picks up the current
        // filter type and key.
        selectReactionView = new SelectTypeViewPanel(wizardPath, ((ShowViewReaction)currentReaction).getViewId(), filter, filter.getTypeInfo(), false, true);

        ConfigDataObject config = viewComponent.getConfiguration();
        String compId = viewComponent.getInfo().getId();
        Object obj;
        // The sample object given to the panel depends on the component id: metrics wrapper uses
        // the first metric, report-text uses "text", label uses "item", key-value uses the context
        // "inputObject", and all others use "rows".
        if ("wcf.metrics-wrapper".equals(compId)) {
            // check if context key has the word parent in it 
            // if so determine current metric's parent, otherwise use the metric itself 
            String key = filter.getKey();
            // A context key such as "parentId" contains "parent", so the panel is given the
            // metric's parents instead of the metric and returns early.
            if (key != null && StringUtils.containsIgnoreCase(key, "parent")) {
                selectReactionView.initialize(componentContext, "", MetricsWrapperCustomLogic.determineMetricParents(config, componentContext));
                return selectReactionView;
            }
            obj = config.getList("metrics").get(0);
        } else if ("wcf.report-text".equals(compId)) {
            obj = config.get("text");
        } else if ("wcf.label".equals(compId)) {
            obj = config.get("item");
        } else if ("wcf.key-value".equals(compId)) {
            obj = viewComponent.getContext().get("inputObject");
        } else {
            obj = config.get("rows");
        }
        // If evaluation fails, the error is logged and no object is passed to the panel.
        if (obj instanceof RuntimeValue) {
            try {
                // the panel works with the evaluated value, not the runtime value itself
                obj = ((RuntimeValue) obj).getValue(componentContext);
            } catch (RuntimeValueException e) {
                LOG.error("Failed to evaluate runtime value", e);
                obj = null;
            }
        } 
        // obj may be null here, either because the configuration had no entry or because
        // evaluation failed.
        selectReactionView.initialize(componentContext, "", obj);
        return selectReactionView;
    }

    private WizardPanel getSelectReactionPanel() {
        if (selectReaction == null) {
            selectReaction = new SelectReactionPanel(reaction, action.getId(), viewComponent.getInfo());
        }
        return selectReaction;
    }

    private WizardPanel getExternalURLPanel() {
        if (configExternalURL == null) {
            configExternalURL = new ConfigExternalURLPanel((ExternalUrlReaction) currentReaction, wizardPath);
        }
        return configExternalURL;
    }
}
