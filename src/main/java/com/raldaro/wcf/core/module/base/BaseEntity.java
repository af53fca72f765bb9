package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.ContextManagingEntity;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DefinitionUsage;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.InvalidDefinitionIdException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.ConfigDataObjectRVIterator;
import com.raldaro.wcf.core.module.config.ConfigDataObjectStaticValueIterator;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigProperty;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigType;
import com.raldaro.wcf.core.module.flow.Action;
import com.raldaro.wcf.core.module.flow.Flow;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.ReactionVisitor;
import com.raldaro.wcf.core.module.flow.tools.ReactionUsageFinder;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.util.RVUtils;
import com.raldaro.wcf.core.module.util.DefinitionUsageImpl;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.UsageService;
import com.raldaro.wcf.services.usage.Usage;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public abstract class BaseEntity extends BaseDefinition implements Entity {
    private static final Log LOG = LogFactory.getLog(BaseEntity.class);
    private static final UsageService USAGE_SERVICE = Registry.getInstance(UsageService.class);
    protected String id;
    private boolean isPublic;
    private boolean deprecated;
    private String displayName;
    private String displayNameKey;
    private String comments;
    private String commentsKey;
    private String contextHelp;
    private String contextHelpKey;
    private UUID uuid;
    private UUID originatingUuid;
    private long originatingTimestamp;
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

    /**
     * The id stays null until initialize assigns one from the containing module.
     */
    protected BaseEntity(@NotNull ModuleItemType itemType, @NotNull Type type, boolean setUuid) {
        this(itemType, type, null, setUuid);
    }

    protected BaseEntity(@NotNull ModuleItemType itemType, @NotNull Type type, @Nullable String id, boolean setUuid) {
        super(itemType, type);
        this.id = id;
        if (setUuid) {
            setUuid();
        }
    }

    /**
     * An entity can be referenced from another module if it is public or
     * both modules have an ancestor in common.
     *
     * @param targetModule the module which wishes to reference this module.
     * @return true if the given target module can reference this entity module.
     */
    @Override
    public boolean isReferenceableFrom(@NotNull Module targetModule) {
        // Public entities are referenceable from any module. Otherwise the two modules must share
        // an ancestor.
        return isPublic || ((module.hasCommonAncestor(targetModule)));
    }

    /**
     * The id of this moduleItem.
     *
     * @return id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Set the id of this moduleItem.
     *
     * @param id new id
     */
    @Override
    public void setId(@NotNull String id) {
        // Requires the module to be set, because both updates below dereference it. The fully
        // qualified id and the I18n keys are derived from id, so they must be refreshed after
        // every change.
        this.id = id;
        updateFullyQualifiedId();
        updateKeys();
    }

    /**
     * Getter for property 'uuid'.
     *
     * @return Value for property 'uuid'.
     */
    @Override
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Setter for property 'uuid'.
     *
     * @param uuid Value to set for property 'uuid'.
     */
    @Override
    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    private void setUuid() {
        uuid = UUID.randomUUID();
    }

    /**
     * Getter for property 'originatingUuid'.
     *
     * @return Value for property 'originatingUuid'.
     */
    @Override
    public UUID getOriginatingUuid() {
        return originatingUuid;
    }

    /**
     * Setter for property 'originatingUuid'.
     *
     * @param originatingUuid Value to set for property 'originatingUuid'.
     */
    @Override
    public void setOriginatingUuid(final UUID originatingUuid) {
        this.originatingUuid = originatingUuid;
    }

    /**
     * Getter for property 'originatingTimestamp'.
     *
     * @return Value for property 'originatingTimestamp'.
     */
    @Override
    public long getOriginatingTimestamp() {
        return originatingTimestamp;
    }

    /**
     * Setter for property 'originatingTimestamp'.
     *
     * @param originatingTimestamp Value to set for property 'originatingTimestamp'.
     */
    @Override
    public void setOriginatingTimestamp(final long originatingTimestamp) {
        this.originatingTimestamp = originatingTimestamp;
    }

    /**
     * Get the display name of this module item. If displayNameKey has been set, the corresponding entry
     * in the module's I18N table wil be used for the name.
     * If a corresponding entry does not exist, or if the displayName key is not defined, the
     * system will use the string specified by the displayName attribute of the serialized form of this item.
     *
     * @param locale the locale to use when getting the name.
     * @return the name of this entity.
     */
    @Override
    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        // With no key the raw name is used, and null becomes "". With a key, the module's
        // localized string is used, falling back to the raw name.
        if (displayNameKey == null) {
            return displayName != null ? displayName : "";
        } else {
            String s = module.getString(locale, displayNameKey, displayName);
            assert s != null;
            return s;
        }
    }

    /**
     * Return the displayName of the entity
     *
     * @return the displayName
     */
    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Set the displayName of the entity
     *
     * @param displayName
     */
    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Get the fully qualified name for display to the user.
     * Includes pathName and name.
     *
     * @param locale the locale used to get the display name
     * @return a fully qualified display name.
     */
    @Override
    @NotNull
    public String getFullyQualifiedName(@NotNull Locale locale) {
        // Without a module there is no path to prefix, so only the localized display name is
        // returned.
        if (module == null) {
            return getDisplayName(locale);
        }

        return super.getFullyQualifiedName(locale);
    }

    /**
     * Initialize the entity according to the information in the containing {@link Module}.
     *
     * @param containingModule the module containing this entity.
     */
    @Override
    public void initialize(Module containingModule) {
        this.module = containingModule;
        // A null or empty id means the entity is new and takes the module's next id for its item
        // type. A copy reaches this state through clearId.
        boolean isNew = StringUtils.isEmpty(id);
        if (isNew) {
            id = containingModule.getNextId(itemType);
        }
        // Runs after the id is final, so the fully qualified id and the keys both use the assigned
        // id.
        updateFullyQualifiedId();
        updateKeys();
    }

    /**
     * Sets the Module belonging to the entity.
     *
     * @param module The Module object.
     */
    @Override
    public void setModule(Module module) {
        this.module = module;
    }

    private void updateFullyQualifiedId() {
        // For a module whose fully qualified id is "m.sub" and an entity id "12", the result is
        // "m.sub.12".
        fullyQualifiedId = module.getFullyQualifiedId() + '.' + id;
    }

    /**
     * Determines whether this entity is public.  Note that this does
     * not affect the entity's ability to be referenced by other entities
     * within the same module or from a child module; that is controlled
     * by the hasCommonAncestor method.
     *
     * @return true if this entity is public.
     */
    @Override
    public boolean isPublic() {
        return isPublic;
    }

    /**
     * Sets whether this entity can be referenced from any module.
     *
     * @param isPublic determines whether this entity can be
     *                 referenced by modules other than the
     *                 ancestors of this module.
     */
    @Override
    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * Determine whether the entity is deprecated.
     *
     * @return true if this entity is deprecated.
     */
    @Override
    public boolean isDeprecated() {
        return deprecated;
    }

    /**
     * Set the deprecation status of this entity.
     *
     * @param deprecated if true, this entity will be considered to
     *                   be deprecated.
     */
    @Override
    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    /**
     * Get context sensitive help for this entity.
     *
     * @param locale the locale used to resolve the i18n key
     * @return the context help.
     */
    @Override
    @Nullable
    public String getContextHelp(@NotNull Locale locale) {
        // With no key the raw text is returned, which may be null. With a key, the module lookup
        // falls back to the raw text.
        return contextHelpKey == null ? contextHelp : module.getString(locale, contextHelpKey, contextHelp);
    }

    /**
     * Get the context sensitive help for this entity.
     *
     * @return the context help.
     */
    @Override
    @Nullable
    public String getContextHelp() {
        return contextHelp;
    }

    /**
     * Sets the context help for this entity.  Note that a locale-specific
     * entry in the entity's module's I18n table may take precedence over
     * this entry.
     *
     * @param contextHelp the new text
     */
    @Override
    public void setContextHelp(String contextHelp) {
        this.contextHelp = contextHelp;
    }

    /**
     * Get any comments assigned to this entity.
     *
     * @param locale the locale used to resolve the I18N key for
     *               this entity.
     * @return the comments, localized as necessary.
     */
    @Override
    @Nullable
    public String getComments(@NotNull Locale locale) {
        // Same lookup rule as the context help: the raw comments are used when no key is assigned.
        return commentsKey == null ? comments : module.getString(locale, commentsKey, comments);
    }

    /**
     * Get the original comments assigned to this entity.
     *
     * @return the original comments, not localized.
     */
    @Override
    @Nullable
    public String getComments() {
        return comments;
    }

    /**
     * Sets the comments for this entity.  Note that these can be
     * localized.
     *
     * @param comments the comments.
     */
    @Override
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * {@inheritDoc}
     * <p/>
     */
    @Override
    public Definition createCopy(@Nullable Module targetModule, Locale locale) throws ModuleOperationException {
        // A copy into a target module gets an empty id, so initialize assigns a new one, plus a
        // fresh uuid and a non-clashing display name. A copy with a null target keeps id and uuid.
        BaseEntity copy = (BaseEntity) super.createCopy(targetModule, locale);
        if (targetModule != null) {
            copy.clearId();
            checkForDuplicateDisplayName(locale, copy, targetModule);
        }
        return copy;
    }

    /**
     * This method is called to convert references to I18N RuntimeValues (RVs) to the
     * equivalent String RVs.  All RVs in the entity should be retrieved and checked via
     * <code>instanceof I18nRuntimeValue</code>, and the ones that match this
     * requirement should be converted.
     *
     * @param expectedSrcModule the module which the methods that are being called on the appropriate
     *                          Map and Config objects expect.
     * @see com.raldaro.wcf.core.module.RendererEntity#convertI18nRvsToString(Module)
     */
    @Override
    public void convertI18nRvsToString(@NotNull Module expectedSrcModule) {
        // nothing to do here.
    }

    protected static void checkContextForI18nRvsToConvert(@NotNull Map<String, Object> context,
                                                          @NotNull Module expectedSrcModule) {
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            // Only I18n runtime values are swapped for new objects and written back. Other runtime
            // values are converted in place, so they need no put.
            boolean newValueNeeded = false;
            Object o = entry.getValue();
            if (o instanceof I18nRuntimeValue) {
                newValueNeeded = true;
                o = RVUtils.convertI18NRVToStringRv((I18nRuntimeValue) o, expectedSrcModule);
            } else if (o instanceof RuntimeValue) {
                RVUtils.convertParams((RuntimeValue) o, expectedSrcModule);
            }

            if (newValueNeeded) {
                // The key already exists, so this only replaces its value and never adds an entry
                // to the map being iterated.
                context.put(entry.getKey(), o);
            }
        }
    }

    protected static void checkConfigForI18nRvsToConvert(@Nullable ConfigDataObject config, @NotNull Module expectedSrcModule) {
        if (config == null) {
            return;
        }
        ConfigType type = config.getType();
        Collection<ConfigProperty> properties = type.getProperties();
        for (ConfigProperty configProperty : properties) {
            // Unset properties are skipped, so defaults are never touched or materialised.
            if (!config.isSet(configProperty)) {
                continue;
            }
            Class<?> typeClass = configProperty.getValueType().getInstanceClass();
            // Properties whose value type is itself a config object are handled by recursion.
            // Everything else is treated as a possible runtime value.
            if (ConfigDataObject.class.isAssignableFrom(typeClass)) {
                checkConfigDataObjectForI18nRvsToConvert(config, configProperty, expectedSrcModule);
            } else {
                checkPropertyForI18nRvsToConvert(configProperty, config, expectedSrcModule);
            }
        }
    }

    private static void checkConfigDataObjectForI18nRvsToConvert(ConfigDataObject configDataObject,
                                                                 ConfigProperty property,
                                                                 Module expectedSrcModule) {
        // For many-valued properties, only the list items that are config objects are descended
        // into. Other list items are left unchanged.
        if (property.isMany()) {
            List<?> items = configDataObject.getList(property.getName());
            for (Object item : items) {
                if (item instanceof ConfigDataObject) {
                    checkConfigForI18nRvsToConvert((ConfigDataObject) item, expectedSrcModule);
                }
            }
        } else {
            Object o = configDataObject.get(property);
            if (o instanceof ConfigDataObject) {
                checkConfigForI18nRvsToConvert((ConfigDataObject) o, expectedSrcModule);
            }
        }
    }

    private static void checkPropertyForI18nRvsToConvert(ConfigProperty property, ConfigDataObject configDataObject,
                                                         Module expectedSrcModule) {
        ConfigProperty.EditMode editMode = property.getEditMode();
        // Many-valued non-config properties are not examined at all.
        if (!property.isMany()) {
            RuntimeValue rv;
            // In runtimeValue edit mode the value is cast directly, so a non-runtime value stored
            // there throws ClassCastException. In other modes a non-runtime value is simply
            // skipped.
            if (editMode == ConfigProperty.EditMode.runtimeValue) {
                rv = (RuntimeValue) configDataObject.get(property);
            } else {
                Object value = configDataObject.get(property);
                if (!(value instanceof RuntimeValue)) {
                    return;
                } else {
                    rv = (RuntimeValue) value;
                }
            }

            // An I18n value is replaced by a new string value set back on the config. Other
            // runtime values are converted in place, and a null value is left as is.
            if (rv instanceof I18nRuntimeValue) {
                I18nRuntimeValue i18nRv = (I18nRuntimeValue) rv;
                StringRuntimeValue stringRv = RVUtils.convertI18NRVToStringRv(i18nRv, expectedSrcModule);
                configDataObject.set(property, stringRv);
            } else if (rv != null) {
                RVUtils.convertParams(rv, expectedSrcModule);
            }
        }
    }

    /**
     * Returns a visitor that copies I18N runtime values from the source module to the target module.
     *
     * @param targetModule target module
     * @param srcModule    module containing this entity.
     * @return a visitor
     */
    @NotNull
    public RuntimeValueVisitor checkForI18nRVsToCopy(@NotNull Module srcModule, @NotNull Module targetModule) {
        return new I18nCopier(srcModule, targetModule);
    }

    protected void checkContextForI18nRVsToCopy(@NotNull Map<String, Object> context,
                                                @NotNull RuntimeValueVisitor i18nCopier) {
        // Only context values that are runtime values are visited. Other objects are ignored.
        for (Object o : context.values()) {
            if (o instanceof RuntimeValue) {
                ((RuntimeValue) o).accept(i18nCopier);
            }
        }
    }

    protected void checkConfigForI18nRVsToCopy(@Nullable ConfigDataObject config, @NotNull RuntimeValueVisitor visitor) {
        if (config != null) {
            Iterator<RuntimeValue> rvIterator = new ConfigDataObjectRVIterator(config);
            while (rvIterator.hasNext()) {
                RuntimeValue runtimeValue = rvIterator.next();
                runtimeValue.accept(visitor);
            }
        }
    }

    /**
     * Returns an {@link java.util.Collection} of usages of this entity.
     *
     * @return an {@link java.util.Collection} of usages of this entity.
     */
    @Override
    @NotNull
    public Collection<Usage> getUsages() {
        // A null replacement means search only: nothing is rewritten, and each definition stops at
        // its first hit.
        return find(null);
    }

    /**
     * Update usages of this entity to use a different entity.
     * Note that this replacement must correspond to the same EntityElement as this one.
     *
     * @param replacementEntity
     * @return an {@link java.util.Collection} of usages.
     */
    @Override
    @NotNull
    public Collection<Usage> getAndReplaceUsages(@NotNull Entity replacementEntity) {
        // Throws IllegalArgumentException unless the replacement is an instance of this item
        // type's super class.
        checkReplacementEntity(replacementEntity);
        return find(replacementEntity);
    }

    private void checkReplacementEntity(Entity replacementEntity) {
        if (replacementEntity != null) {
            Class<? extends Definition> klass = getItemType().getSuperClass();
            assert klass != null : "invalid assumption that all entity module item types have a super class";
            final Class<? extends Entity> replacementClass = (Class<? extends Entity>) replacementEntity.getClass();
            if (!klass.isAssignableFrom(replacementClass)) {
                throw new IllegalArgumentException("the replacement entity is not an instance of this entity: " + klass + " it is this instead: " + replacementClass);
            }
        }
    }

    @NotNull
    protected Collection<Usage> find(@Nullable Entity replacementEntity) {

        // A set, so equal usages found by several paths are reported once.
        Set<Usage> usageInfos = new HashSet<Usage>();

        // Every loaded module is scanned, so a replace rewrites references in all of them.
        for (Module myModule : ModuleManager.getModules()) {
            for (View view : myModule.getViews()) {
                DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(view);
                checkView(view, replacementEntity, usageInfo, usageInfos);
            }

            for (Task task : myModule.getTasks()) {
                DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(task);
                checkTask(task, replacementEntity, usageInfo, usageInfos);
            }

            findInQueries(myModule, replacementEntity, usageInfos);

            checkFunctions(myModule, replacementEntity, usageInfos);
            checkRenderers(myModule, replacementEntity, usageInfos);
            checkAssociations(myModule, replacementEntity, usageInfos);

            for (TypeMapping typeMapping : myModule.getTypeMappings()) {
                DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(typeMapping);
                checkTypeMapping(typeMapping, replacementEntity, usageInfo, usageInfos);
            }
        }

        // View usages known to the usage service are added on top of the definitions scanned
        // above, keyed by the fully qualified id.
        for (Usage usage : USAGE_SERVICE.getViewUsages(getFullyQualifiedId())) {
            usageInfos.add(usage);
        }

        return usageInfos;
    }

    /**
     * Update keys that are assigned to this entity, by using the entity's module-item
     * type and id, and the real displayName & contextHelp.
     */
    @Override
    public void updateKeys() {
        // For an item type named X and id 12, the keys are "X.12.displayName", "X.12.contextHelp"
        // and "X.12.comments". Changing the id therefore moves the strings to new keys.
        String prefix = itemType.name() + '.';
        displayNameKey = prefix + id + ".displayName";
        contextHelpKey = prefix + id + ".contextHelp";
        commentsKey = prefix + id + ".comments";
        // The current raw values are written even when null. The entries under any previous id are
        // left where they are.
        module.setString(displayNameKey, displayName);
        module.setString(contextHelpKey, contextHelp);
        module.setString(commentsKey, comments);
    }

    /**
     * Sets the strings associated with this entity based on the strings
     * in the entity and the keys that have been assigned.
     */
    public void updateStrings() {
        // Before updateKeys has run the keys are null, and nothing is written.
        if (displayNameKey != null) {
            module.setString(displayNameKey, displayName);
        }
        if (contextHelpKey != null) {
            module.setString(contextHelpKey, contextHelp);
        }
        if (commentsKey != null) {
            module.setString(commentsKey, comments);
        }
    }

    /**
     * Cleanup after this entity has been deleted.
     */
    @Override
    public void removed() {
        // Writing null under each key clears this entity's strings from the module. This assumes
        // the keys were assigned.
        module.setString(displayNameKey, null);
        module.setString(contextHelpKey, null);
        module.setString(commentsKey, null);
    }

    /**
     * Look for this entity in the given view. If replacement entity is non-null,
     * then update this view to use the replacement entity instead of this entity.
     *
     * @param view              the view to be checked.
     * @param replacementEntity entity to replace this entity with.
     * @param usageInfo         information about the usage of this entity.
     * @param usageInfos        collect usage information here.
     * @return true if a usage of this entity is found
     */
    protected boolean checkView(View view, @Nullable Entity replacementEntity,
                                final DefinitionUsage<? extends Definition> usageInfo,
                                Set<Usage> usageInfos) {

        // A forward-reference view is matched only by its forward id. None of its other sections
        // are checked.
        if (view instanceof EntityForwardReference) {
            EntityForwardReference fwdRef = (EntityForwardReference) view;
            if (fwdRef.getForwardReferenceId().equals(getFullyQualifiedId())) {
                usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.forwardreference);
                usageInfos.add(usageInfo);
                if (replacementEntity != null) {
                    fwdRef.setForwardReferenceId(replacementEntity.getFullyQualifiedId());
                }
                return true;
            } else {
                return false;
            }
        }

        // The rule "referenceFound && replacementEntity == null" recurs below. When only
        // searching, one hit per definition is enough. When replacing, every section must still be
        // visited so that all occurrences are rewritten.
        boolean referenceFound = false;
        if (hasUsagesInConfig()) {
            // usageInfo is one object shared across the sections. Its element type is reset before
            // each section so that a recorded hit names the section where it was found.
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.config);
            referenceFound |= getUsagesFromConfig(view.getConfiguration(), replacementEntity, usageInfo, usageInfos);
            if (referenceFound && replacementEntity == null) {
                return true;
            }
        }

        if (hasUsagesInRuntimeValues()) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.contextinput);
            referenceFound |= getUsagesFromContextInputs(view.getContextInputs(), replacementEntity, usageInfo, usageInfos);
            if (referenceFound && replacementEntity == null) {
                return true;
            }

            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.additionalcontext);
            referenceFound |= getUsagesFromContext(view.getContext(), replacementEntity, usageInfo, usageInfos);
            if (referenceFound && replacementEntity == null) {
                return true;
            }
        }

        Flow currentFlow = view.getFlow();
        if (currentFlow != null) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.flow);
            for (Action action : currentFlow.getActions()) {
                referenceFound |= getUsagesFromReaction(action.getReaction(), replacementEntity, usageInfo, usageInfos);
                if (referenceFound && replacementEntity == null) {
                    return true;
                }
            }
        }

        // Windows exist only on composite views, and only entity types that override
        // hasUsagesInWindows to true look there.
        if (hasUsagesInWindows() && view instanceof CompositeView) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.window);
            CompositeView compositeView = (CompositeView) view;
            for (Window window : compositeView.getWindows()) {
                referenceFound |= getUsagesFromWindow(window, replacementEntity, usageInfo, usageInfos);
                if (referenceFound && replacementEntity == null) {
                    return true;
                }
            }
        }

        return referenceFound;
    }

    /**
     * Same section order as checkView but without windows. The script text is searched only when
     * config usages are possible.
     */
    private void checkTask(Task task, Entity replacementEntity, final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {

        if (hasUsagesInConfig()) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.config);
            if (getUsagesFromConfig(task.getConfiguration(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                return;
            }

            // Script text is checked even when the config has no hit. In search-only mode a config
            // hit returns before the script is read.
            if (task.getUsagesFromScriptText(this, replacementEntity, usageInfos) && replacementEntity == null) {
                return;
            }
        }

        if (hasUsagesInRuntimeValues()) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.contextinput);
            if (getUsagesFromContextInputs(task.getContextInputs(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                return;
            }

            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.additionalcontext);
            if (getUsagesFromContext(task.getContext(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                return;
            }
        }

        Flow currentFlow = task.getFlow();
        if (currentFlow != null) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.flow);
            for (Action action : currentFlow.getActions()) {
                if (getUsagesFromReaction(action.getReaction(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                    return;
                }
            }
        }

    }

    /**
     * No-op hook for entity types that can be referenced from queries.
     */
    protected void findInQueries(Module aModule, Entity replacementEntity, Set<Usage> usageInfos) {
    }

    private void checkFunctions(Module myModule, Entity replacementEntity, Set<Usage> usageInfos) {
        for (Function function : myModule.getFunctions()) {
            function.checkEntityUsages(this, replacementEntity, usageInfos);
        }
    }

    private void checkAssociations(Module myModule, Entity replacementEntity, Set<Usage> usageInfos) {
        for (ContextManagingEntity association : myModule.getAssociations()) {
            if (hasUsagesInConfig()) {
                DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(association, DefinitionUsage.EntityUsageType.config);
                if (getUsagesFromConfig(association.getConfiguration(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                    // In search-only mode, a hit in one section skips this association's remaining
                    // sections and moves to the next association.
                    continue;
                }
            }

            if (hasUsagesInRuntimeValues()) {
                DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(association, DefinitionUsage.EntityUsageType.contextinput);
                if (getUsagesFromContextInputs(association.getContextInputs(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                    continue;
                }

                usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.additionalcontext);
                // The result is ignored because this is the last section checked for the
                // association.
                getUsagesFromContext(association.getContext(), replacementEntity, usageInfo, usageInfos);
            }
        }
    }

    /**
     * Renderers are searched only in their configuration.
     */
    private void checkRenderers(Module myModule, Entity replacementEntity, Set<Usage> usageInfos) {
        if (hasUsagesInConfig()) {
            for (RendererEntity renderer : myModule.getRenderers()) {
                DefinitionUsage<? extends Definition> usageInfo = new DefinitionUsageImpl<Definition>(renderer, DefinitionUsage.EntityUsageType.config);
                getUsagesFromConfig(renderer.getConfiguration(), replacementEntity, usageInfo, usageInfos);
            }
        }
    }

    private void checkTypeMapping(TypeMapping typeMapping, Entity replacementEntity, final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.general);
        // The mapping itself is checked first, then each type flow's reaction.
        if (getUsagesFromTypeMapping(typeMapping, replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
            return;
        }

        for (TypeFlow flow : typeMapping.getFlows()) {
            usageInfo.setEntityElementType(DefinitionUsage.EntityUsageType.typeflow);
            if (getUsagesFromReaction(flow.getReaction(), replacementEntity, usageInfo, usageInfos) && replacementEntity == null) {
                return;
            }
        }
    }


    /**
     * @return true if this entity type may appear in view configuration info.  This is true
     *         by default.
     */
    protected boolean hasUsagesInConfig() {
        // Config is worth scanning if either runtime values or static values can hold this entity.
        // Subclasses narrow this by overriding the two hooks.
        return hasUsagesInRuntimeValues() || hasUsagesInConfigStaticValues();
    }

    /**
     * @return true if this entity type may appear in objects in the configuration of a view.  This is true
     *         by default.
     */
    protected boolean hasUsagesInConfigStaticValues() {
        return true;
    }

    /**
     * @return true if this entity type may appear in runtime values.  This is true
     *         by default.
     */
    @Override
    public boolean hasUsagesInRuntimeValues() {
        return true;
    }

    /**
     * @return true if this entity type may appear in windows.  This is true by default.
     */
    protected boolean hasUsagesInWindows() {
        return true;
    }

    private boolean getUsagesFromContextInputs(Map<String, ContextInput> inputs, @Nullable Entity replacementEntity,
                                               final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        boolean referenceFound = false;
        for (ContextInput input : inputs.values()) {
            Object defaultValue = input.getDefaultValue();
            referenceFound |= getUsagesFromObject(defaultValue, replacementEntity, usageInfo, usageInfos);
            if (referenceFound && replacementEntity == null) {
                return true;
            }
        }

        return referenceFound;
    }

    private boolean getUsagesFromConfig(ConfigDataObject config, Entity replacementEntity,
                                        final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        if (config == null) {
            return false;
        }

        boolean referenceFound = false;
        // Runtime values are scanned before static values. In search-only mode a runtime hit
        // returns without scanning the static values.
        if (hasUsagesInRuntimeValues()) {
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.runtimevalue);
            for (RuntimeValue rv : new ConfigDataObjectRVIterator(config)) {
                referenceFound |= getUsagesFromRV(rv, replacementEntity, usageInfo, usageInfos);
                if (referenceFound && replacementEntity == null) {
                    return true;
                }
            }
        }

        if (hasUsagesInConfigStaticValues()) {
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.staticvalue);
            referenceFound |= getUsagesFromStaticValues(config, replacementEntity, usageInfo, usageInfos);
        }

        return referenceFound;
    }

    /**
     * Looks for usages of this entity in a view or task context.
     *
     * @param context           The context to examine
     * @param replacementEntity optional entity to replace usage of this entity with another
     * @param usageInfo         will hold report results
     * @param usageInfos        collection to add viewusage data to.
     * @return true if a usage has been found.
     */
    @Override
    public boolean getUsagesFromContext(Map<String, Object> context, @Nullable Entity replacementEntity,
                                        final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        if (context == null) {
            return false;
        }

        boolean referenceFound = false;
        for (Object entry : context.values()) {
            referenceFound |= getUsagesFromObject(entry, replacementEntity, usageInfo, usageInfos);

            if (referenceFound && replacementEntity == null) {
                return true;
            }
        }

        return referenceFound;
    }

    /**
     * Returns usages of this entity in a runtime value or static value.
     *
     * @param key               this object may be a runtime value that implements {@link com.raldaro.wcf.core.module.runtimevalue.RuntimeValue} or any object.
     * @param replacementEntity optional entity to replace usage of this entity with another
     * @param usageInfo         will hold report results
     * @param usageInfos        collection to add viewusage data to.
     * @return true if a usage has been found.
     */
    @Override
    public boolean getUsagesFromObject(Object key, @Nullable Entity replacementEntity, final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        // Runtime values and plain objects are dispatched to separate hooks, and both return false
        // unless a subclass overrides them.
        if (key instanceof RuntimeValue) {
            return getUsagesFromRV((RuntimeValue) key, replacementEntity, usageInfo, usageInfos);
        } else {
            return getUsagesFromStaticValue(key, replacementEntity, usageInfo, usageInfos);
        }
    }

    /**
     * Returns usages of this entity in runtime value.
     * <p/>
     * This method implements default functionality but should be overriden in sub classes that support the usage
     * of their entities in runtime values.
     *
     * @param rv                RuntimeValue.
     * @param replacementEntity optional entity to replace usage of this entity with another
     * @param usageInfo         will hold report results
     * @param usageInfos        collection to add viewusage data to.
     * @return true if a usage has been found.
     */
    protected boolean getUsagesFromRV(RuntimeValue rv, @Nullable Entity replacementEntity,
                                      final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        // Default: this entity type is never found in runtime values.
        return false;
    }

    /**
     * Returns usages of this entity in static values.
     * <p/>
     * This method implements default functionality but should be overriden in sub classes that support the usage
     * of their entities in static values.
     *
     * @param value             static value.
     * @param replacementEntity optional entity to replace usage of this entity with another
     * @param usageInfo         will hold report results
     * @param usageInfos        collection to add viewusage data to.
     * @return true if a usage has been found.
     */
    protected boolean getUsagesFromStaticValue(Object value, @Nullable Entity replacementEntity,
                                               final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        // Default: this entity type is never found in a single static value.
        return false;
    }

    /**
     * Returns usages of this entity in static values.
     * <p/>
     * This method implements default functionality but should be overriden in sub classes that support the usage
     * of their entities in static values.
     *
     * @param checkConfig       the config to check for usages.
     * @param replacementEntity optional entity to replace usage of this entity with another
     * @param usageInfo         statically return the results.
     * @param usageInfos        collection to add usage data to.
     * @return true if any usage has been found, false otherwise.
     */
    protected boolean getUsagesFromStaticValues(ConfigDataObject checkConfig, @Nullable Entity replacementEntity,
                                                @NotNull final DefinitionUsage<? extends Definition> usageInfo, @NotNull Set<Usage> usageInfos) {
        boolean foundReference = false;
        // Only static values of type Reaction are visited. Other static objects in the config are
        // not inspected by this default.
        for (Reaction reaction : new ConfigDataObjectStaticValueIterator<Reaction>(checkConfig, Reaction.class)) {
            foundReference |= getUsagesFromReaction(reaction, replacementEntity, usageInfo, usageInfos);
            if (foundReference && replacementEntity == null) {
                return true;
            }
        }
        return foundReference;
    }

    private boolean getUsagesFromReaction(Reaction reaction, Entity replacementEntity,
                                          final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        if (reaction == null) {
            return false;
        }

        // Overridable factory, so subclasses can supply their own finder.
        ReactionUsageFinder finder = getReactionUsageFinder(replacementEntity, usageInfo, usageInfos);

        // The finder performs no I/O, so the checked exception is not expected here.
        try {
            reaction.accept(finder);
        } catch (IOException e) {
            // should never happen when visiting a ReactionUsageFinder object
        }
        // A hit marks the value type as reaction and records the usage.
        if (finder.isFound()) {
            usageInfo.setValueType(DefinitionUsage.ValueUsageType.reaction);
            usageInfos.add(DefinitionUsageImpl.getUsageInfo(usageInfo));
            return true;
        } else {
            return false;
        }
    }

    protected ReactionUsageFinder getReactionUsageFinder(Entity replacementEntity,
                                                         final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        return new ReactionUsageFinder(this, replacementEntity, usageInfo, usageInfos);
    }

    protected boolean getUsagesFromWindow(Window window, Entity replacementEntity,
                                          final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {

        // The window's context is checked first. In search-only mode a context hit returns before
        // the configuration is read.
        usageInfo.setValueType(DefinitionUsage.ValueUsageType.windowcontext);
        boolean referenceFound = getUsagesFromContext(window.getContext(), replacementEntity, usageInfo, usageInfos);
        if (referenceFound && replacementEntity == null) {
            return true;
        }

        usageInfo.setValueType(DefinitionUsage.ValueUsageType.windowconfig);
        referenceFound |= getUsagesFromConfig(window.getConfiguration(), replacementEntity, usageInfo, usageInfos);

        ConfigDataObject configOverride = window.getConfigOverride();
        if (configOverride != null) {
            // The override config is checked in addition to the base configuration, since either
            // may reference the entity.
            referenceFound |= getUsagesFromConfig(configOverride, replacementEntity, usageInfo, usageInfos);
        }

        try {
            View view = window.getView();
            // Only nested views are descended into from a window.
            if (view.isNested()) {
                referenceFound |= checkView(view, replacementEntity, usageInfo, usageInfos);
            }
        } catch (InvalidDefinitionIdException e) {
            // A window pointing at an unparsable view id is logged and skipped. A view id that
            // resolves to nothing is skipped silently.
            LOG.warn("invalid viewId \"" + window.getViewId() + "\" found in " + getItemType() + ": id=" + getFullyQualifiedId() +
                    " windowId=" + window.getId());
        } catch (DefinitionNotFoundException ignored) {
        }

        return referenceFound;
    }

    protected boolean getUsagesFromTypeMapping(TypeMapping mapping, Entity replacementEntity,
                                               final DefinitionUsage<? extends Definition> usageInfo, Set<Usage> usageInfos) {
        // Default: type mappings never reference this entity type.
        return false;
    }

    /**
     * Returns a collection of {@link ModuleItemUsage} objects describing the dependencies from
     * this entity to other module entities.
     *
     * @return a collection of {@link ModuleItemUsage} objects.  If there are no such dependencies,
     *         the collection will be empty.
     */
    @Override
    public Collection<ModuleItemUsage> getDependencies() {
        // A new empty set on every call. Callers may add to it without affecting this entity.
        return new LinkedHashSet<ModuleItemUsage>();
    }

    @Override
    public void loadProperties(Definition definition) {
        // Copies properties from another entity of the same kind. A source that is not a
        // BaseEntity throws ClassCastException at the cast below.
        assert definition != this : "The source definition can't be the same as the target";

        touch();

        BaseEntity entity = (BaseEntity) definition;
        // the id is not copied
        setDisplayName(entity.displayName);
        setContextHelp(entity.contextHelp);
        setComments(entity.comments);
        // Writes the copied strings under this entity's existing keys. It must run after the three
        // setters.
        updateStrings();
        isPublic = entity.isPublic;
        deprecated = entity.deprecated;
        // The uuid is taken from the source, while the id stays this entity's own.
        uuid = entity.uuid;
        // Clearing the originating uuid also stops the originating-data block from being written.
        clearOriginatingData();
    }

    /**
     * With originatingUuid null, hasOriginatingData is false and the timestamp is not serialized.
     */
    void clearOriginatingData() {
        originatingUuid = null;
        originatingTimestamp = 0;
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String propertyName = property.getName();
        if ("comments".equals(propertyName)) {
            // A null locale returns the raw stored value without any I18n lookup.
            return locale == null ? comments : getComments(locale);
        } else if ("contextHelp".equals(propertyName)) {
            return locale == null ? contextHelp : getContextHelp(locale);
        } else if ("public".equals(propertyName)) {
            // Boolean flags are returned boxed. Unknown property names fall through to the
            // superclass.
            return isPublic ? Boolean.TRUE : Boolean.FALSE;
        } else if ("deprecated".equals(propertyName)) {
            return deprecated ? Boolean.TRUE : Boolean.FALSE;
        }
        return super.get(property, locale, timeRange);
    }

    /**
     * The empty id is what initialize treats as new. A new uuid keeps the copy distinct from its
     * source.
     */
    private void clearId() {
        id = "";
        fullyQualifiedId = "";
        setUuid();
    }

    /**
     * Compares the source's display name against every definition of the same item type in the
     * target. On a clash the copy is renamed, first with the "copyOf" form and then with numbered
     * forms until the name is unused.
     */
    private void checkForDuplicateDisplayName(Locale locale, Entity copy, Module targetModule) {

        Collection<? extends Definition> definitions = targetModule.getDefinitions(itemType);
        for (Definition definition : definitions) {
            if (definition.getDisplayName().equals(displayName)) {
                String nameOfCopy = Constants.I18N.getString(locale, "copyOf", displayName);
                int count = 1;
                while (checkForOtherCopies(nameOfCopy, definitions)) {
                    // The count is pre-incremented, so the first numbered name uses 2. For
                    // example, if the name X and its copyOf form both exist, the next try is the
                    // numbered form with 2.
                    nameOfCopy = Constants.I18N.getString(locale, "copyNumberedOf", ++count, displayName);
                }
                copy.setDisplayName(nameOfCopy);
                break;
            }
        }
    }

    private static boolean checkForOtherCopies(String nameOfCopy, Collection<? extends Definition> definitionsCollection) {
        for (Definition definition : definitionsCollection) {
            if (definition.getDisplayName().equals(nameOfCopy)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void matches(@NotNull SearchCriteria criteria, List<SearchResult> results, @NotNull Locale locale) {
        criteria.matchesEntity(this, results, locale);
    }

    private String getUuidAsString() {
        return uuid == null ? null : uuid.toString();
    }

    private void setUuidFromString(final String uuidAsString) {
        // Null maps to null. A malformed string makes UUID.fromString throw
        // IllegalArgumentException.
        this.uuid = uuidAsString == null ? null : UUID.fromString(uuidAsString);
    }

    private boolean hasOriginatingData() {
        return originatingUuid != null;
    }

    private String getOriginatingUuidAsString() {
        return originatingUuid == null ? null : originatingUuid.toString();
    }

    private void setOriginatingUuidFromString(final String uuidAsString) {
        // Same null-preserving rule as the entity uuid.
        this.originatingUuid = uuidAsString == null ? null : UUID.fromString(uuidAsString);
    }


    /**
     * <p>Iterate over the values in this ConfigDataObject, including objects that
     * are themselves ConfigDataObjects (which will be resolved via recursive calls to
     * this method).
     * <p/>
     * View references that point to a {@link com.raldaro.wcf.core.module.EntityForwardReference}
     * are updated to the id of the resolved view; reactions are resolved as well.
     *
     * @param configDataObject the object to check
     */
    public static void resolveViewForwardReference(@NotNull ConfigDataObject configDataObject) {
        // Walks every property value, recursing through lists and nested config objects.
        Map<String, Object> propertyValues = configDataObject.getPropertyValues();
        for (Object value : propertyValues.values()) {
            resolveValue(value);
        }
    }

    private static void resolveValue(Object value) {
        if (value instanceof List) {
            // resolve contents
            List<?> list = (List<?>) value;
            for (Object o : list) {
                resolveValue(o);
            }
        } else if (value instanceof ConfigDataObject) {
            // resolve contents
            resolveViewForwardReference((ConfigDataObject) value);
        } else if (value instanceof ViewReference) {
            ViewReference viewRef = (ViewReference) value;
            // Nested view references are skipped.
            if (!viewRef.isViewNested()) {
                String viewId = viewRef.getViewId();
                try {
                    View view = ModuleManager.getView(viewId);
                    // The reference is rewritten only when the id currently resolves to a forward
                    // reference. It then points at the fully qualified id of the view it resolves
                    // to. Ids that resolve to nothing are left unchanged.
                    if (view instanceof EntityForwardReference) {
                        View resolvedView = viewRef.getEntity();
                        viewRef.setViewId(resolvedView.getFullyQualifiedId());
                    }
                } catch (DefinitionNotFoundException ignored) {
                }
            }
        } else if (value instanceof Reaction) {
            try {
                ReactionVisitor viewFwdRefResolver = new ReactionViewForwardReferenceResolver();
                ((Reaction) value).accept(viewFwdRefResolver);
            } catch (IOException e) {
                // Reaction visiting performs no I/O here, so an IOException is treated as a
                // programming error.
                throw new IllegalStateException("Unexpected IOException", e);
            }
        }
    }

    // JiBX binding methods for reading and writing the entity's XML form

    public static BaseEntity JiBX_module_unmarshalAttr_4_0(BaseEntity entity, UnmarshallingContext ctx)
            throws JiBXException {
        // Reads the attribute portion of the XML. Child elements are handled by the element reader
        // below.
        ctx.pushTrackedObject(entity);
        entity.id = ctx.attributeText(null, "id");
        entity.displayName = ctx.attributeText(null, "display-name");
        // A missing "ts" reads as 0, and the writer omits "ts" when it is 0, so a zero timestamp
        // survives a save and reload.
        entity.timestamp = ctx.attributeLong(null, "ts", 0L);
        // A missing "public" attribute reads as true, so an entity with no attribute is public.
        // The writer below omits the attribute only when the value is true, so these two defaults
        // must change together.
        entity.isPublic = ctx.attributeBoolean(null, "public", true);
        // "deprecated" defaults to false here and is written only when true, which keeps the two
        // sides symmetric.
        entity.deprecated = ctx.attributeBoolean(null, "deprecated", false);
        ctx.popObject();
        return entity;
    }

    public static BaseEntity JiBX_module_unmarshal_4_0(BaseEntity entity, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(entity);
        // A missing uuid element yields a null uuid, not a generated one.
        entity.setUuidFromString(ctx.parseElementText(null, "uuid", null));
        entity.comments = ctx.parseElementText(null, "comments", null);
        entity.contextHelp = ctx.parseElementText(null, "context-help", null);
        // The originating-data block is optional. Once it is present, its "ts" attribute and
        // "uuid" element have no defaults, so a block missing either one fails to parse.
        if (ctx.isAt(null, "originating-data")) {
            ctx.parseToStartTag(null, "originating-data");
            entity.originatingTimestamp = ctx.attributeLong(null, "ts");
            ctx.parsePastStartTag(null, "originating-data");
            entity.setOriginatingUuidFromString(ctx.parseElementText(null, "uuid"));
            ctx.parsePastCurrentEndTag(null, "originating-data");
        }
        ctx.popObject();
        return entity;
    }

    public static void JiBX_module_marshalAttr_4_0(BaseEntity entity, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(entity);
        MarshallingContext context = ctx.attribute(0, "id", entity.id).attribute(0, "display-name", entity.displayName);
        long timestamp = entity.timestamp;
        // Skipping zero keeps entities that were never stamped free of a "ts" attribute.
        if (timestamp != 0L) {
            context = context.attribute(0, "ts", Utility.serializeLong(timestamp));
        }
        boolean isPublic = entity.isPublic;
        // Written only when false, to match the reader's default of true. Writing it only when
        // true would make every non-public entity public again on the next read.
        if (!isPublic) {
            context = context.attribute(0, "public", Utility.serializeBoolean(isPublic));
        }
        boolean deprecated = entity.deprecated;
        if (deprecated) {
            context.attribute(0, "deprecated", Utility.serializeBoolean(deprecated));
        }
        ctx.popObject();
    }

    public static void JiBX_module_marshal_4_0(BaseEntity entity, MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(entity);
        MarshallingContext context = ctx;
        // Elements are written only when non-null, in the order uuid, comments, context-help,
        // originating-data. The reader takes them in that same order, so reordering either side
        // breaks round-tripping.
        if (entity.getUuidAsString() != null) {
            context = context.element(0, "uuid", entity.getUuidAsString());
        }
        if (entity.comments != null) {
            context = context.element(0, "comments", entity.comments);
        }
        if (entity.contextHelp != null) {
            context.element(0, "context-help", entity.contextHelp);
        }
        // The block is keyed on originatingUuid alone. A nonzero originatingTimestamp with a null
        // originatingUuid is dropped on write and reads back as 0.
        if (entity.hasOriginatingData()) {
            ctx.startTagAttributes(0, "originating-data")
                    .attribute(0, "ts", Utility.serializeLong(entity.originatingTimestamp)).closeStartContent()
                    .element(0, "uuid", entity.getOriginatingUuidAsString()).endTag(0, "originating-data");
        }
        ctx.popObject();
    }

    public static BaseEntity JiBX_module_newinstance_4_0(BaseEntity entity, UnmarshallingContext ctx)
            throws JiBXException {
        // The class is abstract and cannot be instantiated here, so the caller must supply the
        // instance. A null instance always fails.
        if (entity == null) {
            throw new JiBXException("Cannot create instance of interface or abstract class com.raldaro.wcf.core.module.base.BaseEntity");
        }
        return entity;
    }

    /**
     * True if any one of the attributes read by the attribute reader is present.
     */
    public static boolean JiBX_module_attrTest_4_0(UnmarshallingContext ctx) throws JiBXException {
        return ctx.hasAttribute(null, "id") || ctx.hasAttribute(null, "display-name") || ctx.hasAttribute(null, "ts")
                || ctx.hasAttribute(null, "public") || ctx.hasAttribute(null, "deprecated");
    }

    /**
     * True if the parser is positioned at any of the optional child elements the element reader
     * handles.
     */
    public static boolean JiBX_module_test_4_0(UnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "uuid") || ctx.isAt(null, "comments") || ctx.isAt(null, "context-help")
                || ctx.isAt(null, "originating-data");
    }
}
