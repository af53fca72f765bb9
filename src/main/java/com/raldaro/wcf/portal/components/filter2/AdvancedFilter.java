package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.ProcessAction;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The advanced filter: the rules of the model's query and, when the model offers it, its order and top N. The actions of the
 * rules answer with the JSON header "X-JSON" when they have something to tell.
 */
public class AdvancedFilter extends AbstractContainer {

    @NotNull
    protected final AdvancedFilterModel model;

    @NotNull
    protected final FilterRulesSection filterRulesSection;

    /** The order and top N, or <code>null</code> when the model does not offer them. */
    @Nullable
    protected final OrderBySection orderBySection;

    public AdvancedFilter(@NotNull String parentPath, @NotNull AdvancedFilterModel model) {
        super("advancedFilter", parentPath);
        this.model = model;
        filterRulesSection = new FilterRulesSection(path, model);
        addComponent(filterRulesSection);
        orderBySection = model.isDisplayTopN() ? new OrderBySection(path, model) : null;
        if (orderBySection != null) {
            addComponent(orderBySection);
        }
    }

    @Override
    public Component getComponent(@NotNull String componentId) {
        Component component = super.getComponent(componentId);
        if (component == null && componentId.endsWith("Tree")) {
            component = filterRulesSection.getComponent(componentId);
            if (component == null && orderBySection != null) {
                component = orderBySection.getComponent(componentId);
            }
        }
        return component;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        if (orderBySection != null && model.isDisplayTopNFirst()) {
            orderBySection.render(renderContext);
        }
        filterRulesSection.render(renderContext);
        if (orderBySection != null && !model.isDisplayTopNFirst()) {
            orderBySection.render(renderContext);
        }
    }

    /**
     * Writes the checks of the form's fields; the rules take any text as a value, so there are none.
     */
    public void renderValidators(@NotNull RenderContext renderContext) throws IOException {
    }

    /**
     * Writes the options of the filter's script object (without braces), so a subclass may add its own.
     *
     * @param uid The id of the filter's element, or <code>null</code> for the filter's own.
     */
    public void renderOptions(@NotNull RenderContext renderContext, @Nullable String uid) throws IOException {
        renderContext.getScriptOut().append("filterId: '").append(StringEscapeUtils.escapeJavaScript(uid == null ? guid : uid))
                .append("', path: '").append(StringEscapeUtils.escapeJavaScript(path)).append('\'');
    }

    /** Reads the rules, order and top N of the form into the model's query. */
    public void processFields(@NotNull ComponentContext componentContext) {
        filterRulesSection.processFields(componentContext);
        if (orderBySection != null) {
            orderBySection.processFields(componentContext, model.getFilterQuery());
        }
    }

    @ProcessAction("toggleMatchSelection")
    public String processToggleMatchSelection(@NotNull ActionContext actionContext) {
        filterRulesSection.processMatchSelection(actionContext);
        filterRulesSection.updateFilterQuery(actionContext, model.getFilterQuery());
        return null;
    }

    @ProcessAction("toggleMatch")
    public String processToggleMatch(@NotNull ActionContext actionContext) {
        StringBuilder reply = new StringBuilder(64);
        return reply(actionContext, reply, filterRulesSection.processToggleMatch(actionContext, reply));
    }

    @ProcessAction("updateRule")
    public String processUpdateRule(@NotNull ActionContext actionContext) {
        StringBuilder reply = new StringBuilder(64);
        return reply(actionContext, reply, filterRulesSection.processUpdateRule(actionContext, reply));
    }

    @ProcessAction("changePath")
    public String processChangePath(@NotNull ActionContext actionContext) {
        StringBuilder reply = new StringBuilder(64);
        return reply(actionContext, reply, filterRulesSection.processChangePath(actionContext, reply));
    }

    @ProcessAction("changeOperator")
    public String processChangeOperator(@NotNull ActionContext actionContext) {
        StringBuilder reply = new StringBuilder(64);
        return reply(actionContext, reply, filterRulesSection.processChangeOperator(actionContext, reply));
    }

    @ProcessAction("changeValue")
    public String processChangeValue(@NotNull ActionContext actionContext) {
        StringBuilder reply = new StringBuilder(64);
        return reply(actionContext, reply, filterRulesSection.processChangeValue(actionContext, reply));
    }

    /** Sets the query's condition from the rules, and sends the reply of the rules when they have one. */
    @Nullable
    private String reply(@NotNull ActionContext actionContext, @NotNull StringBuilder reply, @Nullable String renderPath) {
        filterRulesSection.updateFilterQuery(actionContext, model.getFilterQuery());
        if (reply.length() > 0) {
            actionContext.addHeader("X-JSON", reply.append('}').toString());
        }
        return renderPath;
    }
}
