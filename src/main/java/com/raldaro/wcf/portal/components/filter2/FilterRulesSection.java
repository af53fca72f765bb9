package com.raldaro.wcf.portal.components.filter2;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.conditions.ConditionComparisonImpl;
import com.raldaro.wcf.core.conditions.ConditionsAndImpl;
import com.raldaro.wcf.core.conditions.ConditionsOrImpl;
import com.raldaro.wcf.core.data.FilterQuery;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.query.ConditionsOr;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.DataPath;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.AbstractContainer;
import com.raldaro.wcf.portal.components.tree.Tree;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rules of an advanced filter: each compares a path of the filtered objects (chosen from the model's left-hand side tree)
 * by an operator with a value; the rules must all match, or any one. The rules become the condition of the model's query.
 * Request parameters: "rule" (the index of the rule changed; the index past the last adds one), "path", "operator", "value" and
 * "match" ("all" or "any").
 */
public class FilterRulesSection extends AbstractContainer {

    private static final String ID = "filterRules";

    private static final String MATCH_ANY = "any";

    private final AdvancedFilterModel model;

    private final Tree lhsTree;

    private final List<Rule> rules = new ArrayList<Rule>();

    private boolean matchAll = true;

    FilterRulesSection(@NotNull String parentPath, @NotNull AdvancedFilterModel model) {
        super(ID, parentPath);
        this.model = model;
        lhsTree = new Tree(path, "lhsTree", model.getLHSTreeModel());
        addComponent(lhsTree);
        loadRules(model.getFilterQuery().getCondition());
    }

    /**
     * Returns whether rules may compare values of a type: the values that are no data objects.
     */
    public static boolean isSupported(@Nullable Type type) {
        return type != null && !TypeSupport.isDataObject(type);
    }

    private void loadRules(@Nullable Condition condition) {
        Collection<? extends Condition> conditions;
        if (condition instanceof ConditionsOr) {
            matchAll = false;
            conditions = ((ConditionsOr) condition).getConditions();
        } else if (condition instanceof ConditionsAnd) {
            conditions = ((ConditionsAnd) condition).getConditions();
        } else {
            conditions = condition == null ? new ArrayList<Condition>() : java.util.Collections.singletonList(condition);
        }
        for (Condition c : conditions) {
            if (c instanceof ConditionComparison && ((ConditionComparison) c).getLHS() instanceof Path) {
                ConditionComparison comparison = (ConditionComparison) c;
                Object rhs = comparison.getRHS();
                rules.add(new Rule(((Path) comparison.getLHS()).getPath(), comparison.getOperator(), rhs == null ? "" : String.valueOf(rhs)));
            }
        }
    }

    /** Returns the condition that an object's name is the given one. */
    @NotNull
    public Condition getSimpleNameCondtion(@NotNull ComponentContext componentContext, @NotNull String name) {
        return new ConditionComparisonImpl(new DataPath("name"), ComparisonOperator.equals, name);
    }

    /** Sets the condition of the query from the rules that name a path. */
    public void updateFilterQuery(@NotNull ComponentContext componentContext, @NotNull FilterQuery filterQuery) {
        List<Condition> conditions = new ArrayList<Condition>();
        for (Rule rule : rules) {
            if (StringUtils.isNotEmpty(rule.path)) {
                conditions.add(new ConditionComparisonImpl(new DataPath(rule.path), rule.operator, rule.value));
            }
        }
        Condition[] array = conditions.toArray(new Condition[conditions.size()]);
        filterQuery.setCondition(array.length == 0 ? null : array.length == 1 ? array[0]
                : matchAll ? new ConditionsAndImpl(array) : new ConditionsOrImpl(array));
    }

    /** Reads the rules and the match of the form, and sets the query's condition. */
    public void processFields(@NotNull ComponentContext componentContext) {
        String[] paths = componentContext.getParameterValues("path");
        String[] operators = componentContext.getParameterValues("operator");
        String[] values = componentContext.getParameterValues("value");
        if (paths != null) {
            rules.clear();
            for (int i = 0; i < paths.length; i++) {
                if (StringUtils.isEmpty(paths[i])) {
                    continue;
                }
                rules.add(new Rule(paths[i], operator(operators != null && i < operators.length ? operators[i] : null),
                        values != null && i < values.length ? values[i] : ""));
            }
        }
        processMatchSelection(componentContext);
        updateFilterQuery(componentContext, model.getFilterQuery());
    }

    /** Reads whether all rules or any one must match. */
    public void processMatchSelection(@NotNull ComponentContext componentContext) {
        String match = componentContext.getParameter("match");
        if (match != null) {
            matchAll = !MATCH_ANY.equals(match);
        }
    }

    /** Switches between all rules and any one, and tells the match in the reply. */
    @Nullable
    public String processToggleMatch(@NotNull ActionContext actionContext, @NotNull StringBuilder reply) {
        matchAll = !matchAll;
        reply.append("{\"match\":\"").append(matchAll ? "all" : MATCH_ANY).append('"');
        return null;
    }

    /** Sets a rule (or adds one) from the path, operator and value given; the section is shown again. */
    @Nullable
    public String processUpdateRule(@NotNull ActionContext actionContext, @NotNull StringBuilder reply) {
        Rule rule = getRule(actionContext);
        if (rule == null) {
            return null;
        }
        String p = actionContext.getParameter("path");
        if (p != null) {
            rule.path = p;
        }
        rule.operator = operator(actionContext.getParameter("operator"));
        String value = actionContext.getParameter("value");
        rule.value = value == null ? "" : value;
        return path;
    }

    /** Sets the path of a rule; the section is shown again, for the operators of the path's type. */
    @Nullable
    public String processChangePath(@NotNull ActionContext actionContext, @NotNull StringBuilder reply) {
        Rule rule = getRule(actionContext);
        if (rule == null) {
            return null;
        }
        String p = actionContext.getParameter("path");
        rule.path = p == null ? "" : p;
        return path;
    }

    /** Sets the operator of a rule. */
    @Nullable
    public String processChangeOperator(@NotNull ActionContext actionContext, @NotNull StringBuilder reply) {
        Rule rule = getRule(actionContext);
        if (rule != null) {
            rule.operator = operator(actionContext.getParameter("operator"));
        }
        return null;
    }

    /** Sets the value of a rule. */
    @Nullable
    public String processChangeValue(@NotNull ActionContext actionContext, @NotNull StringBuilder reply) {
        Rule rule = getRule(actionContext);
        if (rule != null) {
            String value = actionContext.getParameter("value");
            rule.value = value == null ? "" : value;
        }
        return null;
    }

    /** Returns the rule of the "rule" index; the index past the last adds a rule. */
    @Nullable
    private Rule getRule(@NotNull ComponentContext componentContext) {
        String index = componentContext.getParameter("rule");
        if (index == null || !StringUtils.isNumeric(index) || index.length() == 0) {
            return null;
        }
        int i = Integer.parseInt(index);
        if (i == rules.size()) {
            String defaultPath = model.getDefaultNodeId(componentContext);
            rules.add(new Rule(defaultPath == null ? "" : defaultPath, ComparisonOperator.equals, ""));
        }
        return i < rules.size() ? rules.get(i) : null;
    }

    @NotNull
    private static ComparisonOperator operator(@Nullable String name) {
        for (ComparisonOperator operator : ComparisonOperator.values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return ComparisonOperator.equals;
    }

    public void render(@NotNull RenderContext renderContext) throws IOException {
        Writer out = renderContext.getOut();
        Locale locale = renderContext.getLocale();
        out.append("<div id=\"").append(guid).append("\" class=\"filterRules\"><select name=\"match\">");
        out.append("<option value=\"all\"").append(matchAll ? " selected=\"selected\"" : "").append('>')
                .append(Constants.I18N.getHtmlString(locale, "matchAll")).append("</option>");
        out.append("<option value=\"any\"").append(matchAll ? "" : " selected=\"selected\"").append('>')
                .append(Constants.I18N.getHtmlString(locale, "matchAny")).append("</option></select><table>");
        for (Rule rule : rules) {
            renderRule(out, renderContext, rule);
        }
        renderRule(out, renderContext, new Rule("", ComparisonOperator.equals, ""));
        out.append("</table><div class=\"lhsTree\" style=\"display: none\">");
        lhsTree.render(renderContext);
        out.append("</div></div>");
    }

    private void renderRule(@NotNull Writer out, @NotNull RenderContext renderContext, @NotNull Rule rule) throws IOException {
        String text = rule.path.length() == 0 ? "" : model.getLHSNodeValue(rule.path, renderContext);
        out.append("<tr><td><input type=\"hidden\" name=\"path\" value=\"").append(StringEscapeUtils.escapeHtml(rule.path))
                .append("\"/><input type=\"text\" readonly=\"readonly\" class=\"popupField\" value=\"")
                .append(StringEscapeUtils.escapeHtml(text == null ? "" : text)).append("\"/></td><td><select name=\"operator\">");
        for (ComparisonOperator operator : ComparisonOperator.values()) {
            out.append("<option value=\"").append(operator.name()).append('"').append(operator == rule.operator ? " selected=\"selected\"" : "")
                    .append('>').append(Constants.I18N.getHtmlString(renderContext.getLocale(), "operator." + operator.name())).append("</option>");
        }
        out.append("</select></td><td><input type=\"text\" name=\"value\" value=\"").append(StringEscapeUtils.escapeHtml(rule.value))
                .append("\"/></td></tr>");
    }

    /** A rule: the path compared, the operator and the value. */
    private static class Rule {
        private String path;
        private ComparisonOperator operator;
        private String value;

        private Rule(@NotNull String path, @NotNull ComparisonOperator operator, @NotNull String value) {
            this.path = path;
            this.operator = operator;
            this.value = value;
        }
    }
}
