package com.raldaro.wcf.components.portal.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.QuestionAssociation;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kinds of portlet that can be added for objects of a type: a metric chart, a table of a list
 * or the properties of one object, a view of the type, or the answer of a question.
 */
public enum AddOption {
    metric, table, property, view, question;

    /** The options that objects of the type, in a list or alone, offer. */
    @NotNull
    public static Set<AddOption> getOptionsForTypeAndList(@NotNull ComponentContext componentContext, @NotNull Type type,
                                                          boolean isList, @Nullable List<DomainAssociation> domains,
                                                          @Nullable Filter<View> filter) {
        Set<AddOption> options = EnumSet.noneOf(AddOption.class);
        if (TypeSupport.hasMetric(type)) {
            options.add(metric);
        }
        if (!type.getPublicProperties().isEmpty()) {
            options.add(isList ? table : property);
        }
        if (ModuleManager.hasViewsForType(type, componentContext.getUser(), componentContext.getUserModuleName(), filter)) {
            options.add(view);
        }
        if (domains != null && !getQuestionsForTypeAndList(type, isList, domains).isEmpty()) {
            options.add(question);
        }
        return options;
    }

    /**
     * The questions of the domains whose primary input takes objects of the type, in a list or
     * alone.
     */
    @NotNull
    public static Set<QuestionAssociation> getQuestionsForTypeAndList(@NotNull Type type, boolean isList,
                                                                      @NotNull List<DomainAssociation> domains) {
        Set<String> domainIds = new HashSet<String>();
        for (DomainAssociation domain : domains) {
            domainIds.add(domain.getFullyQualifiedId());
        }
        Set<QuestionAssociation> questions = new LinkedHashSet<QuestionAssociation>();
        for (Module module : ModuleManager.getModules()) {
            for (Association association : module.getAssociations()) {
                if (!(association instanceof QuestionAssociation)) {
                    continue;
                }
                QuestionAssociation q = (QuestionAssociation) association;
                if (!domainIds.contains(q.getDomainID())) {
                    continue;
                }
                ContextInput input = q.getPrimaryContextInput();
                if (input == null || input.getValueType() == null
                    || !TypeSupport.isAssignableFrom(input.getValueType(), type)) {
                    continue;
                }
                TriState list = input.getList();
                if (list == TriState.INDETERMINATE || (list == TriState.TRUE) == isList) {
                    questions.add(q);
                }
            }
        }
        return questions;
    }
}
