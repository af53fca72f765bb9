/*
 * Holds the state and behaviour shared by views: purposes, custom purposes, relevant and allowed
 * roles, priority, refresh interval, primary input key and weakly held listeners. isAllowed
 * decides access from the nested check, a permission check, the user's own module and a role
 * intersection. The usage methods look for references to this view's fully qualified id in config
 * values, windows and type mappings. On a match they record a usage and, when a replacement entity
 * is given, point the reference at the replacement's id. Static JiBX methods read and write the
 * view's XML, handling the BaseEntity level first, this class's items next and the
 * ComponentEntityImpl level last.
 */
package com.raldaro.wcf.core.module.view.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleUsage;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewEvent;
import com.raldaro.wcf.core.module.ViewListener;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.base.BaseEntity;
import com.raldaro.wcf.core.module.base.ComponentEntityImpl;
import com.raldaro.wcf.core.module.config.ConfigDataObjectStaticValueIterator;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.tools.ReactionUsageFinder;
import com.raldaro.wcf.core.module.flow.tools.ReactionViewUsageFinder;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.PerformanceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.usage.Usage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Base class for view definitions, adding view-specific data to ComponentEntityImpl and answering
 * generic property reads by name through get.
 */
public abstract class AbstractView extends ComponentEntityImpl implements View
{
    /**
     * Services are looked up from the Registry once, when the class is initialised, and are shared
     * by every view instance.
     */
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);
    private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);
    private static final PerformanceService PERFORMANCE_SERVICE = Registry.getInstance(PerformanceService.class);

    /**
     * Protected, so subclasses read it directly; loadProperties copies it and the JiBX methods map
     * it to the "legacy-context" attribute, which defaults to false.
     */
    protected boolean legacyContext;
    private ViewPriority priority;
    private String primaryInputKey;
    /**
     * An EnumSet, so purposes iterate in enum declaration order, and that is the order in which
     * they are marshalled.
     */
    private final Set<Purpose> purposes = EnumSet.noneOf(Purpose.class);
    /**
     * LinkedHashSets keep insertion order, which is the order in which the names are read from XML
     * and written back, and they drop duplicates.
     */
    private final Set<String> customPurposes = new LinkedHashSet<String>();
    private final Set<String> relevantRoles = new LinkedHashSet<String>();
    private final Set<String> allowedRoles = new LinkedHashSet<String>();
    private int refreshInterval;
    /**
     * Listeners are held weakly, so registering does not keep a listener alive; cleared references
     * are pruned only by fireViewChangedEvent.
     */
    private final List<WeakReference<ViewListener>> listeners = new ArrayList<WeakReference<ViewListener>>();
    /**
     * Bar-delimited list of binding factory class names, read by the JiBX runtime for classes
     * bound through it.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    /**
     * Fixes the item type to ModuleItemType.view and passes the rest of the identity to
     * ComponentEntityImpl.
     */
    protected AbstractView(@NotNull String componentId, @NotNull Type type, @Nullable String id, boolean setUuid)
    {
        super(ModuleItemType.view, type, id, setUuid, componentId);
    }

    public boolean isLegacyContext()
    {
        return legacyContext;
    }

    public void setLegacyContext(boolean legacyContext)
    {
        this.legacyContext = legacyContext;
    }

    public boolean isAllowed(@NotNull String user, @NotNull String userModuleName)
    {
        // Nested views are always allowed.
        if (isNested())
        {
            return true;
        }

        // Assume all users with change system modules permission are allowed access.
        if (AUTHORIZATION_SERVICE.checkPermission("changeSystemModules"))
        {
            return true;
        }

        // A user whose own user module is the module holding this view gets access without any
        // role check.
        String userModuleId = IdUtils.getUserModuleId(userModuleName);
        if (module != null && userModuleId.equals(module.getFullyQualifiedId()))
        {
            return true;
        }

        // If no view allowed roles are defined the default module allowed roles are used to check access.
        // If the module allowed roles are also empty return true to indicate the user has access.
        Set<String> rolesToCompare = allowedRoles.isEmpty() && module != null ? module.getAllowedRoles() : allowedRoles;
        if (rolesToCompare.isEmpty())
        {
            return true;
        }

        // Otherwise the view allowed roles are used to check access.
        // A subset of the current user's roles are allowed lookup and used
        // to check access to the view.
        for (Role allowedUserRole : ROLE_SERVICE.getAllowedUserRoles(user))
        {
            if (rolesToCompare.contains(allowedUserRole.getName()))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isPreferred(@NotNull String user, @NotNull String userModuleName)
    {
        return ModuleUtils.isPreferred(user, userModuleName, this);
    }

    public boolean isNested()
    {
        // A view counts as nested purely by having the id "nested"; updateKeys, removed,
        // updateDisplayNames and isAllowed all branch on this.
        return "nested".equals(getId());
    }

    public boolean hasPurpose(Purpose purpose)
    {
        return purposes.contains(purpose);
    }

    public void addPurpose(Purpose purpose)
    {
        purposes.add(purpose);
    }

    /**
     * Used only while unmarshalling; Purpose.valueOf throws IllegalArgumentException for a name
     * that is not an enum constant, which aborts reading the view.
     */
    private void addPurpose(String purposeName)
    {
        purposes.add(Purpose.valueOf(purposeName));
    }

    private void addCustomPurpose(String purposeName)
    {
        customPurposes.add(purposeName);
    }

    /**
     * Copies the enum names into a list so the marshaller gets plain strings in EnumSet order.
     */
    private Iterator<String> purposeIterator()
    {
        List<String> purposeNames = new ArrayList<String>(purposes.size());
        for (Purpose purpose : purposes)
        {
            purposeNames.add(purpose.name());
        }
        return purposeNames.iterator();
    }

    private Iterator<String> customPurposeIterator()
    {
        return customPurposes.iterator();
    }

    /**
     * Returns the live set, so changes made by a caller change this view.
     */
    @NotNull
    public Set<Purpose> getPurposes()
    {
        return purposes;
    }

    /**
     * Replaces the contents instead of the set itself, so references already handed out by
     * getPurposes stay live.
     */
    public void setPurposes(@NotNull Collection<Purpose> purposes)
    {
        this.purposes.clear();
        this.purposes.addAll(purposes);
    }

    @NotNull
    public Collection<String> getCustomPurposes()
    {
        return customPurposes;
    }

    /**
     * A null argument leaves the set empty instead of failing; setRelevantRoles and
     * setAllowedRoles follow the same rule.
     */
    public void setCustomPurposes(Collection<String> customPurposes)
    {
        this.customPurposes.clear();
        if (customPurposes != null)
        {
            this.customPurposes.addAll(customPurposes);
        }
    }

    /**
     * An empty set means the view is relevant to every role; e.g. {} matches "dev", while {"ops"}
     * does not.
     */
    public boolean hasRelevantRole(String roleName)
    {
        return relevantRoles.isEmpty() || relevantRoles.contains(roleName);
    }

    private void addRelevantRole(String roleName)
    {
        relevantRoles.add(roleName);
    }

    private Iterator<String> relevantRoleIterator()
    {
        return relevantRoles.iterator();
    }

    @NotNull
    public Set<String> getRelevantRoles()
    {
        return relevantRoles;
    }

    public void setRelevantRoles(@Nullable Collection<String> relevantRoles)
    {
        this.relevantRoles.clear();
        if (relevantRoles != null)
        {
            this.relevantRoles.addAll(relevantRoles);
        }
    }

    /**
     * Same empty-means-any rule as hasRelevantRole, but this test alone does not apply the
     * module-role fallback that isAllowed uses.
     */
    public boolean hasAllowedRole(@NotNull String roleName)
    {
        return allowedRoles.isEmpty() || allowedRoles.contains(roleName);
    }

    private void addAllowedRole(String roleName)
    {
        allowedRoles.add(roleName);
    }

    private Iterator<String> allowedRoleIterator()
    {
        return allowedRoles.iterator();
    }

    @NotNull
    public Set<String> getAllowedRoles()
    {
        return allowedRoles;
    }

    public void setAllowedRoles(@Nullable Collection<String> allowedRoles)
    {
        this.allowedRoles.clear();
        if (allowedRoles != null)
        {
            this.allowedRoles.addAll(allowedRoles);
        }
    }

    public ViewPriority getPriority()
    {
        return priority;
    }

    public void setPriority(ViewPriority priority)
    {
        this.priority = priority;
    }

    public int getRefreshInterval()
    {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval)
    {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Resolves the effective interval: a stored 0 means use the user's "refresh" option, and any
     * non-zero result is raised to the performance service minimum.
     */
    public int getRefreshInterval(@NotNull String userModuleName)
    {
        int refresh = refreshInterval;

        if (refresh == 0)
        {
            // The option is cast straight to Integer and unboxed, so the user settings are
            // expected to hold a number under "refresh".
            refresh = (Integer) CustomSettings.getUserSettings(userModuleName).getOptions().get("refresh");
        }

        // A result of 0 is returned as is and never clamped; e.g. stored 0, user option 5 and
        // minimum 10 gives 10, while stored 0 and option 0 gives 0.
        if (refresh != 0)
        {
            int min = PERFORMANCE_SERVICE.getMinimumViewRefreshInterval();
            if (refresh < min)
            {
                refresh = min;
            }
        }

        return refresh;
    }

    public boolean getShowTimeRangeMenu()
    {
        // The menu shows only when a context input named "timeRange" exists and its value type is
        // the WCF time range type.
        ContextInput input = getContextInputs().get("timeRange");
        return input != null && TypeRegistry.WCF_TIME_RANGE.equals(input.getValueType());
    }

    /**
     * Returns the matching input's name, not the stored key, and null when no key is set or no
     * current context input matches it.
     */
    @Nullable
    public String getPrimaryInputKey()
    {
        if (primaryInputKey != null)
        {
            Map<String, ContextInput> inputs = getContextInputs();

            ContextInput input = inputs.get(primaryInputKey);
            if (input != null)
            {
                return input.getName();
            }
        }

        return null;
    }

    public void setPrimaryInputKey(String primaryInputKey)
    {
        this.primaryInputKey = primaryInputKey;
    }

    /**
     * Delegates to an overload with the stored key and the current inputs, so the result follows
     * later changes to the context inputs.
     */
    public ContextInput getPrimaryContextInput()
    {
        return getPrimaryContextInput(primaryInputKey, getContextInputs());
    }

    /**
     * The four purposes dashboard, homepage, page and globalAction each give a default time range;
     * any other mix of purposes does not.
     */
    public boolean hasDefaultTimeRange()
    {
        return hasPurpose(Purpose.dashboard) || hasPurpose(Purpose.homepage) || hasPurpose(Purpose.page) || hasPurpose(Purpose.globalAction);
    }

    /**
     * Copies every view field from the given definition after the inherited ones; the cast means
     * the definition must be an AbstractView.
     */
    public void loadProperties(Definition definition)
    {
        super.loadProperties(definition);
        AbstractView view = (AbstractView) definition;
        legacyContext = view.legacyContext;
        // Each collection is cleared and refilled instead of being shared, so the two views do not
        // alias each other's sets.
        purposes.clear();
        purposes.addAll(view.purposes);
        customPurposes.clear();
        customPurposes.addAll(view.customPurposes);
        relevantRoles.clear();
        relevantRoles.addAll(view.relevantRoles);
        allowedRoles.clear();
        allowedRoles.addAll(view.allowedRoles);
        refreshInterval = view.refreshInterval;
        priority = view.priority;
        primaryInputKey = view.primaryInputKey;

        // Notify the module that the source view's originating UUID is cleared.
        UUID previousUuid = view.getOriginatingUuid();
        if (previousUuid != null)
        {
            module.viewOriginatingUuidCleared(previousUuid);
        }
    }

    public void matches(@NotNull SearchCriteria criteria,
                        List<SearchResult> results,
                        @NotNull Locale locale)
    {
        // Hands this view back to the criteria, which does the matching and adds to results.
        criteria.matchesView(this, results, locale);
    }

    public synchronized void addListener(@NotNull ViewListener l)
    {
        listeners.add(new WeakReference<ViewListener>(l));
    }

    @NotNull
    public synchronized Collection<ViewListener> getListeners()
    {
        // Builds a fresh list of the listeners still reachable; unlike fireViewChangedEvent it
        // leaves cleared references in place.
        List<ViewListener> list = new ArrayList<ViewListener>();
        for (WeakReference<ViewListener> listener : listeners)
        {
            ViewListener viewListener = listener.get();
            if (viewListener != null)
            {
                list.add(viewListener);
            }
        }
        return list;
    }

    public void updateKeys()
    {
        // Do NOT update keys for nested views
        if (!isNested())
        {
            super.updateKeys();
        }
    }

    public void removed()
    {
        // Nested views skip the removal handling
        if (!isNested())
        {
            super.removed();
        }
    }

    protected void updateDisplayNames()
    {
        // Display names are not updated for nested views
        if (!isNested())
        {
            super.updateDisplayNames();
        }
    }

    /**
     * Only calls the inherited touch.
     */
    public void touch()
    {
        super.touch();
    }

    /**
     * Runs under the view's lock, so listener callbacks run while that lock is held.
     */
    public synchronized void fireViewChangedEvent(@NotNull Object source)
    {
        ViewEvent viewEvent = new ViewEvent(source, this);

        // Listeners are copied out first and cleared weak references are removed during the copy,
        // so a callback that registers a listener changes only the stored list, not the one being
        // notified.
        List<ViewListener> tmp = new ArrayList<ViewListener>(listeners.size());

        Iterator<WeakReference<ViewListener>> it = listeners.iterator();
        while (it.hasNext())
        {
            WeakReference<ViewListener> ref = it.next();
            ViewListener listener = ref.get();
            if (listener == null)
            {
                it.remove();
            }
            else
            {
                tmp.add(listener);
            }
        }

        for (ViewListener listener : tmp)
        {
            listener.viewChanged(viewEvent);
        }

    }

    /**
     * Adds a ModuleUsage on top of the inherited usages when this view is its module's main view,
     * so the module counts as a user of it.
     */
    @NotNull
    protected Collection<Usage> find(@Nullable Entity replacementEntity)
    {
        Collection<Usage> usages = super.find(replacementEntity);

        if (equals(module.getMainView()))
        {
            usages.add(new ModuleUsage(module));
        }

        return usages;
    }

    public boolean hasUsagesInRuntimeValues()
    {
        return false;
    }

    /**
     * Adds ViewReference static values to the inherited check; a match records a usage, then
     * either returns at once when there is no replacement or rewrites the reference and keeps
     * scanning.
     */
    protected boolean getUsagesFromStaticValues(ConfigDataObject checkConfig,
                                                @Nullable Entity replacementEntity,
                                                @NotNull DefinitionUsage<? extends Definition> usageInfo,
                                                @NotNull Set<Usage> usageInfos)
    {
        boolean referenceFound = super.getUsagesFromStaticValues(checkConfig, replacementEntity, usageInfo, usageInfos);

        //Even if this is called, it is possible that no usages exist in the ViewReference static values.
        for (ViewReference reference : new ConfigDataObjectStaticValueIterator<ViewReference>(checkConfig, ViewReference.class))
        {
            if (reference.getViewId().equals(getFullyQualifiedId()))
            {
                referenceFound = true;
                usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
                // Without a replacement, one match is enough to report a usage, so the scan stops;
                // with one, every matching reference must be rewritten, so the loop continues.
                if (replacementEntity == null)
                {
                    return true;
                }
                reference.setViewId(replacementEntity.getFullyQualifiedId());
            }
        }

        return referenceFound;
    }

    /**
     * Supplies the view-aware reaction finder so reaction scanning looks for references to this
     * view.
     */
    protected ReactionUsageFinder getReactionUsageFinder(Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos)
    {
        return new ReactionViewUsageFinder(this, replacementEntity, usageInfo, usageInfos);
    }

    /**
     * Handles a window in one of two ways: a nested view is checked through checkView, otherwise
     * the window's view id is compared with this view's id and rewritten on a match.
     */
    protected boolean getUsagesFromWindow(Window window, Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos)
    {

        if(window.isViewNested())
        {
            View windowView = null;
            try
            {
                windowView = window.getView();
            }
            catch (DefinitionNotFoundException e)
            {
                return false;
            }

            return checkView(windowView, replacementEntity, usageInfo, usageInfos);
        }
        else if(window.getViewId().equals(fullyQualifiedId))
        {
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            if (replacementEntity != null)
            {
                window.setViewId(replacementEntity.getFullyQualifiedId());
            }
            return true;
        }
        return false;
    }

    /**
     * Only the mapping's overview view id is checked; a null mapping or null id reports no usage.
     */
    @Override
    protected boolean getUsagesFromTypeMapping(TypeMapping mapping, Entity replacementEntity, DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos)
    {
        if (mapping == null)
        {
            return false;
        }
        String mappingViewID = mapping.getOverviewViewId();
        if (mappingViewID != null && this.getFullyQualifiedId().equals(mappingViewID))
        {
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            if (replacementEntity != null)
            {
                mapping.setOverviewViewId(replacementEntity.getFullyQualifiedId());
            }
            return true;
        }
        return false;
    }

    /**
     * Answers generic property reads by name, building the values from view state; names not
     * handled here go to the inherited get.
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange)
    {
        String propertyName = property.getName();
        if ("priority".equals(propertyName))
        {
            // A null priority is returned as null, not as a default data object.
            return priority == null ? null : priority.getDataObject();
        }

        if ("refreshInterval".equals(propertyName))
        {
            // Returns the stored interval, not the resolved value from getRefreshInterval(String),
            // so 0 is reported as 0.
            return refreshInterval;
        }

        if ("primaryInput".equals(propertyName))
        {
            return getPrimaryContextInput();
        }

        if ("purposes".equals(propertyName))
        {
            List<DataObject> values;

            // An empty purpose set gives the shared immutable empty list; otherwise each purpose
            // becomes its data object, in EnumSet order.
            if (purposes.isEmpty())
            {
                values = Collections.emptyList();
            }
            else
            {
                values = new ArrayList<DataObject>(purposes.size());
                for (Purpose purpose : purposes)
                {
                    values.add(purpose.getDataObject());
                }
            }
            return values;
        }

        if ("allowed".equals(propertyName))
        {
            // The allowed and preferred values depend on the caller: they use the user and user
            // module of the current ContextManager context, not stored state.
            ComponentContext componentContext = ContextManager.getContext();
            String user = componentContext.getUser();
            String userModuleName = componentContext.getUserModuleName();
            return isAllowed(user, userModuleName);
        }

        if ("preferred".equals(propertyName))
        {
            ComponentContext componentContext = ContextManager.getContext();
            String user = componentContext.getUser();
            String userModuleName = componentContext.getUserModuleName();
            return isPreferred(user, userModuleName);
        }

        if ("customPurposes".equals(propertyName))
        {
            // Returns a copy, so a caller cannot change the view's custom purposes through it.
            return new ArrayList<String>(customPurposes);
        }

        if ("relevantRoles".equals(propertyName))
        {
            return ModuleUtils.getRoleDataObjects(relevantRoles, this, property);
        }

        if ("allowedRoles".equals(propertyName))
        {
            return ModuleUtils.getRoleDataObjects(allowedRoles, this, property);
        }

        if ("relatedActivities".equals(propertyName))
        {
            // The related lists come from the configuration object and count only when its type
            // declares the property; otherwise an empty list is returned.
            if (configuration != null && configuration.getType().hasProperty("relatedActivities"))
            {
                List<Activity> relatedActivities = configuration.getList("relatedActivities");
                if (relatedActivities.isEmpty())
                {
                    return Collections.emptyList();
                }
                List<DataObject> values = new ArrayList<DataObject>(relatedActivities.size());
                for (Activity activity : relatedActivities)
                {
                    values.add(activity.getDataObject());
                }
                return values;
            }

            return Collections.emptyList();
        }

        if ("relatedDomains".equals(propertyName))
        {
            if (configuration != null && configuration.getType().hasProperty("relatedDomains"))
            {
                List<AssociationCanonicalNameReference> relatedDomains = configuration.getList("relatedDomains");
                if (relatedDomains.isEmpty())
                {
                    return Collections.emptyList();
                }
                List<String> values = new ArrayList<String>(relatedDomains.size());
                for (AssociationCanonicalNameReference cnr : relatedDomains)
                {
                    // Each related domain reference becomes its canonical name string.
                    values.add(cnr.getCanonicalName());
                }
                return values;
            }

            return Collections.emptyList();
        }

        return super.get(property, locale, timeRange);
    }

    /**
     * Reads the view's XML attributes between the BaseEntity and ComponentEntityImpl levels;
     * absent attributes give a null priority, refresh interval 0 and legacy context false.
     */
    public static AbstractView JiBX_module_unmarshalAttr_7_0(AbstractView obj, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushTrackedObject(obj);
        BaseEntity.JiBX_module_unmarshalAttr_4_0(obj,ctx);
        
        String attr = ctx.attributeText(null, "priority", null);
		// ViewPriority.valueOf throws IllegalArgumentException for an attribute value that is not
		// an enum constant.
		obj.priority = (attr == null ? null : ViewPriority.valueOf(attr));
        attr = ctx.attributeText(null, "primary-input-key", null);
		obj.setPrimaryInputKey(attr);
        obj.refreshInterval = ctx.attributeInt(null, "refresh-interval", 0);
        obj.legacyContext = ctx.attributeBoolean(null, "legacy-context", false);
        
        ComponentEntityImpl.JiBX_module_unmarshalAttr_6_0(obj,ctx);
        ctx.popObject();
    	return obj;
    }

    /**
     * Reads child elements in a fixed order: all purpose elements, then custom-purpose,
     * relevant-role and allowed-role; each loop takes only consecutive elements with its own name,
     * so an element out of this order is not picked up by its loop.
     */
    public static AbstractView JiBX_module_unmarshal_7_0(AbstractView obj, UnmarshallingContext ctx) throws JiBXException
    {
    	ctx.pushObject(obj);
    	
    	BaseEntity.JiBX_module_unmarshal_4_0(obj,ctx);
        while (ctx.isAt(null, "purpose"))
        {
            // Each element is empty and carries only a "name" attribute, so parsing moves past the
            // start and end tags after reading it.
            ctx.parseToStartTag(null, "purpose");
            String name = ctx.attributeText(null, "name");
            ctx.parsePastStartTag(null, "purpose");
            ctx.parsePastCurrentEndTag(null, "purpose");
            obj.addPurpose(name);
        }
        while (ctx.isAt(null, "custom-purpose"))
        {
            ctx.parseToStartTag(null, "custom-purpose");
            String name = ctx.attributeText(null, "name");
            ctx.parsePastStartTag(null, "custom-purpose");
            ctx.parsePastCurrentEndTag(null, "custom-purpose");
            obj.addCustomPurpose(name);
        }
        while (ctx.isAt(null, "relevant-role"))
        {
            ctx.parseToStartTag(null, "relevant-role");
            String name = ctx.attributeText(null, "name");
            ctx.parsePastStartTag(null, "relevant-role");
            ctx.parsePastCurrentEndTag(null, "relevant-role");
            obj.addRelevantRole(name);
        }
        while (ctx.isAt(null, "allowed-role"))
        {
            ctx.parseToStartTag(null, "allowed-role");
            String name = ctx.attributeText(null, "name");
            ctx.parsePastStartTag(null, "allowed-role");
            ctx.parsePastCurrentEndTag(null, "allowed-role");
            obj.addAllowedRole(name);
        }
        
        ComponentEntityImpl.JiBX_module_unmarshal_6_0(obj,ctx);
        ctx.popObject();
    	return obj;
    }

    /**
     * Writes only non-default values: no attribute for a null priority, a refresh interval of 0 or
     * a false legacy context, which match the defaults used when reading.
     */
    public static void JiBX_module_marshalAttr_7_0(AbstractView obj, MarshallingContext ctx) throws JiBXException
    {
    	ctx.pushObject(obj);
 

        BaseEntity.JiBX_module_marshalAttr_4_0(obj,ctx);
        
        if (obj.priority != null)
        {
            ctx.attribute(0, "priority", obj.priority.toString());
        }
        // Uses getPrimaryInputKey, so what is written is the matching input's name, and nothing is
        // written when no current context input matches the stored key.
        if (obj.getPrimaryInputKey() != null)
        {
            ctx.attribute(0, "primary-input-key", obj.getPrimaryInputKey());
        }
        int refresh = obj.refreshInterval;
        if (refresh != 0)
        {
            ctx.attribute(0, "refresh-interval", Utility.serializeInt(refresh));
        }
        boolean legacy = obj.legacyContext;
        if (legacy)
        {
	        ctx.attribute(0, "legacy-context", Utility.serializeBoolean(legacy));
        }
        
        ComponentEntityImpl.JiBX_module_marshalAttr_6_0(obj,ctx);
        ctx.popObject();
    }

    /**
     * Writes each set as empty elements carrying a "name" attribute, in the same order the
     * unmarshal method reads them back.
     */
    public static void JiBX_module_marshal_7_0(AbstractView obj, MarshallingContext ctx) throws JiBXException
    {
        Iterator iter;
    	ctx.pushObject(obj);
 
        BaseEntity.JiBX_module_marshal_4_0(obj,ctx);
        
        iter = obj.purposeIterator();
        while (iter.hasNext())
        {
            String value = (String)iter.next();
            ctx.startTagAttributes(0, "purpose")
                .attribute(0, "name", value);
            ctx.closeStartEmpty();
        }
        iter = obj.customPurposeIterator();
        while (iter.hasNext())
        {
            String value = (String)iter.next();
            ctx.startTagAttributes(0, "custom-purpose")
                .attribute(0, "name", value);
            ctx.closeStartEmpty();
        }
        iter = obj.relevantRoleIterator();
        while (iter.hasNext())
        {
            String value = (String)iter.next();
            ctx.startTagAttributes(0, "relevant-role")
                .attribute(0, "name", value);
            ctx.closeStartEmpty();
        }
        iter = obj.allowedRoleIterator();
        while (iter.hasNext())
        {
            String value = (String)iter.next();
            ctx.startTagAttributes(0, "allowed-role")
                .attribute(0, "name", value);
            ctx.closeStartEmpty();
        }

        ComponentEntityImpl.JiBX_module_marshal_6_0(obj,ctx);
        ctx.popObject();
    }

    /**
     * The class is abstract, so JiBX cannot create one; an existing instance must be passed in,
     * and null fails with a JiBXException.
     */
    public static AbstractView JiBX_module_newinstance_7_0(AbstractView obj, UnmarshallingContext ctx) throws JiBXException
    {
    	if (obj == null)
    	{
    		throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.view.impl.AbstractView");
    	}
    	else
    	{
    		return obj;
    	}
    }

    /**
     * Reports whether any attribute this binding or its BaseEntity and ComponentEntityImpl levels
     * handle is present on the current element.
     */
    public static boolean JiBX_module_attrTest_7_0(UnmarshallingContext ctx) throws JiBXException
    {
        if (BaseEntity.JiBX_module_attrTest_4_0(ctx))
        {
            return true;
        }
        else if (ctx.hasAttribute(null, "priority"))
        {
            return true;
        }
        else if (ctx.hasAttribute(null, "primary-input-key"))
        {
            return true;
        }
        else if (ctx.hasAttribute(null, "refresh-interval"))
        {
            return true;
        }
        else if (ctx.hasAttribute(null, "legacy-context"))
        {
            return true;
        }
        else if (ComponentEntityImpl.JiBX_module_attrTest_6_0(ctx))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reports whether the parser is at a child element that this binding or its base levels can
     * read.
     */
    public static boolean JiBX_module_test_7_0(UnmarshallingContext ctx) throws JiBXException
    {
        if (BaseEntity.JiBX_module_test_4_0(ctx))
        {
            return true;
        }
        else if (ctx.isAt(null, "purpose"))
        {
            return true;
        }
        else if (ctx.isAt(null, "custom-purpose"))
        {
            return true;
        }
        else if (ctx.isAt(null, "relevant-role"))
        {
            return true;
        }
        else if (ctx.isAt(null, "allowed-role"))
        {
            return true;
        }
        else if (ComponentEntityImpl.JiBX_module_test_6_0(ctx))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
