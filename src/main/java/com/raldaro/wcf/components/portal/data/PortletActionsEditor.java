/*
 * Lists each portal action of the portlet's component with its current reaction and a button that
 * fires "configure". That action builds a wizard around the action as it stands, and
 * "reactionConfigured" stores the wizard's result in a pending map keyed by action id. Pending
 * actions take precedence over the flow's, both when rendered and when configured again.
 * submitChanges writes them into the view's flow, replacing any action with the same id, and
 * revertChanges drops them and the open wizard.
 */
package com.raldaro.wcf.components.portal.data;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentAction;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.impl.ActionImpl;
import com.raldaro.wcf.core.module.flow.impl.FlowImpl;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.portal.frames.ConfigPortletReactionDirector;
import com.raldaro.wcf.portal.frames.WizardDirectorFactory;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The actions tab of a portlet's editor: the portal actions of the portlet's component with the
 * reaction each has, and a wizard that configures a reaction. Configured reactions take effect
 * in the view's flow on submitChanges, and revertChanges drops them.
 */
public class PortletActionsEditor extends AbstractContainer {
    private static final I18n I18N = I18n.getInstance("com.raldaro.wcf.components.portal");
    private static final String ID = "actionsEditor";
    private static final String WIZARD_ID = "configReaction";

    private final ViewComponent viewComponent;
    /** The actions configured since the last submit or revert, by id. */
    private final Map<String, Action> configured = new LinkedHashMap<String, Action>();
    /**
     * Null while no wizard is open; set by processConfigure and cleared by
     * processReactionConfigured and revertChanges.
     */
    private Wizard wizard;

    public PortletActionsEditor(@NotNull ViewComponent viewComponent, @NotNull String portletPath, @NotNull String parentPath) {
        super(ID, parentPath);
        this.viewComponent = viewComponent;
    }

    @Override
    @Nullable
    public Component getComponent(@NotNull String componentId) {
        // While no wizard is open, the wizard id resolves to null instead of reaching the
        // superclass.
        return WIZARD_ID.equals(componentId) ? wizard : super.getComponent(componentId);
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.append("<table class=\"portletActions\">");
        for (ComponentAction componentAction : viewComponent.getInfo().getPortalActions()) {
            String actionId = componentAction.getName();
            // getAction never returns null; an action with no stored state gets a fresh Action
            // with no reaction, so the cell shows "noReaction".
            Reaction reaction = getAction(actionId).getReaction();
            // Names and summaries are HTML-escaped for the table, and the path and action id are
            // JavaScript-escaped for the onclick string.
            out.append("<tr><td>").append(StringEscapeUtils.escapeHtml(viewComponent.getInfo().getActionName(locale, actionId)))
                .append("</td><td>")
                .append(reaction == null ? I18N.getHtmlString(locale, "noReaction") : StringEscapeUtils.escapeHtml(reaction.getShortSummary(locale)))
                .append("</td><td>");
            // Each button's id is the guid, '_' and the action id, and a click sends "configure"
            // with that action id.
            RenderUtils.renderButton(out, I18N, locale, guid + '_' + actionId, "configureReaction",
                    "Portal.fireAction('" + StringEscapeUtils.escapeJavaScript(path) + "', '_action=configure&actionId="
                            + StringEscapeUtils.escapeJavaScript(actionId) + "', event)", false, null);
            out.append("</td></tr>");
        }
        out.append("</table>");
    }

    /** Opens the wizard that configures the reaction of the action ("actionId"). */
    @ProcessAction("configure")
    public String processConfigure(@NotNull ActionContext actionContext) {
        String actionId = actionContext.getParameter("actionId");
        // The buttons rendered above always send actionId.
        assert actionId != null : "Missing 'actionId' parameter";
        WizardDirectorFactory factory = Registry.getInstance(WizardDirectorFactory.class);
        // The director's path is this editor's path plus "/configReaction", the wizard's id, which
        // getComponent resolves to the wizard. A pending action is handed over in preference to
        // the flow's, so configuring again starts from the unsaved choices.
        ConfigPortletReactionDirector director = factory.createConfigPortletReactionDirector(path + '/' + WIZARD_ID, viewComponent,
                getAction(actionId), actionContext.getUserModule());
        wizard = new Wizard(path, WIZARD_ID, I18N, "configReaction", "70", "40", "function(form) { form.done = true }", director);
        return wizard.getPath();
    }

    /** Takes the reaction the finished wizard configured. */
    @ProcessAction("reactionConfigured")
    @Nullable
    public String processReactionConfigured(@NotNull ActionContext actionContext) {
        if (wizard != null) {
            // The director returns the action it configured, whose id keys the pending map.
            Action action = ((ConfigPortletReactionDirector) wizard.getDirector()).getAction();
            // A second configuration of the same action replaces the first one in the map.
            configured.put(action.getId(), action);
            wizard = null;
        }
        // With no open wizard, e.g. after revertChanges, nothing is taken and only this editor's
        // path is returned.
        return path;
    }

    /** Fields of the tab: the reactions are set through the wizard, so there are none to take. */
    public void processField(@NotNull ComponentContext componentContext, @NotNull String name, @Nullable String value) {
    }

    /** Puts the configured actions into the view's flow, in place of the actions they configure. */
    public void submitChanges(@NotNull ActionContext actionContext) {
        View view = viewComponent.getView();
        Flow flow = view.getFlow();
        // A flow is created only when there is something to put into it; with no flow and nothing
        // configured the loop below does not run.
        if (flow == null && !configured.isEmpty()) {
            flow = new FlowImpl();
            view.setFlow(flow);
        }
        for (Action action : configured.values()) {
            // An action with the same id is removed before the new one is added, so the flow keeps
            // one action per id.
            Action old = flow.getAction(action.getId());
            if (old != null) {
                flow.getActions().remove(old);
            }
            flow.addAction(action);
        }
        // Cleared so that a later submit does not apply the same actions again.
        configured.clear();
    }

    /** Drops the configured actions. */
    public void revertChanges(@NotNull ActionContext actionContext) {
        configured.clear();
        // Closing the wizard too means a later reactionConfigured takes nothing.
        wizard = null;
    }

    @NotNull
    private Action getAction(@NotNull String actionId) {
        // Lookup order is the pending map, then the view's flow, then a new action with only the
        // id set. That new action is not added to the flow here.
        Action action = configured.get(actionId);
        if (action == null) {
            Flow flow = viewComponent.getView().getFlow();
            action = flow == null ? null : flow.getAction(actionId);
        }
        if (action == null) {
            action = new ActionImpl();
            action.setId(actionId);
        }
        return action;
    }
}
