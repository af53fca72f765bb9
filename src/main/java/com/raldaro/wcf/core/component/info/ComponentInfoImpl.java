/*
 * Holds one component's descriptor as read from XML by JiBX and answers queries about it: which
 * classes to load, its groups, output types, metric display modes, actions, generated and dynamic
 * context keys, and convert targets. Unmarshalling runs in two passes, attributes first and then
 * child elements, and ends with validate. init supplies the id, class loader and i18n bundle,
 * which class loading and every localized name depend on. Class names are stored as strings and
 * resolved lazily through the stored class loader, then cached. Dynamic context lookups fall back
 * to the global map held by ComponentManager.
 */
package com.raldaro.wcf.core.component.info;

import com.raldaro.wcf.core.component.ComponentAction;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ComponentCustomLogic;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.GeneratedContext;
import com.raldaro.wcf.core.component.MetricDisplayMode;
import com.raldaro.wcf.core.component.OutputType;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.WindowSizing;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.DefinitionConverter;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.util.HelpUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.collections.PairIterator;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SimpleType;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Implementation of a {@link com.raldaro.wcf.core.component.ComponentInfo} that is
 * unmarshalled with JiBX.
 */
class ComponentInfoImpl implements ComponentInfo, IUnmarshallable {

    private static final Log LOG = LogFactory.getLog(ComponentInfoImpl.class);

    /**
     * Key prefixes for i18n lookups; each localized string key is prefix + id + suffix, so an
     * action "save" has its name under "action.save.name".
     */
    private static final String METRIC_DISPLAY_PREFIX = "metricDisplay.";
    private static final String ACTION_PREFIX = "action.";
    private static final String PORTAL_ACTION_PREFIX = "portal-action.";
    private static final String PORTAL_ACTION_GROUP_PREFIX = "portal-action-group.";
    private static final String DYNAMIC_CONTEXT_PREFIX = "dynamic-context.";
    private static final String GENERATED_CONTEXT_PREFIX = "generated-context.";
    private static final String DISPLAY_NAME_KEY = "component.displayName";

    /**
     * id, classLoader and i18n are set only by init and stay null until it runs, so getDisplayName
     * and every other i18n lookup would fail before then.
     */
    private String id;
    private ClassLoader classLoader;
    private I18n i18n;

    /**
     * Raw value of the "class" attribute; componentClass caches the resolved Class after the first
     * successful getComponentClass.
     */
    private String className;
    private Class<?> componentClass;

    /**
     * Filled from the space-separated "groups" attribute; as an EnumSet it ignores duplicates and
     * iterates in enum declaration order.
     */
    private final Set<Group> groups = EnumSet.noneOf(Group.class);

    /**
     * Only the Class is cached; getCustomLogic builds a new instance on every call.
     */
    private String customLogicClassName;
    private Class<?> customLogicClass;

    private String editorClassName;
    private Class<?> editorClass;

    private String editorWizardClassName;
    private Class<?> editorWizardClass;

    private boolean stylesheet;
    private WindowSizing windowSizing;
    private String deprecationDate;

    /**
     * Not final because the element pass replaces this map with the one the "java.util.Map-0"
     * unmarshaller returns.
     */
    private Map<OutputType, String> outputTypes = new EnumMap<OutputType, String>(OutputType.class);
    /**
     * Insertion-ordered maps keyed by name or output key, so callers see entries in document
     * order; a later entry with the same key replaces the value but keeps the original position.
     */
    private final Map<String, MetricDisplayMode> metricDisplayModes = new LinkedHashMap<String, MetricDisplayMode>();
    private final Map<String, GeneratedContext> generatedContext = new LinkedHashMap<String, GeneratedContext>();
    /**
     * Generated contexts whose forInput is asInternal go here instead of generatedContext, so the
     * global key set excludes them while getGeneratedContext still finds them.
     */
    private final Map<String, GeneratedContext> internalGeneratedContext = new LinkedHashMap<String, GeneratedContext>();
    private final Map<String, ComponentAction> componentActions = new LinkedHashMap<String, ComponentAction>();
    private final Map<String, DynamicContext> dynamicContexts = new LinkedHashMap<String, DynamicContext>();

    /**
     * Two help strings cached by getComponentInformation; the whole array is replaced by the
     * HelpUtils result, not filled slot by slot.
     */
    private String[] componentInformation = new String[2];

    /**
     * Maps a convert target id to the class name of its converter.
     */
    private final Map<String, String> convertTargets = new HashMap<String, String>();

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_componentFactory|";

    /**
     * The bundle base name gets ".strings" appended, so "foo" loads "foo.strings" through the same
     * class loader used for component classes.
     */
    public void init(@NotNull String id, @NotNull ClassLoader classLoader, @NotNull String i18nBaseName) {
        this.id = id;
        this.classLoader = classLoader;
        this.i18n = new I18n(i18nBaseName + ".strings", classLoader);
    }

    public String getId() {
        return id;
    }

    public I18n getI18n() {
        return i18n;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public String getDisplayName(Locale locale) {
        return i18n.getString(locale, DISPLAY_NAME_KEY);
    }

    /**
     * Class.forName with initialize=true runs static initializers on first load. A failed lookup
     * throws and leaves the cache null, so the next call retries; without a class attribute this
     * returns null.
     */
    public Class<?> getComponentClass() throws ClassNotFoundException {
        if (componentClass == null && className != null) {
            componentClass = Class.forName(className, true, classLoader);
        }
        return componentClass;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    /**
     * Splits on spaces, and StringUtils.split skips empty tokens, so "deprecated  others" gives
     * {deprecated, others}. A token that is not a Group constant makes valueOf throw
     * IllegalArgumentException; null leaves the set unchanged.
     */
    private void setGroupsAsString(String str) {
        if (str != null) {
            for (String option : StringUtils.split(str, ' ')) {
                groups.add(Group.valueOf(option));
            }
        }
    }

    @Nullable
    public String getDeprecationDate() {
        return deprecationDate;
    }

    /**
     * Returns null when no custom-logic attribute was given, or when loading or instantiating the
     * class fails; both failures are logged. A load failure leaves customLogicClass null, so the
     * next call tries again.
     */
    @Nullable
    public ComponentCustomLogic getCustomLogic() {
        if (customLogicClassName == null) {
            return null;
        }

        if (customLogicClass == null) {
            try {
                customLogicClass = Class.forName(customLogicClassName, true, classLoader);
            } catch (Exception e) {
                LOG.error("Could not load customLogic from class: " + customLogicClassName, e);
                return null;
            }
        }
        final ComponentCustomLogic customLogic;
        try {
            assert customLogicClass != null;
            // newInstance needs a public no-arg constructor and a class that implements
            // ComponentCustomLogic, otherwise the exception is logged and null returned.
            customLogic = (ComponentCustomLogic) customLogicClass.newInstance();
        } catch (Exception e) {
            LOG.error("Could not instantiate customLogic class: " + customLogicClassName, e);
            return null;
        }
        // Each fresh instance is bound to this info before it is returned.
        customLogic.init(this);
        return customLogic;
    }

    /**
     * Same lazy load-and-cache pattern as getComponentClass, applied to the editor class named in
     * the "editor" attribute.
     */
    @Nullable
    public Class<?> getEditorClass() throws ClassNotFoundException {
        if (editorClass == null && editorClassName != null) {
            editorClass = Class.forName(editorClassName, true, classLoader);
        }
        return editorClass;
    }

    /**
     * Same lazy pattern, for the "editor-wizard" attribute.
     */
    @Nullable
    public Class<?> getEditorWizardClass() throws ClassNotFoundException {
        if (editorWizardClass == null && editorWizardClassName != null) {
            editorWizardClass = Class.forName(editorWizardClassName, true, classLoader);
        }
        return editorWizardClass;
    }

    public boolean getStylesheet() {
        return stylesheet;
    }

    public WindowSizing getWindowSizing() {
        return windowSizing;
    }

    /**
     * Returns the live key set of outputTypes, in OutputType declaration order when the map is an
     * EnumMap.
     */
    @NotNull
    public Set<OutputType> getSupportedOutputTypes() {
        return outputTypes.keySet();
    }

    public boolean isOutputTypeSupported(OutputType type) {
        return outputTypes.containsKey(type);
    }

    public String getOutputClassName(OutputType type) {
        return outputTypes.get(type);
    }

    @NotNull
    public Collection<MetricDisplayMode> getMetricDisplayModes() {
        return metricDisplayModes.values();
    }

    /**
     * A mode "table" is looked up under "metricDisplay.table.name".
     */
    @NotNull
    public String getMetricDisplayName(@NotNull Locale locale, @NotNull String mode) {
        return i18n.getString(locale, METRIC_DISPLAY_PREFIX + mode + ".name");
    }

    /**
     * Keyed by mode name; a repeated name replaces the earlier mode.
     */
    private void addMetricDisplay(MetricDisplayModeImpl metricDisplayMode) {
        metricDisplayModes.put(metricDisplayMode.getName(), metricDisplayMode);
    }

    /**
     * Live, read-only view over generatedContext, so it reflects later additions and excludes
     * asInternal entries.
     */
    @NotNull
    public Set<String> getGlobalGeneratedContextKeys() {
        return Collections.unmodifiableSet(generatedContext.keySet());
    }

    @NotNull
    public Set<String> getGlobalInternalGeneratedContextKeys() {
        return Collections.unmodifiableSet(internalGeneratedContext.keySet());
    }

    @NotNull
    public String getGeneratedContextName(@NotNull String key, @NotNull Locale locale) {
        return i18n.getString(locale, GENERATED_CONTEXT_PREFIX + key + ".name");
    }

    @NotNull
    public String getGeneratedContextDescription(@NotNull String key, @NotNull Locale locale) {
        return i18n.getString(locale, GENERATED_CONTEXT_PREFIX + key + ".description");
    }

    /**
     * Routes by forInput: asInternal entries go to the internal map, all others, including a null
     * forInput, to the global map.
     */
    private void addGeneratedContext(@NotNull GeneratedContextImpl context) {
        if (context.getForInput() == GeneratedContext.ForInput.asInternal) {
            this.internalGeneratedContext.put(context.getOutputKey(), context);
        } else {
            this.generatedContext.put(context.getOutputKey(), context);
        }
    }

    @NotNull
    public Set<String> getActions() {
        return componentActions.keySet();
    }

    /**
     * Copies the portal actions into a new list in document order; changes to it do not touch
     * componentActions.
     */
    @NotNull
    public List<ComponentAction> getPortalActions() {
        List<ComponentAction> result = new ArrayList<ComponentAction>();
        for (Map.Entry<String, ComponentAction> entry : componentActions.entrySet()) {
            if (entry.getValue().isPortalAction()) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    @NotNull
    public String getActionName(@NotNull Locale locale, @NotNull String actionId) {
        return i18n.getString(locale, ACTION_PREFIX + actionId + ".name");
    }

    @NotNull
    public String getActionDescription(@NotNull Locale locale, @NotNull String actionId) {
        return i18n.getString(locale, ACTION_PREFIX + actionId + ".description");
    }

    /**
     * Group ids use their own prefix, so group "tools" is read from
     * "portal-action-group.tools.name".
     */
    @NotNull
    public String getPortalActionGroup(@NotNull Locale locale, @NotNull String groupId) {
        return i18n.getString(locale, PORTAL_ACTION_GROUP_PREFIX + groupId + ".name");
    }

    @NotNull
    public String getPortalActionName(@NotNull Locale locale, @NotNull String actionId) {
        return i18n.getString(locale, PORTAL_ACTION_PREFIX + actionId + ".name");
    }

    /**
     * Keyed by action name; a duplicate name replaces the earlier action.
     */
    private void addAction(@NotNull ComponentActionImpl action) {
        componentActions.put(action.getName(), action);
    }

    @NotNull
    public String getDynamicContextName(@NotNull String key, @NotNull Locale locale) {
        return i18n.getString(locale, DYNAMIC_CONTEXT_PREFIX + key + ".name");
    }

    @NotNull
    public String getDynamicContextDescription(@NotNull String key, @NotNull Locale locale) {
        return i18n.getString(locale, DYNAMIC_CONTEXT_PREFIX + key + ".description");
    }

    /**
     * Keyed by output key; these local entries take precedence over global ones in
     * getDynamicContextKeyMetaData.
     */
    private void addDynamicContext(@NotNull DynamicContext context) {
        dynamicContexts.put(context.getOutputKey(), context);
    }

    /**
     * Global keys come first, then the action's keys; the set removes duplicates. An unknown
     * action logs a warning and leaves only the global keys, or an empty set when includeGlobal is
     * false.
     */
    @NotNull
    public Set<String> getGeneratedContextKeys(@NotNull String actionName, boolean includeGlobal) {
        Set<String> keys = new LinkedHashSet<String>();
        if (includeGlobal) {
            keys.addAll(generatedContext.keySet());
        }

        // The cast holds because addAction only accepts ComponentActionImpl.
        ComponentActionImpl action = (ComponentActionImpl) componentActions.get(actionName);
        if (action == null) {
            LOG.warn("unknown action: " + actionName + " returning global generated context");
        } else {
            keys.addAll(action.getGeneratedContextKeys());
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Resolves the context through getGeneratedContext. A component-determined type is delegated
     * to custom logic, giving null when there is none; otherwise metadata is built from the
     * declared type and the entity's configuration, and the context's list flag is copied onto it.
     */
    @Nullable
    public ValueMetaData getGeneratedContextKeyMetaData(@Nullable String actionName,
                                                        @NotNull String outputKey,
                                                        @NotNull ComponentEntity componentEntity,
                                                        @NotNull ContextKeyMetaDataProvider provider,
                                                        @NotNull ComponentContext componentContext) {
        GeneratedContext gc = getGeneratedContext(actionName, outputKey);
        if (gc == null) {
            return null;
        }

        ValueMetaData metaData = null;
        if (gc.isComponentDeterminedType()) {
            ComponentCustomLogic logic = getCustomLogic();
            if (logic != null) {
                metaData = logic.getGeneratedContextKeyMetaData(actionName, outputKey, componentEntity, provider, componentContext);
            }
        } else {
            // getContextKeyMetaDataFromType must return non-null here, because setList is called
            // on its result straight away.
            metaData = ComponentInfoUtils.getContextKeyMetaDataFromType(gc.getType(), componentEntity.getConfiguration(), provider, componentContext);
            metaData.setList(gc.getList());
        }
        return metaData;
    }

    /**
     * Looks the key up in this component's dynamic contexts first, then in the global ones, and
     * returns null if neither has it. Metadata comes from custom logic for component-determined
     * types, otherwise from the declared type with the supplied configuration.
     */
    @Nullable
    public ValueMetaData getDynamicContextKeyMetaData(@NotNull String key,
                                                      @NotNull ComponentContext componentContext,
                                                      @NotNull ComponentEntity componentEntity,
                                                      @Nullable ConfigDataObject configuration,
                                                      @NotNull ContextKeyMetaDataProvider provider) {
        DynamicContext dynamicContext = dynamicContexts.get(key);
        if (dynamicContext == null) {
            dynamicContext = ComponentManager.getGlobalDynamicContexts().get(key);
            if (dynamicContext == null) {
                return null;
            }
        }

        ValueMetaData metaData = null;
        if (dynamicContext.isComponentDeterminedType()) {
            ComponentCustomLogic logic = getCustomLogic();
            if (logic != null) {
                metaData = logic.getDynamicContextKeyMetaData(componentContext, key, componentEntity);
            }
        } else {
            metaData = ComponentInfoUtils.getContextKeyMetaDataFromType(dynamicContext.getType(), configuration, provider, componentContext);
            // DynamicContext reports a plain boolean, which is mapped onto the TriState that
            // ValueMetaData expects.
            TriState list = dynamicContext.isList() ? TriState.TRUE : TriState.FALSE;
            metaData.setList(list);
        }
        return metaData;
    }

    /**
     * Search order is global, then internal, then the named action, and the action is consulted
     * only when both maps miss. So a key declared both globally and on an action resolves to the
     * global entry. A miss with a null actionName returns null, and an unknown action logs a
     * warning and returns null.
     */
    @Nullable
    private GeneratedContext getGeneratedContext(@Nullable String actionName, @NotNull String outputKey) {
        GeneratedContext gc = generatedContext.get(outputKey);
        if (gc == null) {
            gc = this.internalGeneratedContext.get(outputKey);
        }
        if (actionName != null && gc == null) {
            ComponentAction action = componentActions.get(actionName);
            if (action == null) {
                LOG.warn("can't get generated context since action unknown: " + actionName);
                return null;
            }
            return action.getGeneratedContext(outputKey);
        } else {
            return gc;
        }
    }

    /**
     * Collects output keys whose forInput is set, first from the global map and then from the
     * named action, keeping that order. The internal map is not scanned here. An unknown action
     * logs a warning and yields only the global keys.
     */
    @NotNull
    public Set<String> getGeneratedContextForInput(@Nullable String actionName) {
        Set<String> gcForInput = new LinkedHashSet<String>();
        for (GeneratedContext gc : generatedContext.values()) {
            if (gc.getForInput() != null) {
                gcForInput.add(gc.getOutputKey());
            }
        }

        ComponentAction action = componentActions.get(actionName);
        if (action == null) {
            LOG.warn("unknown action: " + actionName + " returning global generated context for input");
        } else {
            for (GeneratedContext gc : action.getGeneratedContext()) {
                if (gc.getForInput() != null) {
                    gcForInput.add(gc.getOutputKey());
                }
            }
        }
        return gcForInput;
    }

    /**
     * A null actionName returns the live global values. Otherwise it returns a new list of global
     * contexts followed by the action's; as a list it keeps duplicates. An unknown action logs a
     * warning and falls back to the global values.
     */
    @NotNull
    Collection<GeneratedContext> getGeneratedContextCollection(@Nullable String actionName) {
        if (actionName == null) {
            return generatedContext.values();
        }

        ComponentAction action = componentActions.get(actionName);
        if (action == null) {
            LOG.warn("unknown action: " + actionName + " returning global generated context");
            return generatedContext.values();
        }

        Collection<GeneratedContext> result = new ArrayList<GeneratedContext>(generatedContext.values());
        result.addAll(action.getGeneratedContext());
        return result;
    }

    /**
     * Passing null for the type, provider and configuration disables type filtering, so only
     * property-path applicability decides.
     */
    @NotNull
    public Set<String> getDynamicContextKeys(@NotNull ComponentContext componentContext) {
        return getDynamicContextKeys(null, null, null, componentContext);
    }

    /**
     * The node id is read from the "propertyNodeId" request parameter. Local contexts are added
     * before global ones, and as the result is a HashSet a key present in both appears once, in no
     * set order.
     */
    @NotNull
    public Set<String> getDynamicContextKeys(@Nullable SimpleType<Type, Property> typeToCheck,
                                             @Nullable ContextKeyMetaDataProvider providor,
                                             @Nullable ConfigDataObject configuration,
                                             @NotNull ComponentContext componentContext) {
        String nodeId = componentContext.getParameter("propertyNodeId");
        Set<String> result = new HashSet<String>(8);
        addDynamicContextKeys(dynamicContexts, typeToCheck, providor, configuration, nodeId, result, componentContext);
        addDynamicContextKeys(ComponentManager.getGlobalDynamicContexts(), typeToCheck, providor, configuration, nodeId, result, componentContext);
        return Collections.unmodifiableSet(result);
    }

    /**
     * A context with no applicable property paths applies everywhere. One with paths applies only
     * when nodeId is non-null and at least one path matches it, so without a node id every
     * path-restricted key is skipped. The surviving keys are then type-filtered if typeToCheck is
     * given.
     */
    private static void addDynamicContextKeys(@NotNull Map<String, DynamicContext> dynamicContextMap,
                                              @Nullable SimpleType<Type, Property> typeToCheck,
                                              @Nullable ContextKeyMetaDataProvider providor,
                                              @Nullable ConfigDataObject configuration,
                                              @Nullable String nodeId,
                                              @NotNull Set<String> result,
                                              @NotNull ComponentContext componentContext) {
        Set<String> keys = dynamicContextMap.keySet();
        for (String key : keys) {
            DynamicContext dynamicContext = dynamicContextMap.get(key);

            Set<String> paths = dynamicContext.getApplicablePropertyPaths();
            boolean keyIsAddable = false;
            if (paths.isEmpty()) {
                keyIsAddable = true;
            } else if (nodeId != null) {
                for (String path : paths) {
                    if (ComponentInfoUtils.applicableToProperty(path, nodeId)) {
                        keyIsAddable = true;
                        break;
                    }
                }
            }
            if (!keyIsAddable) {
                continue;
            }

            if (typeToCheck == null) {
                result.add(key);
            } else {
                // A provider is required whenever typeToCheck is non-null, because metadata must
                // be computed for the type comparison.
                assert providor != null;
                ValueMetaData metaData = ComponentInfoUtils.getDynamicContextKeyMetaData(dynamicContext, configuration, providor, componentContext);
                // Keeps the key only if a value of its type can be assigned where typeToCheck is
                // expected.
                if (TypeSupport.isAssignableFrom(typeToCheck, (SimpleType<Type, Property>) metaData.getDataObjectType())) {
                    result.add(key);
                }
            }
        }
    }

    /**
     * Reads the help information from the stream only when a stream is given and either cached
     * slot is still null; later calls return the cached array. A parse or I/O error is logged and
     * the previous array is returned. A stream that is read is always closed quietly in the
     * finally block.
     */
    @NotNull
    public String[] getComponentInformation(@NotNull Locale locale, @Nullable InputStream is) {
        if (is != null && (componentInformation[0] == null || componentInformation[1] == null)) {
            try {
                componentInformation = HelpUtils.getComponentInformation(is);
            } catch (JDOMException e) {
                LOG.error("Error loading component help html file, when trying to look up help topic for component", e);
            } catch (IOException e) {
                LOG.error("Error open component help html file, when trying to look up help topic for component", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        return componentInformation;
    }

    /**
     * Read-only view of the target ids; lookup and instantiation happen in getConverter.
     */
    @NotNull
    public Collection<String> getConvertTargets() {
        return Collections.unmodifiableSet(convertTargets.keySet());
    }

    /**
     * Resolves the converter class name for targetId, loads it through the loader passed in rather
     * than the stored one, checks that it implements DefinitionConverter, and creates it with its
     * no-arg constructor. A missing mapping, an unloadable class, a wrong type or a failed
     * construction each end in ModuleOperationException.
     */
    @NotNull
    public DefinitionConverter<? extends ComponentEntity> getConverter(String targetId, ClassLoader classLoader) throws ModuleOperationException {
        String converterClassName = convertTargets.get(targetId);
        if (converterClassName == null) {
            throw new ModuleOperationException("no converter class found for component id=" + id + " targetId=" + targetId);
        }

        Class<?> converterClass;
        try {
            converterClass = Class.forName(converterClassName, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new ModuleOperationException("converter class not found for component id=" + id + " targetId=" + targetId + " class=" + converterClassName, e);
        }
        if (!DefinitionConverter.class.isAssignableFrom(converterClass)) {
            throw new ModuleOperationException("converter class is not a ComponentEntityConverter, class=" + converterClassName);
        }

        try {
            return (DefinitionConverter<? extends ComponentEntity>) converterClass.newInstance();
        } catch (InstantiationException e) {
            throw new ModuleOperationException("Failed to create instance of ComponentEntityConverter: " + converterClassName, e);
        } catch (IllegalAccessException e) {
            throw new ModuleOperationException("Failed to create instance of ComponentEntityConverter: " + converterClassName, e);
        }
    }

    /**
     * The unmarshaller hands over a Pair whose first value is the target id and second the
     * converter class name; a repeated id replaces the earlier class name.
     */
    private void addConvertTarget(Object target) {
        Pair<String, String> pair = (Pair<String, String>) target;
        convertTargets.put(pair.getFirst(), pair.getSecond());
    }

    /**
     * Presents convertTargets as Pairs, the reverse of what addConvertTarget stores.
     */
    private Iterator<Pair<String, String>> iterateConvertTargets() {
        return new PairIterator<String, String>(convertTargets);
    }

    private boolean hasConvertTargets() {
        return !convertTargets.isEmpty();
    }

    /**
     * Rejects a descriptor in two cases: a global or internal generated context whose type is
     * component-determined when no custom-logic class is named, since only custom logic can supply
     * that type; and a component in the deprecated group without a deprecation-date.
     */
    private void validate() throws JiBXException {
        if (customLogicClassName == null) {
            for (GeneratedContext gc : generatedContext.values()) {
                if (gc.isComponentDeterminedType()) {
                    throw new JiBXException("generated context key=" + gc.getOutputKey() + ", has type determined by component so " +
                            "custom-logic attribute must be specified");
                }
            }
            for (GeneratedContext gc : internalGeneratedContext.values()) {
                if (gc.isComponentDeterminedType()) {
                    throw new JiBXException("generated context key=" + gc.getOutputKey() + ", has type determined by component so " +
                            "custom-logic attribute must be specified");
                }
            }
        }

        if (groups.contains(Group.deprecated) && deprecationDate == null) {
            throw new JiBXException("component is in deprecated group but deprecation-date is not set");
        }
    }

    /**
     * Reuses the instance passed in and creates a new one only when it is null.
     */
    public static ComponentInfoImpl JiBX_component_newinstance_1_0(ComponentInfoImpl instance, UnmarshallingContext context)
            throws JiBXException {
        if (instance == null) {
            instance = new ComponentInfoImpl();
        }
        return instance;
    }

    /**
     * First pass, reading only attributes. Defaults apply when an attribute is absent: groups
     * "others", window-sizing "auto", stylesheet false, and null for the optional class names and
     * deprecation date.
     */
    public static ComponentInfoImpl JiBX_component_unmarshalAttr_1_0(ComponentInfoImpl info, UnmarshallingContext context)
            throws JiBXException {
        context.pushTrackedObject(info);
        info.className = context.attributeText(null, "class");
        info.setGroupsAsString(context.attributeText(null, "groups", "others"));
        info.customLogicClassName = context.attributeText(null, "custom-logic", null);
        info.editorClassName = context.attributeText(null, "editor", null);
        info.editorWizardClassName = context.attributeText(null, "editor-wizard", null);
        info.stylesheet = context.attributeBoolean(null, "stylesheet", false);
        String sizing = context.attributeText(null, "window-sizing", "auto");
        // WindowSizing.valueOf throws IllegalArgumentException for a value that is not one of its
        // constants.
        info.windowSizing = sizing == null ? null : WindowSizing.valueOf(sizing);
        info.deprecationDate = context.attributeText(null, "deprecation-date", null);
        context.popObject();
        return info;
    }

    /**
     * Second pass, over child elements in a fixed order: the output type map, then runs of metric
     * display modes, generated contexts, actions and dynamic contexts, then an optional
     * convert-targets wrapper. Each loop stops at the first element of another kind, so children
     * out of this order are not picked up by their loop.
     */
    public static ComponentInfoImpl JiBX_component_unmarshal_1_0(ComponentInfoImpl info, UnmarshallingContext context)
            throws JiBXException {
        context.pushObject(info);
        Map outputTypes = info.outputTypes;
        info.outputTypes = (Map) ((IUnmarshallingContext) context).getUnmarshaller("java.util.Map-0").unmarshal(outputTypes, context);
        while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.MetricDisplayModeImpl").isPresent(context)) {
            info.addMetricDisplay((MetricDisplayModeImpl) ((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.MetricDisplayModeImpl")
                    .unmarshal(null, context));
        }
        while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl").isPresent(context)) {
            info.addGeneratedContext((GeneratedContextImpl) ((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl")
                    .unmarshal(null, context));
        }
        while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.ComponentActionImpl").isPresent(context)) {
            info.addAction((ComponentActionImpl) ((IUnmarshallingContext) context)
                    .getUnmarshaller("com.raldaro.wcf.core.component.info.ComponentActionImpl").unmarshal(null, context));
        }
        while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.DynamicContext").isPresent(context)) {
            info.addDynamicContext((DynamicContext) ((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.component.info.DynamicContext")
                    .unmarshal(null, context));
        }
        // The convert-targets wrapper is optional; when present, its start tag is consumed, each
        // Pair is read, and the matching end tag is consumed.
        if (((IUnmarshallingContext) context).isAt("urn:quest-com:wcf-component-2-0", "convert-targets")) {
            context.parsePastStartTag("urn:quest-com:wcf-component-2-0", "convert-targets");
            while (((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair")
                    .isPresent(context)) {
                info.addConvertTarget(((IUnmarshallingContext) context).getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair")
                        .unmarshal(null, context));
            }
            context.parsePastCurrentEndTag("urn:quest-com:wcf-component-2-0", "convert-targets");
        }
        context.popObject();
        // Runs only after every child is read, because its checks span generated contexts from
        // both maps, the groups and the custom-logic attribute.
        info.validate();
        return info;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.component.info.ComponentInfoImpl";
    }

    /**
     * Delegates to the unmarshaller registered for this class, passing this as the target so it
     * fills the current object.
     */
    public void unmarshal(IUnmarshallingContext context) throws JiBXException {
        context.getUnmarshaller("com.raldaro.wcf.core.component.info.ComponentInfoImpl").unmarshal(this, context);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.component.info.ComponentInfoImpl";
    }
}
