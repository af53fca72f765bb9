/*
 * Shows one summary view for a list of domain objects: either an overall summary of the whole list
 * or the summary view for the type of one selected object. Each state refresh (initComponentState)
 * resolves the domain association, its activity and optional state function, evaluates the object
 * list and keeps the selection only if it is in that list. It then runs buildSummaryContext, which
 * fills the per-type summary association and context maps, and after it initSummaryView, which
 * reads those maps to choose and initialise summaryComponent. The per-type components and the
 * overall summary component are cached across refreshes and cleared only by
 * reloadViewConfiguration. QuickViewNode reports the current summaryComponent as the only child in
 * the structure tree.
 */
package com.raldaro.wcf.components.quickview;

import com.raldaro.wcf.components.questionanswer.MiniViewerQuestionsModel;
import com.raldaro.wcf.components.questionanswer.QuestionSettingsProvider;
import com.raldaro.wcf.components.questionanswer.QuestionsModel;
import com.raldaro.wcf.components.util.AssociationUtils;
import com.raldaro.wcf.core.component.AssociationContextProvider;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.StructureNode;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.context.ContextUtils;
import com.raldaro.wcf.core.context.SimpleContext;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.DomainActivityAssociation;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.association.SummaryAssociation;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.function.FunctionManager;
import com.raldaro.wcf.core.module.references.FunctionReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.util.severity.Severity;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.AtomicViewComponent;
import com.raldaro.wcf.portal.viewcomponents.BaseStructureNode;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;
import com.raldaro.wcf.portal.viewcomponents.ErrorComponent;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A quick view displays a summary of multiple domain objects.
 * <p/>
 * The objects are taken from the "objects" property, which evaluates to a list
 * of domain objects. QuickView uses the summary view associated with each
 * object's type to display them.
 * <p/>
 * A single selected object may be chosen. If the selected object is an element of
 * the objects list, its summary is displayed. Otherwise, a summary of all objects
 * appears. The component holds the selected object internally, and reads it from a
 * context slot named "selectedObject" when a mapping for that slot is configured.
 */
public class QuickView
        extends AtomicViewComponent
        implements AssociationContextProvider, QuestionSettingsProvider {
    private static final Log        LOG                       = LogFactory.getLog(QuickView.class);

    /**
     * Appended to the names and window ids of summary components, such as "All_SummaryView" for
     * the overall summary or "Order_SummaryView" for a type named Order; getViewComponent sends
     * any id with this ending to the current summaryComponent.
     */
    static final String             SUMMARY_VIEW_SUFFIX       = "_SummaryView";
    private static final String     DOMAIN_PROPERTY_NAME      = "domain";
    private static final String     ACTIVITY_PROPERTY_NAME    = "activity";
    private static final String     OBJECTS_PROPERTY_NAME     = "objects";
    private static final String     DISPLAY_NAME_PROPERTY_NAME = "displayName";
    private static final String     SUMMARY_VIEW_PROPERTY_NAME = "summaryView";
    private static final String     DRILLDOWN_VIEW_PROPERTY_NAME = "summaryDrillDown";
    private static final String     DRILLDOWN_PROPERTY_NAME      = "drillDown";
    private static final String     SCRIPT_PROPERTY              = "stateFunction";
    /**
     * Association context for each object type that has a summary association; rebuilt on every
     * refresh, and also used as currentContext when an object of that type is selected, so entries
     * written there are shared with getObjectState.
     */
    private Map<Type, Context>      summaryContexts             = new HashMap<>();
    /**
     * Summary association for each type in the current objects; a type for which ModuleManager
     * returns no association gets no entry.
     */
    private Map<Type, SummaryAssociation>
                                    summaries                   = new HashMap<>();
    /**
     * Per-type summary components, reused across state refreshes so each type's view is created
     * once per configuration.
     */
    private Map<Type, ViewComponent>  typeComponents             = new HashMap<>();
    /**
     * Set only when the "domain" property resolves to a DomainAssociation; reset to null at the
     * start of each refresh.
     */
    private DomainAssociation       currentDomain;
    /**
     * Taken from the domain activity's "stateFunction" property; while null, getObjectState
     * reports Severity.none for every object.
     */
    @Nullable
    private Function                stateFunction;
    /** Used for tracking question state and requests. */
    private MiniViewerQuestionsModel questionsModel;
    /** If true, the context/dynamic configuration properties of this view component have been refreshed. */
    boolean                         dynamicConfigurationRefreshed;
    /**
     * Read from the configuration in reloadViewConfiguration and used to look up both the domain
     * activity and the summary associations.
     */
    @NotNull
    private Activity                activity;
    /**
     * Cached component for the overall summary, so getSummaryViewComponent builds it only once per
     * configuration.
     */
    private ViewComponent           savedSummaryView           = null;
    /** Summary view component to execute */
    ViewComponent                   summaryComponent;
    /** Current context for summary view component. */
    protected Context               currentContext;
    /**
     * Cleared to null during a refresh when it is not contained in currentObjects, which switches
     * the display back to the overall summary.
     */
    private Object selectedObject;
    /**
     * Null before the first refresh or when evaluating "objects" failed; getCurrentObjects turns
     * null into an empty list.
     */
    private List<DataObject> currentObjects;

    private static final String SELECTED_OBJECT = "selectedObject";

    /**
     * reloadViewConfiguration runs here after questionsModel exists, so activity is read from the
     * configuration before any context is initialised.
     */
    public QuickView(BaseViewComponent.Builder builder){
        super(builder);
        questionsModel = new MiniViewerQuestionsModel(this);
        reloadViewConfiguration();
    }

    protected MiniViewerQuestionsModel getQuestionsModel() {
        return questionsModel;
    }

    /**
     * Only the active summary component receives currentContext; any other child view gets null.
     */
    public Context getContext(ViewComponent vc) {
        return vc.equals(summaryComponent) ? currentContext : null;
    }

    /**
     * Reloads the view configuration and the configured activity.
     */
    @Override
    protected void reloadViewConfiguration() {
        super.reloadViewConfiguration();
        // Cached summary components were built under the previous configuration, so they are
        // dropped here.
        typeComponents.clear();
        savedSummaryView = null;
        // The activity property is stored as an enum and cast to Activity; getActivities and the
        // activity lookups all use this value.
        activity = (Activity) getConfiguration().getEnum(ACTIVITY_PROPERTY_NAME);
    }

    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        super.initComponentContext(componentContext);
        // Passing true forces a full refresh on every context initialisation, even if an earlier
        // one succeeded.
        initComponentState(componentContext, true);
    }

    @Override
    public ViewComponent getViewComponent(@NotNull String windowId) {
        // The id ending alone decides, so a per-type name and "All_SummaryView" both return
        // whichever summary component is current.
        if (windowId.endsWith(SUMMARY_VIEW_SUFFIX)) {
            return summaryComponent;
        } else {
            return super.getViewComponent(windowId);
        }
    }

    @Override
    @NotNull
    public StructureNode getStructureNode() {
        return new QuickViewNode(this);
    }

    /**
     * With forceRefresh false the work is skipped once a refresh has succeeded; the fields are
     * reset first, so when the domain does not resolve they stay null and the flag stays false,
     * and the next call tries again.
     */
    protected void initComponentState(@NotNull ComponentContext componentContext, boolean forceRefresh) {
        if (!dynamicConfigurationRefreshed || forceRefresh) {
            currentDomain = null;
            stateFunction = null;
            currentObjects = null;
            ConfigDataObject config = getConfiguration();
            Association association = AssociationUtils.getAssociationFromReference(componentContext,
                    config, DOMAIN_PROPERTY_NAME);
            if (association instanceof DomainAssociation) {
                currentDomain = (DomainAssociation) association;
                // Retrieve any activity
                Set<Association> activities = ModuleManager
                        .getActivityForDomainIDAndActivity(currentDomain.getName(), activity);
                // Only the first element of the returned set is used as the domain activity.
                DomainActivityAssociation domainActivity = CollectionUtils.isEmpty(activities)
                        ? null : (DomainActivityAssociation) activities.iterator().next();
                if (domainActivity == null) {
                    LOG.warn("Unable to load activity for domain \""
                            + currentDomain.getName() + "\", activity = "
                            + activity.name());
                } else {
                    ConfigDataObject actConfig = domainActivity.getConfiguration();
                    FunctionReference ref = (FunctionReference)actConfig.get(SCRIPT_PROPERTY);
                    // Without a stateFunction reference, or when the reference cannot be resolved,
                    // stateFunction stays null.
                    if (ref != null) {
                        try {
                            stateFunction = ref.getEntity();
                        } catch (DefinitionNotFoundException dnfe) {
                            LOG.warn("Invalid function reference; function \""
                                    + ref + "\" not found.", dnfe);
                        }
                    }
                }
                try {
                    @SuppressWarnings({"unchecked"})
                    List<DataObject> objects = (List<DataObject>)PropertyAccessor.get(
                            componentContext, getConfiguration(), OBJECTS_PROPERTY_NAME);
                    // If evaluation throws, currentObjects remains null and the steps below work
                    // on an empty list, which clears any selection.
                    currentObjects = objects;
                } catch (RuntimeValueException rve) {
                    LOG.warn("Error evaluating quick view objects", rve);
                }
                // Validate current object
                Object currentObj = this.selectedObject;
                // A configured mapping for "selectedObject" whose context value is set overrides
                // the selection held in this component.
                String key = getView().getGeneratedContextMapping(SELECTED_OBJECT, null);
                if (key != null && componentContext.getContext().get(key) != null) {
                    currentObj = componentContext.getContext().get(key);
                }
                // The check uses the list's contains, i.e. equals; for example a selection that is
                // not in the newly evaluated list is dropped and the overall summary is shown.
                if (currentObj != null) {
                    if (currentObjects != null && currentObjects.contains(currentObj)) {
                        this.selectedObject = currentObj;
                    } else {
                        this.selectedObject = null;
                    }
                }
                // Collect all summary views for our objects
                buildSummaryContext(componentContext);
                // Initialize the current summary view
                initSummaryView(componentContext);
                // Runs after the summary view is initialised; the refresh flag is set only on this
                // successful domain path.
                questionsModel.contextInitialize(componentContext);
                dynamicConfigurationRefreshed = true;
            } else {
                if (association != null) {
                    // The domain property resolved to some other association type; the state stays
                    // reset and no summary view is initialised.
                    LOG.error("The \"Domain\" property is not a"
                            + " Domain Association; it is an instance of \""
                            + association.getClass().getName());
                } else {
                    LOG.debug("The \"Domain\" property is null.");
                }
            }
        }
    }

    protected boolean areFAQsCollapsed() {
        // Stored as the configuration property "collapseFAQs", which setFAQsCollapsed writes back.
        return getConfiguration().getBoolean("collapseFAQs");
    }

    protected void setFAQsCollapsed(boolean collapsed) {
        getConfiguration().set("collapseFAQs", collapsed);
    }

    @Nullable
    Object getSelectedObject() {
        return selectedObject;
    }

    /**
     * The value is not checked here; the next initComponentState clears it if it is not in the
     * evaluated object list.
     */
    void setSelectedObject(@NotNull ComponentContext componentContext, @Nullable Object obj) {
        this.selectedObject = obj;
    }

    /**
     * Prefers the domain's "displayName" evaluated in the given context and falls back to the
     * association name when that is null or fails; returns the literal text "null" when no domain
     * is set.
     */
    @NotNull String getDomainName(@NotNull ComponentContext componentContext) {
        DomainAssociation cDomain = currentDomain;
        if (cDomain == null) {
            return "null";
        } else {
            ConfigDataObject cdo = currentDomain.getConfiguration();
            try {
                String name = PropertyAccessor
                        .getString(componentContext, cdo, DISPLAY_NAME_PROPERTY_NAME);
                if (name != null) {
                    return name;
                } else {
                    return cDomain.getName();
                }
            } catch (RuntimeValueException rve) {
                LOG.warn("Error evaluating current domain's name", rve);
                return cDomain.getName();
            }
        }
    }

    /**
     * Runs the state function inside the summary context of the object's type; the object must be
     * a DataObject because of the cast.
     */
    @NotNull Severity getObjectState(@NotNull ComponentContext componentContext,
                                     @NotNull Object obj) {
        Severity result = Severity.none;
        Function function = stateFunction;
        if (function != null) {
            DataObject dataObj = (DataObject)obj;
            Type type = dataObj.getType();
            // May be null when the object's type has no summary association; such objects report
            // Severity.none.
            Context context = summaryContexts.get(type);
            if (context != null) {
                result = computeState(componentContext, function, context, obj);
            }
        }
        return result;
    }

    @NotNull List<DataObject> getCurrentObjects() {
        return (currentObjects != null) ? currentObjects : Collections.<DataObject>emptyList();
    }

    /**
     * With no selection the overall summary view is used with a copy of this component's context;
     * otherwise the cached or newly created view for the selected object's type is used with that
     * type's context.
     */
    void initSummaryView(@NotNull ComponentContext componentContext) {
        if (selectedObject == null) {
            // When the lookup fails, summaryComponent becomes an error component and
            // currentContext keeps its previous value.
            if (getSummaryViewComponent()) {
                Context ctx = getContext();
                // The summary component is pushed so its initContext runs with itself as current
                // view component, and popped afterwards to keep the stack balanced.
                componentContext.pushViewComponent(summaryComponent);
                componentContext.setContext(ctx);
                summaryComponent.initContext(componentContext);
                componentContext.popViewComponent();
                currentContext = new SimpleContext(ctx);
            }
        } else {
            Type type = ((DataObject)selectedObject).getType();
            SummaryAssociation sa = summaries.get(type);
            assert sa != null : "Encountered object not found in setup";
            summaryComponent = typeComponents.get(type);
            if (summaryComponent == null) {
                View objectView = sa.getView();
                if (objectView == null) {
                    String typeName = type.getQualifiedName();
                    LOG.error("Failed to find view for type \""
                            + typeName + "\".");
                    // The error component is not cached in typeComponents, and the early return
                    // skips context setup, so the view lookup is retried on the next refresh.
                    summaryComponent = new ErrorComponent.Builder(this, typeName).build();
                    return;
                }
                summaryComponent =
                        createViewComponent(new SimpleWindow(sa.getGuid(), objectView.getFullyQualifiedId()),
                        type.getName() + SUMMARY_VIEW_SUFFIX, false);
                typeComponents.put(type, summaryComponent);
            }
            // This is the shared per-type context from summaryContexts, so the value written below
            // is also seen by getObjectState for objects of this type.
            currentContext = summaryContexts.get(type);
            componentContext.pushViewComponent(summaryComponent);
            View view = summaryComponent.getView();
            ContextInput ci = sa.getPrimaryContextInput();
            // The association's primary context input, when it has one, receives the selected
            // object itself.
            if (ci != null) {
                String name = ci.getName();
                currentContext.put(name, selectedObject);
            }
            // Only entries named by the summary view's context inputs are copied between
            // currentContext and the component context before the view initialises.
            ContextUtils.copyValidEntries(view.getContextInputs(), currentContext, componentContext.getContext());
            summaryComponent.initContext(componentContext);
            componentContext.popViewComponent();
        }
    }

    /**
     * Looks up the current summary view component, and returns a flag for success/failure.
     * @return true iff the component was successfully located.
     */
    private boolean getSummaryViewComponent() {
        // A cached component is reused without another view lookup.
        if (savedSummaryView != null) {
            summaryComponent = savedSummaryView;
            return true;
        } else {
            ViewReference vr = (ViewReference)getConfiguration().get(SUMMARY_VIEW_PROPERTY_NAME);
            assert vr != null;
            try {
                View view = vr.getEntity();
                // The window id is this component's guid plus the suffix, e.g. guid "g1" gives
                // "g1_SummaryView".
                SimpleWindow window = new SimpleWindow(getGuid() + SUMMARY_VIEW_SUFFIX, view.getFullyQualifiedId());
                summaryComponent = createViewComponent(window, "All" + SUMMARY_VIEW_SUFFIX, false);
                savedSummaryView = summaryComponent;
                return true;
            } catch (DefinitionNotFoundException dnfe) {
                String viewID = vr.getViewId();
                // The error component is not saved in savedSummaryView, so a later call looks the
                // view up again.
                summaryComponent = new ErrorComponent.Builder(this, viewID).build();
                LOG.error("Failed to look up summary view \"" + viewID + "\"", dnfe);
                return false;
            }
        }
    }

    /**
     * Persisted question ids are not kept: this getter always returns null and the setter below
     * ignores its argument.
     */
    public String getPersistedQuestionID() {
        return null;
    }

    public void setPersistedQuestionID(String questionID) {
    }

    /**
     * Collects the current domain and all its ancestor domains.
     */
    public Set<DomainAssociation> getDomains(@NotNull ComponentContext componentContext) {
        Set<DomainAssociation> domains = new HashSet<>(1);
        domains.add(currentDomain);
        addParentDomains(currentDomain, domains);
        return domains;
    }

    /**
     * Walks parent domains depth-first; the contains check stops a domain reached along two paths
     * from being walked twice and ends the recursion on cycles.
     */
    private static void addParentDomains(DomainAssociation domain, Set<DomainAssociation> target) {
        for (DomainAssociation dom : domain.getParentDomains()) {
            if (!target.contains(dom)) {
                target.add(dom);
                addParentDomains(dom, target);
            }
        }
    }

    public List<Activity> getActivities(@NotNull ComponentContext componentContext) {
        // Only the one configured activity is offered to the question model.
        return Collections.singletonList(activity);
    }

    public CategoryAssociation getStaticCategory(@NotNull ComponentContext componentContext) {
        // Always the "All" category
        return QuestionsModel.ALL_CATEGORY;
    }

    public Set<String> getContextInputKeys() {
        // Keys come from this component's own view, not from any summary view.
        return getView().getContextInputs().keySet();
    }

    public ViewComponent createQuestionViewComponent(@NotNull String questionID, @NotNull String guid,
                                                     @NotNull String fqid) {
        // Question views are created as child components named by their question id.
        return createViewComponent(new SimpleWindow(guid, fqid), questionID, false);
    }

    /**
     * With no selection the component's "summaryDrillDown" reference is used; otherwise the
     * "drillDown" property of the selected type's summary association is used.
     */
    protected ViewReference getDrillDownView() {
        ViewReference ref;
        if (selectedObject == null) {
            ref = (ViewReference)getConfiguration().get(DRILLDOWN_VIEW_PROPERTY_NAME);
        } else {
            Type type = ((DataObject)selectedObject).getType();
            SummaryAssociation sa = summaries.get(type);
            assert sa != null : "Encountered object not found in setup";
            ConfigDataObject configDataObject = sa.getConfiguration();
            ref = (ViewReference)configDataObject.get(DRILLDOWN_PROPERTY_NAME);
        }
        return ref;
    }

    /**
     * Looks up one summary association per distinct type; for example objects of types A, A and B
     * cause two lookups, while a type with no association is looked up again for each of its
     * objects because nothing is stored for it.
     */
    private void buildSummaryContext(@NotNull ComponentContext componentContext) {
        summaries.clear();
        summaryContexts.clear();
        Context baseContext = componentContext.getContext();
        for (DataObject obj : getCurrentObjects()) {
            Type type = obj.getType();
            SummaryAssociation sa = summaries.get(type);
            if (sa == null) {
                sa = (SummaryAssociation) ModuleManager.getSummaryForActivityAndType(activity, type);
                if (sa != null) {
                    summaries.put(type, sa);
                    // Each type's context is derived from the component context current at refresh
                    // time.
                    Context context = BaseAssociation.createAssociationContext(componentContext, baseContext, sa);
                    summaryContexts.put(type, context);
                }
            }
        }
    }

    /**
     * Calls the function with the object as its only argument inside the pushed context; a
     * returned string is turned into a Severity with valueOf, and a null result or an invocation
     * failure gives Severity.none.
     */
    @NotNull
    private static Severity computeState(@NotNull ComponentContext componentContext,
                                         @NotNull Function fn, @NotNull Context context,
                                         @NotNull Object object) {
        componentContext.pushContext(context);
        try {
            List<Object> args = new ArrayList<>();
            args.add(object);
            String sev = (String)FunctionManager.getResult(fn, args, componentContext, null);
            if (sev != null) {
                return Severity.valueOf(sev);
            }
        } catch (FunctionInvocationException fie) {
            LOG.warn("Error executing function \"" + fn.getFullyQualifiedId() + "\"", fie);
        } finally {
            // Popping in finally keeps the context stack balanced even when the function fails or
            // the severity conversion throws.
            componentContext.popContext();
        }
        return Severity.none;
    }

    /**
     * Structure node whose only child, when present, is the node of the current summary component.
     */
    private static class QuickViewNode extends BaseStructureNode<QuickView> {

        public QuickViewNode(QuickView viewComponent) {
            super(viewComponent);
        }

        public boolean hasVisibleChildren() {
            // Counts as having children once any summary component, including an error component,
            // has been set.
            return viewComponent.summaryComponent != null;
        }

        @NotNull
        public List<? extends StructureNode> getChildren() {
            if (viewComponent.summaryComponent != null) {
                return Collections.singletonList(viewComponent.summaryComponent.getStructureNode());
            } else {
                return Collections.emptyList();
            }
        }
    }
}
