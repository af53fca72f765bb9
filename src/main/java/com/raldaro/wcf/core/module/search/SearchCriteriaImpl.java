/*
 * Decides which module items (views, queries, functions, renderers, tasks, entities, definitions,
 * types, files) match a search, adding a SearchResult for each to a caller's list and notifying
 * listeners. The constructor classifies the filter once: with no advanced condition, checks run
 * filter.acceptSimple over names and ids; otherwise the condition's top-level parts are tested one
 * by one, joined as AND or OR. Each public matchesX method picks its mode from advancedFilterAll,
 * gathers matched SearchAttribute values and passes them to createSearchResult, which records only
 * non-empty sets. Deprecated items stay hidden unless user settings or a deprecation condition
 * allow them.
 */
package com.raldaro.wcf.core.module.search;

import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.FileModuleItem;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleSearchListener;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.SearchAttribute;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.renderer.RendererInfo;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.types.ModuleNamespace;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.Path;
import com.raldaro.wcf.data.query.Condition;
import com.raldaro.wcf.data.query.ConditionComparison;
import com.raldaro.wcf.data.query.ConditionInRange;
import com.raldaro.wcf.data.query.ConditionsAnd;
import com.raldaro.wcf.data.query.ConditionsOr;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.ComparisonEvaluator;
import com.raldaro.wcf.datasupport.query.InRangeEvaluator;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All matching state except the listener list is fixed in the constructor, so one instance answers
 * one filter under one user's settings.
 */
public class SearchCriteriaImpl implements SearchCriteria {

    private static final Log LOG = LogFactory.getLog(SearchCriteriaImpl.class);

    /**
     * Initialized once with the class and used only to turn role names into localized names for
     * the TEXT check on views.
     */
    private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);

    /**
     * Unmodifiable view over the set passed in, not a copy, so later changes to the caller's set
     * show through getItemTypes.
     */
    private final Set<ModuleItemType> itemTypes;

    /**
     * Notified in registration order by every method that records a result; a listener added after
     * a result was recorded never hears of it.
     */
    private final List<ModuleSearchListener> searchListeners = new ArrayList<ModuleSearchListener>();

    /**
     * Supplies both the simple text test acceptSimple and the advanced condition read in the
     * constructor.
     */
    @NotNull
    private final SearchCriteria.Filter filter;

    /**
     * INDETERMINATE when the filter has no advanced condition (simple mode), TRUE when its
     * top-level condition is a ConditionsAnd so every evaluated condition must hold, and FALSE for
     * a ConditionsOr or a lone condition, where any recorded match suffices.
     */
    private final TriState advancedFilterAll;
    
    // filter.getAdvancedCondition() translated into discrete conditions
    private final List<Condition> conditions;
    
    /**
     * Conditions on MODULE_IDENTIFIER, filled only for a top-level AND so matchesModule can reject
     * a whole module before its items are visited; for OR or a single condition it stays empty.
     */
    private final List<Condition> moduleConditions;
    
    /**
     * True if any condition tests an attribute that advancedMatchesType can check, letting
     * advancedMatchesTypes skip a module's types entirely.
     */
    private final boolean hasTypeCondition;
    
    /**
     * Read once from the user's custom settings; deprecated items are left out of results unless
     * this is true.
     */
    private final boolean showDeprecated;

    /**
     * userModuleName selects whose CustomSettings decide showDeprecated; the filter is kept for
     * all later simple-mode checks.
     */
    public SearchCriteriaImpl(@NotNull Set<ModuleItemType> itemTypes, @NotNull SearchCriteria.Filter filter, @NotNull String userModuleName) {

        this.itemTypes = Collections.unmodifiableSet(itemTypes);

        this.filter = filter;

        // A null advanced condition selects simple mode, with both condition lists empty.
        Condition condition = filter.getAdvancedCondition();
        if (condition == null) {
            advancedFilterAll = TriState.INDETERMINATE;
            
            conditions = Collections.emptyList();
            moduleConditions = Collections.emptyList();
        } else {
            // Only the outermost condition is split; a ConditionsAnd or ConditionsOr nested inside
            // stays one element, and getLHS later returns null for it, so every per-item loop
            // skips it.
            if (condition instanceof ConditionsAnd) {
                advancedFilterAll = TriState.TRUE;
            } else {
                advancedFilterAll = TriState.FALSE;
            }
            
            // Example: AND(MODULE_IDENTIFIER equals m, TEXT contains x) keeps both conditions in
            // order, and moduleConditions holds just the first.
            if (advancedFilterAll == TriState.TRUE) {
                ConditionsAnd and = (ConditionsAnd) condition;
                conditions = Collections.unmodifiableList(and.getConditions());
                moduleConditions = getModuleConditions(conditions);
            } else if (condition instanceof ConditionsOr) {
                ConditionsOr or = (ConditionsOr) condition;
                conditions = Collections.unmodifiableList(or.getConditions());
                moduleConditions = Collections.emptyList();
            } else {
                // A single condition behaves like a one-part OR: advancedFilterAll is FALSE, so a
                // miss is no early rejection, yet a result still needs that condition to record a
                // match.
                conditions = Collections.unmodifiableList(Collections.singletonList(condition));
                moduleConditions = Collections.emptyList();
            }
        }
        
        // In simple mode the empty list makes this false; it is consulted only by
        // advancedMatchesTypes.
        hasTypeCondition = hasTypeCondition(conditions);
        
        CustomSettings customSettings = CustomSettings.getUserSettings(userModuleName);
        // A missing option yields null, which is not equal to Boolean.TRUE, so by default
        // deprecated items are hidden.
        showDeprecated = customSettings.getOptions().get("showDeprecatedDefinitions") == Boolean.TRUE;
    }

    /**
     * Keeps, in order, the conditions whose attribute is MODULE_IDENTIFIER; conditions getLHS
     * cannot read give null and are dropped.
     */
    private static List<Condition> getModuleConditions(List<Condition> conditions) {
        final List<Condition> mConditions = new ArrayList<Condition>(conditions.size());
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == SearchAttribute.MODULE_IDENTIFIER) {
                mConditions.add(condition);
            }
        }
        return Collections.unmodifiableList(mConditions);
    }

    /**
     * Returns at the first condition on MODULE_ITEM_IDENTIFIER, MODULE_IDENTIFIER, TEXT or
     * COMMENTS, the four attributes advancedMatchesType evaluates; an empty list gives false.
     */
    private static boolean hasTypeCondition(List<Condition> conditions) {
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs != null) {
                switch (lhs) {
                case MODULE_ITEM_IDENTIFIER:
                case MODULE_IDENTIFIER:
                case TEXT:
                case COMMENTS:
                    return true;
                default:
                }
            }
        }
        return false;
    }

    @Override
    @NotNull
    public Set<ModuleItemType> getItemTypes() {
        return itemTypes;
    }

    /**
     * Pre-filter for a whole module: only under a top-level AND does it test moduleConditions,
     * requiring each to hold; in simple mode or under OR it accepts every module and leaves module
     * checks to the per-item methods.
     */
    @Override
    public boolean matchesModule(@NotNull Module module, @NotNull Locale locale) {
        if (advancedFilterAll == TriState.TRUE) {
            for (Condition condition : moduleConditions) {
                if (!matchesModule(module, condition, locale)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * A module matches when the comparison holds for either its fully qualified id or its
     * localized display name. A DataSourceException counts as a match so an unsupported condition
     * does not exclude the module, in line with the item loops, which skip such conditions.
     */
    private static boolean matchesModule(Module module, Condition condition, Locale locale) {
        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
            + condition.getClass().getName();
        
        try {
            ConditionComparison c = (ConditionComparison) condition;
            if (evaluateComparison(c, module.getFullyQualifiedId())
                || evaluateComparison(c, module.getDisplayName(locale))) {
                return true;
            }
        } catch (DataSourceException e) {
            // only log unsupported or invalid conditions and ignore them
            LOG.warn("ignoring condition, unable to check match for module: "
                + module.getFullyQualifiedId() + " msg: " + e.getMessage());
            return true;
        }
        
        return false;
    }
    
    @Override
    public void matchesView(@NotNull View view, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesView(view, results, locale);
            return;
        }
        
        // The returned set is mutable, so the component check below can add COMPONENT to it;
        // simple mode thus ORs identifier and component matches.
        final Set<SearchAttribute> matches = matchesEntity(view, locale);
        if (matches == null) {
            return;
        }

        // A view whose component id is unknown to ComponentManager just skips the component test.
        ComponentInfo info = ComponentManager.getViewComponentInfo(view.getComponentId());
        if (info != null) {
            matchesComponent(info.getDisplayName(locale), matches, locale);
        }

        createSearchResult(view, results, matches);
    }

    /**
     * Evaluates each top-level condition against the view and records matched attributes.
     * Conditions getLHS cannot read, that come back INDETERMINATE, or that throw
     * DataSourceException are skipped without affecting the outcome. Under AND the first evaluated
     * miss ends the method with no result; under OR misses are ignored and the view is added if
     * anything matched.
     */
    private void advancedMatchesView(View view, List<SearchResult> results,
            Locale locale) {
        boolean deprecatedConditionFound = false;
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc = false;
            try {
                switch (lhs) {
                // A COMPONENT condition on a view whose component is unknown leaves rc false,
                // which under AND rejects the view.
                case COMPONENT:
                    ComponentInfo info = ComponentManager.getViewComponentInfo(view.getComponentId());
                    if (info != null) {
                        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                            + condition.getClass().getName();
                        rc = advancedMatchesComponent((ConditionComparison) condition, info.getDisplayName(locale),
                            matches);
                    }
                    break;
                case TEXT:
                    assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                        + condition.getClass().getName();
                    ConditionComparison c = (ConditionComparison) condition;
                    rc = advancedMatchesViewText(view, c, matches, locale);
                    break;
                // Falls through on purpose: the flag notes that the query decides deprecation
                // itself, and the condition is then evaluated like any other entity attribute.
                case DEPRECATED:
                    deprecatedConditionFound = true;
                default:
                    // Example: a MODULE_IDENTIFIER condition passes through here to
                    // advancedMatchesDefinitionAttributes, which tests the view's module.
                    TriState triState = advancedMatchesEntityAttributes(view, condition, lhs, matches, locale);
                    if (triState == TriState.INDETERMINATE) {
                        // INDETERMINATE means views have no check for this attribute, so the
                        // condition neither matches nor rejects.
                        continue;
                    }
                    rc = triState == TriState.TRUE;
                    break;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for view: "
                    + view.getId() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        // Without an explicit deprecation condition the user's showDeprecated setting applies;
        // with one, a deprecated view that satisfied the conditions is kept.
        if (!deprecatedConditionFound) {
            if (!checkEntityForDeprecated(view)) {
                return;
            }
        }

        createSearchResult(view, results, matches);
    }

    /**
     * TEXT on a view is searched, in order, in its purposes' localized names, its custom purposes,
     * and the localized names of its relevant and then allowed roles; the first hit records TEXT
     * and stops.
     */
    private static boolean advancedMatchesViewText(View view, ConditionComparison c,
            Set<SearchAttribute> matches, Locale locale) throws DataSourceException {
        Set<View.Purpose> purposes = view.getPurposes();
        for (View.Purpose purpose : purposes) {
            if (evaluateComparison(c, purpose.getDisplayName(locale))) {
                matches.add(SearchAttribute.TEXT);
                return true;
            }
        }
        Collection<String> customPurposes = view.getCustomPurposes();
        for (String customPurpose : customPurposes) {
            if (evaluateComparison(c, customPurpose)) {
                matches.add(SearchAttribute.TEXT);
                return true;
            }
        }
        if (advancedCheckViewRoles(view.getRelevantRoles(), c, matches, locale)) {
            return true;
        }
        if (advancedCheckViewRoles(view.getAllowedRoles(), c, matches, locale)) {
            return true;
        }
        return false;
    }

    /**
     * Role names the RoleService cannot resolve are skipped, so an unknown role never matches and
     * never aborts the search.
     */
    private static boolean advancedCheckViewRoles(Set<String> roles, ConditionComparison c,
            Set<SearchAttribute> result, Locale locale) throws DataSourceException {
        for (String roleName : roles) {
            try {
                Role role = ROLE_SERVICE.getRole(roleName);
                if (evaluateComparison(c, role.getLocalizedName(locale))) {
                    result.add(SearchAttribute.TEXT);
                    return true;
                }
            } catch (RoleNotFoundException e) {
                continue;
            }
        }
        return false;
    }

    @Override
    public void matchesQuery(@NotNull QueryEntity query, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesQuery(query, results, locale);
            return;
        }
        
        final Set<SearchAttribute> matches = matchesEntity(query, locale);
        if (matches == null) {
            return;
        }

        // A DataSourceException here only forfeits the TEXT match; an identifier hit still yields
        // a result.
        try {
            Type resultsType = query.getResultsType();
            if (resultsType != null && filter.acceptSimple(resultsType.getName(locale), locale)) {
                matches.add(SearchAttribute.TEXT);
            }
        } catch (DataSourceException e) {
            // OK: just assume no match
        }

        createSearchResult(query, results, matches);
    }

    /**
     * Same loop as advancedMatchesView, but TEXT tests the localized name of the query's results
     * type, and COMPONENT reaches advancedMatchesDefinitionAttributes, which returns
     * INDETERMINATE, so it is skipped.
     */
    private void advancedMatchesQuery(QueryEntity query,
            List<SearchResult> results, Locale locale) {
        boolean deprecatedConditionFound = false;
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc = false;
            try {
                switch (lhs) {
                case TEXT:
                    Type type = query.getResultsType();
                    // A query without a results type leaves rc false; under AND that rejects it.
                    if (type != null) {
                        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                            + condition.getClass().getName();
                        rc = evaluateComparison((ConditionComparison) condition, type.getName(locale));
                        if (rc) {
                            matches.add(SearchAttribute.TEXT);
                        }
                    }
                    break;
                case DEPRECATED:
                    deprecatedConditionFound = true;
                default:
                    TriState triState = advancedMatchesEntityAttributes(query, condition, lhs, matches, locale);
                    if (triState == TriState.INDETERMINATE) {
                        continue;
                    }
                    rc = triState == TriState.TRUE;
                    break;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for query: "
                    + query.getId() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        if (!deprecatedConditionFound) {
            if (!checkEntityForDeprecated(query)) {
                return;
            }
        }

        createSearchResult(query, results, matches);
    }

    @Override
    public void matchesFunction(@NotNull Function function, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesFunction(function, results, locale);
            return;
        }
        
        final Set<SearchAttribute> matches = matchesEntity(function, locale);
        if (matches == null) {
            return;
        }

        String typeId = function.getOutputTypeId();
        assert typeId != null : "invalid assumption that saved functions have an outputTypeId";
        Type type = TypeRegistry.getType(typeId);
        if (type != null && filter.acceptSimple(type.getName(locale), locale)) {
            matches.add(SearchAttribute.TEXT);
        }

        createSearchResult(function, results, matches);
    }

    /**
     * Mirrors advancedMatchesQuery, taking the output type from TypeRegistry by id.
     */
    private void advancedMatchesFunction(Function function,
            List<SearchResult> results, Locale locale) {
        boolean deprecatedConditionFound = false;
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc = false;
            try {
                switch (lhs) {
                case TEXT:
                    String typeId = function.getOutputTypeId();
                    assert typeId != null : "invalid assumption that saved functions have an outputTypeId";
                    Type type = TypeRegistry.getType(typeId);
                    if (type != null) {
                        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                            + condition.getClass().getName();
                        rc = evaluateComparison((ConditionComparison) condition, type.getName(locale));
                        if (rc) {
                            matches.add(SearchAttribute.TEXT);
                        }
                    }
                    break;
                case DEPRECATED:
                    deprecatedConditionFound = true;
                default:
                    TriState triState = advancedMatchesEntityAttributes(function, condition, lhs, matches, locale);
                    if (triState == TriState.INDETERMINATE) {
                        continue;
                    }
                    rc = triState == TriState.TRUE;
                    break;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for function: "
                    + function.getId() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        if (!deprecatedConditionFound) {
            if (!checkEntityForDeprecated(function)) {
                return;
            }
        }

        createSearchResult(function, results, matches);
    }

    @Override
    public void matchesRenderer(@NotNull RendererEntity renderer, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesRenderer(renderer, results, locale);
            return;
        }
        
        final Set<SearchAttribute> matches = matchesEntity(renderer, locale);
        if (matches == null) {
            return;
        }

        RendererInfo info = RendererManager.getRendererInfo(renderer.getHandler());
        if (info != null) {
            matchesComponent(info.getDisplayName(locale), matches, locale);
        }

        createSearchResult(renderer, results, matches);
    }

    /**
     * Supports COMPONENT through the handler's RendererInfo and TEXT through the localized name of
     * the renderer's value type; other attributes go through the shared entity and definition
     * checks.
     */
    private void advancedMatchesRenderer(RendererEntity renderer,
            List<SearchResult> results, Locale locale) {
        boolean deprecatedConditionFound = false;
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc = false;
            try {
                switch (lhs) {
                case COMPONENT:
                    RendererInfo info = RendererManager.getRendererInfo(renderer.getHandler());
                    if (info != null) {
                        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                            + condition.getClass().getName();
                        rc = advancedMatchesComponent((ConditionComparison) condition, info.getDisplayName(locale),
                            matches);
                    }
                    break;
                case TEXT:
                    Type type = renderer.getValueType();
                    if (type != null) {
                        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                            + condition.getClass().getName();
                        rc = evaluateComparison((ConditionComparison) condition, type.getName(locale));
                        if (rc) {
                            matches.add(SearchAttribute.TEXT);
                        }
                    }
                    break;
                case DEPRECATED:
                    deprecatedConditionFound = true;
                default:
                    TriState triState = advancedMatchesEntityAttributes(renderer, condition, lhs, matches, locale);
                    if (triState == TriState.INDETERMINATE) {
                        continue;
                    }
                    rc = triState == TriState.TRUE;
                    break;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for renderer: "
                    + renderer.getId() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        if (!deprecatedConditionFound) {
            if (!checkEntityForDeprecated(renderer)) {
                return;
            }
        }

        createSearchResult(renderer, results, matches);
    }

    @Override
    public void matchesTask(@NotNull Task task, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesTask(task, results, locale);
            return;
        }
        
        final Set<SearchAttribute> matches = matchesEntity(task, locale);
        if (matches == null) {
            return;
        }

        ComponentInfo info = ComponentManager.getTaskComponentInfo(task.getComponentId());
        if (info != null) {
            matchesComponent(info.getDisplayName(locale), matches, locale);
        }

        createSearchResult(task, results, matches);
    }

    /**
     * Tasks have no TEXT case, so a TEXT condition falls to the default branch, comes back
     * INDETERMINATE and is skipped.
     */
    private void advancedMatchesTask(Task task,
            List<SearchResult> results, Locale locale) {
        boolean deprecatedConditionFound = false;
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc = false;
            try {
                switch (lhs) {
                case COMPONENT:
                    ComponentInfo info = ComponentManager.getTaskComponentInfo(task.getComponentId());
                    if (info != null) {
                        assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                            + condition.getClass().getName();
                        rc = advancedMatchesComponent((ConditionComparison) condition, info.getDisplayName(locale),
                            matches);
                    }
                    break;
                case DEPRECATED:
                    deprecatedConditionFound = true;
                default:
                    TriState triState = advancedMatchesEntityAttributes(task, condition, lhs, matches, locale);
                    if (triState == TriState.INDETERMINATE) {
                        continue;
                    }
                    rc = triState == TriState.TRUE;
                    break;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for task: "
                    + task.getId() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        if (!deprecatedConditionFound) {
            if (!checkEntityForDeprecated(task)) {
                return;
            }
        }

        createSearchResult(task, results, matches);
    }

    @Override
    public void matchesTypes(@NotNull Module module, @NotNull List<SearchResult> results, @NotNull Locale locale) {
        if (module.isUser()) {
            return;
        }
        
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesTypes(module, results, locale);
            return;
        }
        
        for (Type type : getModuleTypes(module)) {
            // Each type gets a fresh set, so one type's matches never leak into another type's
            // result.
            Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
            matchesTypeIdentifier(type, SearchAttribute.MODULE_ITEM_IDENTIFIER, matches, locale);
            matchesTypeText(type, matches, locale);
            createSearchResult(type, results, matches);
        }
    }

    /**
     * Skipping is safe when no type condition exists: every condition would take the default
     * branch, the set would stay empty and no result would be recorded anyway.
     */
    private void advancedMatchesTypes(Module module, List<SearchResult> results,
            Locale locale) {
        if (!hasTypeCondition) {
            // no condition applies to types
            return;
        }
        
        for (Type type : getModuleTypes(module)) {
            advancedMatchesType(type, module, results, locale);
        }
    }

    @NotNull
    private static Collection<Type> getModuleTypes(Module module) {
        String moduleId = module.getFullyQualifiedId();
        String namespace = ModuleNamespace.fromResourceGroup(moduleId);
        Collection<Type> types = TypeRegistry.getTypes(namespace);
        if (types == null) {
            return Collections.emptyList();
        }
        return types;
    }

    /**
     * Types answer four attributes: MODULE_ITEM_IDENTIFIER against their own names, TEXT against
     * the super type's names, COMMENTS against the localized description, and MODULE_IDENTIFIER
     * against the owning module. Any other attribute is skipped, and no deprecation filter runs.
     */
    private void advancedMatchesType(Type type, Module module,
            List<SearchResult> results, Locale locale) {
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc;
            try {
                switch (lhs) {
                case MODULE_ITEM_IDENTIFIER:
                    assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                        + condition.getClass().getName();
                    rc = advancedMatchesTypeIdentifier(type, (ConditionComparison) condition,
                        locale);
                    if (rc) {
                        matches.add(SearchAttribute.MODULE_ITEM_IDENTIFIER);
                    }
                    break;
                case TEXT:
                    assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                        + condition.getClass().getName();
                    Type superType = type.getSuperType();
                    // A type without a super type cannot match TEXT; rc is false and under AND the
                    // type is rejected.
                    rc = superType != null && advancedMatchesTypeIdentifier(superType,
                        (ConditionComparison) condition, locale);
                    if (rc) {
                        matches.add(SearchAttribute.TEXT);
                    }
                    break;
                case COMMENTS:
                    assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                        + condition.getClass().getName();
                    rc = evaluateComparison((ConditionComparison) condition, type.getDescription(locale));
                    if (rc) {
                        matches.add(SearchAttribute.COMMENTS);
                    }
                    break;
                case MODULE_IDENTIFIER:
                    // matchesModule turns a DataSourceException into a match, so this branch does
                    // not reach the catch below.
                    rc = matchesModule(module, condition, locale);
                    if (rc) {
                        matches.add(SearchAttribute.MODULE_IDENTIFIER);
                    }
                    break;
                default:
                    // other attributes don't apply to types
                    continue;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for type: "
                    + type.getQualifiedName() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        createSearchResult(type, results, matches);
    }

    /**
     * Tests the qualified name first, then the localized name; either one suffices.
     */
    private static boolean advancedMatchesTypeIdentifier(@NotNull Type type,
            ConditionComparison c, @NotNull Locale locale) throws DataSourceException {
        if (evaluateComparison(c, type.getQualifiedName())) {
            return true;
        }
        if (evaluateComparison(c, type.getName(locale))) {
            return true;
        }
        return false;
    }

    /**
     * Both names are tested, and either adds the given attribute; a second add is harmless since
     * the set holds each attribute once.
     */
    private void matchesTypeIdentifier(@NotNull Type type, SearchAttribute attributeBeingChecked,
            @NotNull Set<SearchAttribute> matchedAttributes, @NotNull Locale locale) {
        if (filter.acceptSimple(type.getQualifiedName(), locale)) {
            // don't care WHAT was matched, just add that the qualified name had a match on whatever the thing we're checking is.
            matchedAttributes.add(attributeBeingChecked);
        }
        if (filter.acceptSimple(type.getName(locale), locale)) {
            matchedAttributes.add(attributeBeingChecked);
        }
    }

    /**
     * TEXT for a type means its super type's names match; a type with no super type adds nothing.
     */
    private void matchesTypeText(Type type, Set<SearchAttribute> matchedAttributes, Locale locale) {
        Type superType = type.getSuperType();
        if (superType != null) {
            matchesTypeIdentifier(superType, SearchAttribute.TEXT, matchedAttributes, locale);
        }
    }

    @Override
    public void matchesFile(FileModuleItem file, List<SearchResult> results, Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesFile(file, results, locale);
            return;
        }
        
        if (filter.acceptSimple(file.getPath(), locale)) {
            // Built here rather than through createSearchResult, with the same effect: one result
            // plus a notification to each listener.
            SearchResult searchResult = new SearchResultImpl(file);
            searchResult.addMatchedAttributes(EnumSet.of(SearchAttribute.MODULE_ITEM_IDENTIFIER));
            results.add(searchResult);
            for (ModuleSearchListener listener : searchListeners) {
                listener.itemFound(searchResult);
            }
        }
    }

    /**
     * Files answer MODULE_ITEM_IDENTIFIER against the path and MODULE_IDENTIFIER against their
     * module; all other conditions are skipped. Example: under AND, a COMMENTS condition is
     * skipped, so only the path and module conditions decide.
     */
    private void advancedMatchesFile(FileModuleItem file,
            List<SearchResult> results, Locale locale) {
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc;
            try {
                switch (lhs) {
                case MODULE_ITEM_IDENTIFIER:
                    assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                        + condition.getClass().getName();
                    rc = evaluateComparison((ConditionComparison) condition, file.getPath());
                    if (rc) {
                        matches.add(SearchAttribute.MODULE_ITEM_IDENTIFIER);
                    }
                    break;
                case MODULE_IDENTIFIER:
                    rc = matchesModule(file.getModule(), condition, locale);
                    if (rc) {
                        matches.add(SearchAttribute.MODULE_IDENTIFIER);
                    }
                    break;
                default:
                    // other attributes don't apply to files
                    continue;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for file: "
                    + file.getPath() + " msg: " + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        // Same rule as createSearchResult: an empty set, for instance when every condition was
        // skipped, produces nothing.
        if (!matches.isEmpty()) {
            SearchResult result = new SearchResultImpl(file);
            result.addMatchedAttributes(matches);
            results.add(result);
            for (ModuleSearchListener listener : searchListeners) {
                listener.itemFound(result);
            }
        }
    }

    @Override
    public void matchesEntity(@NotNull Entity entity, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesEntity(entity, results, locale);
            return;
        }
        
        final Set<SearchAttribute> matches = matchesEntity(entity, locale);
        if (matches == null) {
            return;
        }

        createSearchResult(entity, results, matches);
    }

    /**
     * The generic advanced loop routes each readable condition straight to
     * advancedMatchesEntityAttributes, setting the deprecation flag before the DEPRECATED case
     * falls through.
     */
    private void advancedMatchesEntity(Entity entity, List<SearchResult> results,
            Locale locale) {
        boolean deprecatedConditionFound = false;
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }
            
            boolean rc;
            try {
                switch (lhs) {
                case DEPRECATED:
                    deprecatedConditionFound = true;
                default:
                    TriState triState = advancedMatchesEntityAttributes(entity, condition, lhs, matches, locale);
                    if (triState == TriState.INDETERMINATE) {
                        continue;
                    }
                    rc = triState == TriState.TRUE;
                    break;
                }
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for "
                    + entity.getItemType().name() + ": " + entity.getId() + " msg: "
                    + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }
        
        if (!deprecatedConditionFound) {
            if (!checkEntityForDeprecated(entity)) {
                return;
            }
        }

        createSearchResult(entity, results, matches);
    }

    /**
     * First tier of attribute dispatch: handles DEPRECATED, COMMENTS, PUBLIC and CONTEXT_HELP on
     * the entity, adding the attribute on success, and passes any other attribute to
     * advancedMatchesDefinitionAttributes. Its own cases always yield TRUE or FALSE; INDETERMINATE
     * can only come from the second tier.
     */
    private static TriState advancedMatchesEntityAttributes(Entity entity, Condition condition,
            SearchAttribute lhs, Set<SearchAttribute> matches, Locale locale) throws DataSourceException {
        boolean rc;
        switch (lhs) {
        case DEPRECATED:
            assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                + condition.getClass().getName();
            // The deprecated flag is passed to the evaluator as the data value, so the condition's
            // right-hand side is compared against it.
            rc = evaluateComparison((ConditionComparison) condition, entity.isDeprecated());
            if (rc) {
                matches.add(SearchAttribute.DEPRECATED);
            }
            return TriState.valueOf(rc);
        case COMMENTS:
            assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                + condition.getClass().getName();
            rc = evaluateComparison((ConditionComparison) condition, entity.getComments(locale));
            if (rc) {
                matches.add(SearchAttribute.COMMENTS);
            }
            return TriState.valueOf(rc);
        case PUBLIC:
            assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                + condition.getClass().getName();
            rc = evaluateComparison((ConditionComparison) condition, entity.isPublic());
            if (rc) {
                matches.add(SearchAttribute.PUBLIC);
            }
            return TriState.valueOf(rc);
        case CONTEXT_HELP:
            assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                + condition.getClass().getName();
            rc = evaluateComparison((ConditionComparison) condition, entity.getContextHelp(locale));
            if (rc) {
                matches.add(SearchAttribute.CONTEXT_HELP);
            }
            return TriState.valueOf(rc);
        default:
            return advancedMatchesDefinitionAttributes(entity, condition, lhs, matches,
                locale);
        }
    }

    /**
     * Returns false only for a deprecated entity when the user has not chosen to see deprecated
     * items.
     */
    private boolean checkEntityForDeprecated(Entity entity) {
        if (!showDeprecated && entity.isDeprecated()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Simple-mode core for entities: null means hidden as deprecated, otherwise the identifier
     * matches from matchesDefinition, possibly empty, for the caller to extend.
     */
    @Nullable
    private Set<SearchAttribute> matchesEntity(@NotNull Entity entity, @NotNull Locale locale) {
        if (!checkEntityForDeprecated(entity)) {
            return null;
        }
        
        return matchesDefinition(entity, locale);
    }

    @Override
    public void matchesDefinition(@NotNull Definition definition, List<SearchResult> results, @NotNull Locale locale) {
        if (advancedFilterAll != TriState.INDETERMINATE) {
            advancedMatchesDefinition(definition, results, locale);
            return;
        }
        
        createSearchResult(definition, results, matchesDefinition(definition, locale));
    }

    /**
     * Listeners accumulate for the life of this object; a listener added twice is notified twice.
     */
    @Override
    public void addSearchListener(@NotNull ModuleSearchListener listener) {
        searchListeners.add(listener);
    }

    /**
     * Like the entity loops, but only the definition tier applies and no deprecation filter runs.
     */
    private void advancedMatchesDefinition(Definition definition,
            List<SearchResult> results, Locale locale) {
        final Set<SearchAttribute> matches = EnumSet.noneOf(SearchAttribute.class);
        for (Condition condition : conditions) {
            SearchAttribute lhs = getLHS(condition);
            if (lhs == null) {
                continue;
            }

            boolean rc;
            try {
                TriState triState = advancedMatchesDefinitionAttributes(definition, condition,
                    lhs, matches, locale);
                if (triState == TriState.INDETERMINATE) {
                    continue;
                }
                rc = triState == TriState.TRUE;
            } catch (DataSourceException e) {
                // only log unsupported or invalid conditions and ignore them
                LOG.warn("ignoring condition, unable to check match for"
                    + definition.getItemType().name() + ": " + definition.getId() + " msg: "
                    + e.getMessage());
                continue;
            }
            
            if ((advancedFilterAll == TriState.TRUE) && !rc) {
                // if any of the conditions don't match return immediately
                return;
            }
        }

        createSearchResult(definition, results, matches);
    }

    /**
     * Second tier: MODULE_ITEM_IDENTIFIER against the definition's ids and display name,
     * MODULE_IDENTIFIER against its module, LAST_MODIFIED_TIME against its timestamp.
     * INDETERMINATE for any other attribute tells the caller to skip the condition.
     */
    private static TriState advancedMatchesDefinitionAttributes(Definition definition,
            Condition condition, SearchAttribute lhs, Set<SearchAttribute> matches,
            Locale locale) throws DataSourceException {
        boolean rc;
        switch (lhs) {
        case MODULE_ITEM_IDENTIFIER:
            assert condition instanceof ConditionComparison : "expected ConditionComparison, found: "
                + condition.getClass().getName();
            rc = matchesDefinitionIdentifier(definition, (ConditionComparison) condition, locale);
            if (rc) {
                matches.add(SearchAttribute.MODULE_ITEM_IDENTIFIER);
            }
            return TriState.valueOf(rc);
        case MODULE_IDENTIFIER:
            // Needs no cast, since matchesModule takes the Condition itself.
            rc = matchesModule(definition.getModule(), condition, locale);
            if (rc) {
                matches.add(SearchAttribute.MODULE_IDENTIFIER);
            }
            return TriState.valueOf(rc);
        case LAST_MODIFIED_TIME:
            // Accepts both comparison and range conditions, which is why getLHS also reads
            // ConditionInRange.
            rc = matchesDefinitionLastModifiedTime(definition, condition);
            if (rc) {
                matches.add(SearchAttribute.LAST_MODIFIED_TIME);
            }
            return TriState.valueOf(rc);
        default:
            return TriState.INDETERMINATE;
        }
    }

    /**
     * Short-circuits on the first of id, fully qualified id or display name that passes
     * acceptSimple; the result is a mutable EnumSet so callers can add more attributes.
     */
    @NotNull
    private Set<SearchAttribute> matchesDefinition(@NotNull Definition definition, @NotNull Locale locale) {
        Set<SearchAttribute> result = EnumSet.noneOf(SearchAttribute.class);
        
        if (filter.acceptSimple(definition.getId(), locale)
                || filter.acceptSimple(definition.getFullyQualifiedId(), locale)
                || filter.acceptSimple(definition.getDisplayName(locale), locale)) {
            result.add(SearchAttribute.MODULE_ITEM_IDENTIFIER);
        }
        
        return result;
    }

    /**
     * Advanced counterpart of matchesComponent: a true comparison against the display name records
     * COMPONENT.
     */
    private static boolean advancedMatchesComponent(ConditionComparison condition,
            String displayName, Set<SearchAttribute> matches) throws DataSourceException {
        boolean rc = evaluateComparison(condition, displayName);
        if (rc) {
            matches.add(SearchAttribute.COMPONENT);
        }
        return rc;
    }

    private void matchesComponent(String displayName, Set<SearchAttribute> matches,
            @NotNull Locale locale) {
        if (filter.acceptSimple(displayName, locale)) {
            matches.add(SearchAttribute.COMPONENT);
        }
    }

    /**
     * Single point for recording a hit: nothing happens for an empty set; otherwise a
     * SearchResultImpl wrapping the item carries the matched attributes, is appended to results
     * and is announced to each listener in order.
     */
    private void createSearchResult(@NotNull Object moduleItem, List<SearchResult> results,
            Set<SearchAttribute> matches) {
        if (!matches.isEmpty()) {
            SearchResult result = new SearchResultImpl(moduleItem);
            result.addMatchedAttributes(matches);
            results.add(result);
            for (ModuleSearchListener listener : searchListeners) {
                listener.itemFound(result);
            }
        }
    }
    
    /**
     * The attribute is the path string of a comparison's left side or a range's value, read as a
     * SearchAttribute constant name; Enum.valueOf throws IllegalArgumentException for a name that
     * is not a constant. Any other condition type, such as a nested ConditionsAnd, is logged and
     * yields null, which every caller skips.
     */
    @Nullable
    private static SearchAttribute getLHS(Condition condition) {
        SearchAttribute lhs = null;
        if (condition instanceof ConditionComparison) {
            Object o = ((ConditionComparison) condition).getLHS();
            assert o instanceof Path : "expected Path, found: " + o.getClass().getName();
            lhs = SearchAttribute.valueOf(((Path) o).getPath());
        } else if (condition instanceof ConditionInRange) {
            Object o = ((ConditionInRange) condition).getValue();
            assert o instanceof Path : "expected Path, found: " + o.getClass().getName();
            lhs = SearchAttribute.valueOf(((Path) o).getPath());
        } else {
            LOG.warn("expected ConditionComparison or ConditionInRange, found: "
                + condition.getClass().getName());
        }
        return lhs;
    }
    
    /**
     * Tries fully qualified id, then id, then localized display name; the first that satisfies the
     * comparison wins.
     */
    private static boolean matchesDefinitionIdentifier(Definition definition, ConditionComparison c,
            Locale locale) throws DataSourceException {
        if (evaluateComparison(c, definition.getFullyQualifiedId())) {
            return true;
        }
        if (evaluateComparison(c, definition.getId())) {
            return true;
        }
        if (evaluateComparison(c, definition.getDisplayName(locale))) {
            return true;
        }
        return false;
    }

    /**
     * The timestamp is read as milliseconds since the epoch, as Date(long) expects, so comparisons
     * and ranges work on Date values. Other condition types are logged and count as no match.
     */
    private static boolean matchesDefinitionLastModifiedTime(Definition definition, Condition c) throws DataSourceException {
        Date lastModifiedDate = new Date(definition.getTimestamp());
        if (c instanceof ConditionComparison) {
            return evaluateComparison((ConditionComparison) c, lastModifiedDate);
        } else if (c instanceof ConditionInRange) {
            ConditionInRange conditionInRange = (ConditionInRange) c;
            return InRangeEvaluator.evaluate(lastModifiedDate, conditionInRange.getStart(), conditionInRange.getEnd());
        } else {
            LOG.error("expected ConditionComparison or ConditionInRange, found: "
                + c.getClass().getName());
            return false;
        }
    }
    
    /**
     * Every advanced test goes through here: the operator, the item's value, the condition's
     * right-hand side and its case-insensitivity flag are passed to ComparisonEvaluator.
     */
    private static boolean evaluateComparison(ConditionComparison c, Object dataValue)
            throws DataSourceException {
        return ComparisonEvaluator.evaluate(c.getOperator(), dataValue, c.getRHS(),
            c.isCaseInsensitive());
    }
}
