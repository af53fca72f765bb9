/*
 * Keeps a process-wide cache of modules read from the persistence service, keyed by fully
 * qualified id, and answers lookups for definitions, views, tasks, queries, icons, renderers,
 * functions and associations across every loaded module. Stored module ids are found by searching
 * for wcf.xml, queued as pending, and loaded on demand by getModule, which deserializes the
 * definition, runs postLoad and merges the module's type and unit mappings into shared first-wins
 * maps. A definition that fails to parse is passed to the module converter and loaded once more,
 * and its id stays marked broken if that also fails. A persistence listener requeues or drops
 * modules when their wcf.xml changes or disappears, and forwards changes under public/ to the
 * owning module. The module sets and mapping maps are read and written while holding the monitor
 * of MODULES, and lastChange is stamped on each store, delete, load and definition event.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.conditions.ConditionComparisonImpl;
import com.raldaro.wcf.core.conditions.ConditionIsNullImpl;
import com.raldaro.wcf.core.conditions.ConditionNotImpl;
import com.raldaro.wcf.core.conditions.ConditionsAndImpl;
import com.raldaro.wcf.core.module.converter.ConverterException;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.flow.UpdateReaction;
import com.raldaro.wcf.core.module.index.DuplicateKeyHandler;
import com.raldaro.wcf.core.module.index.Index;
import com.raldaro.wcf.core.module.index.IndexManager;
import com.raldaro.wcf.core.module.strings.StringsManager;
import com.raldaro.wcf.core.module.strings.WritableStringLoader;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.TriStateUtils;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.query.ComparisonOperator;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.query.SimpleEvaluationHelper;
import com.raldaro.wcf.datasupport.util.DataPath;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.event.ResourceEvent;
import com.raldaro.wcf.services.event.ResourceListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

/**
 * All state is static. The static initializer near the end registers every index with
 * INDEX_MANAGER, subscribes the persistence listener and queues the stored module ids the first
 * time the class is used.
 */
public class ModuleManager {

    /**
     * Resource names with this prefix are not module definitions; the listener passes them to the
     * cached module's fileUpdated or fileRemoved.
     */
    public static final String PUBLIC_PREFIX = "public/";

    private static final Log LOG = LogFactory.getLog(ModuleManager.class);
    /**
     * These services are resolved from the Registry during class initialization. Static fields
     * initialize in textual order, so FACTORY must stay above SERIALIZER, which reads its
     * serializer from FACTORY.
     */
    private static final ModuleFactory FACTORY = Registry.getInstance(ModuleFactory.class);
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);
    private static final JiBXSerializer SERIALIZER = FACTORY.getSerializer();


    /**
     * Resource name, inside each module's persistence group, of the serialized module definition.
     * loadModuleList finds every group holding it, and the listener treats events on it as
     * whole-module changes.
     */
    public static final String WCF_DEFINITION = "wcf.xml";

    /**
     * Use this character suffix to append to a type name.  When
     * looking up a rule it indicates that the rule is for a list of
     * the given type.  For example "int*" refers to a list of integer
     * values.
     */
    public static final String TYPE_LIST_SUFFIX = "*";

    public static final String REPORT_OPTIONS_PROPERTY = "reportOptions";


    public static final String ASSOCIATED_PAGES = "associatedPages";
    public static final String MODULE_ITEMS = "moduleItems";

    /**
     * Shared index manager; the static initializer adds each Index declared below, together with a
     * general index over all module items.
     */
    public static final IndexManager INDEX_MANAGER = new IndexManager(SimpleEvaluationHelper.INSTANCE);


    /**
     * Types are looked up by name at class initialization. They are declared above the Index
     * fields that use them, so each index is built with its type already assigned.
     */
    public static final Type MODULE_ITEM_TYPE = Metadata2NamespaceLoader.getType("ModuleItem");
    public static final Type ACTION_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("ActionAssociation");
    public static final Type ALARM_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("AlarmAssociation");
    public static final Type CUSTOMIZABLE_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("CustomizableAssociation");
    public static final Type DOMAIN_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("DomainAssociation");
    public static final Type DOMAIN_ACTIVITY_ASSOCIATION_TYPE
        = Metadata2NamespaceLoader.getType("DomainActivityAssociation");
    public static final Type EDGE_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("EdgeAssociation");
    public static final Type NODE_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("NodeAssociation");
    public static final Type MAP_NODE_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("MapNodeAssociation");
    public static final Type QUESTION_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("QuestionAssociation");
    public static final Type MAP_ELEMENT_ASSOCIATION_TYPE
        = Metadata2NamespaceLoader.getType("MapElementAssociation");
    public static final Type SUMMARY_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("SummaryAssociation");
    public static final Type TAB_ASSOCIATION_TYPE = Metadata2NamespaceLoader.getType("TabAssociation");

    public static final Type QUERY_TYPE = Metadata2NamespaceLoader.getType("Query");
    public static final Type VIEW_TYPE = Metadata2NamespaceLoader.getType("View");

    public static final Type FUNCTION_TYPE = Metadata2NamespaceLoader.getType("Function");

    public static final Type TASK_TYPE = Metadata2NamespaceLoader.getType("Task");

    /**
     * Loaded modules by fully qualified id. Insertion order is kept, so getModules and the mapping
     * rebuilds visit modules in load order, which decides which module wins a mapping conflict.
     * Its monitor is the lock for the sets and maps below.
     */
    private static final Map<String, Module> MODULES = new LinkedHashMap<String, Module>();
    /**
     * Ids found in persistence or announced by the listener but not yet loaded; loadModules drains
     * it.
     */
    private static final Set<String> PENDING_MODULES = new HashSet<String>();
    /**
     * Ids whose last load failed. getModule refuses them at once until a store, update, delete or
     * removal clears the mark, so a bad definition is not parsed again on every lookup.
     */
    private static final Set<String> BROKEN_MODULES = new HashSet<String>();

    /**
     * Id of the innermost load in progress; getModule saves and restores it around each load and
     * rejects a request for this same id.
     */
    private static String loadingModuleId;
    /**
     * Set only while storeModule writes a definition; moduleDefinitionUpdated ignores events that
     * arrive while it is set, so the module's own write does not requeue and unload the instance
     * just stored.
     */
    private static boolean storingModule;

    /**
     * Time in milliseconds of the latest change to the loaded module set; callers can compare two
     * readings to detect that something changed.
     */
    private static long lastChange;

    public static long getLastChange() {
        synchronized (MODULES) {
            return lastChange;
        }
    }

    /**
     * Serializes the module to its wcf.xml under the lock, then calls module.store() after the
     * lock is released. A JiBX failure is rethrown as an IOException, and in that case neither
     * lastChange nor the broken mark is touched.
     */
    public static void storeModule(@NotNull Module module) throws IOException {
        synchronized (MODULES) {
            // The lock is reentrant, so a nested store from the same thread could reach here; the
            // assertion reports that case when assertions are enabled.
            assert !storingModule : "Incorrect assumption that storingModule is false";
            storingModule = true;

            OutputStream os = null;
            try {
                String moduleId = module.getFullyQualifiedId();
                os = PERSISTENCE_SERVICE.store(moduleId, WCF_DEFINITION);
                SERIALIZER.store(module, os);
                lastChange = System.currentTimeMillis();
                // Clearing the broken mark lets getModule load this id again now that a definition
                // that serialized without error has been written.
                BROKEN_MODULES.remove(moduleId);
            } catch (JiBXException e) {
                throw new IOException("Serialization failure: " + e.getMessage(), e);
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                }
                finally {
                    // Inner finally resets the flag even when close throws, otherwise every later
                    // definition event would be ignored.
                    storingModule = false;
                }
            }
        }

        module.store();
    }


    /**
     * The merged mapping maps record no source module, so after a module is removed they can only
     * be corrected by rebuilding them from the modules still cached.
     */
    private static void refreshMappingCache() {
        refreshTypeMappingList();
        refreshUnitMappingList();
    }


    /**
     * The id is dropped from all three sets and deleted from persistence before the cache check,
     * so an uncached id is still removed from storage and then reported with an IOException.
     * Unloading, the mapping rebuild and the timestamp happen only when a cached module was found.
     */
    public static void deleteModule(@NotNull String fullyQualifiedId) throws IOException {
        synchronized (MODULES) {
            Module module = MODULES.remove(fullyQualifiedId);
            PENDING_MODULES.remove(fullyQualifiedId);
            BROKEN_MODULES.remove(fullyQualifiedId);
            PERSISTENCE_SERVICE.delete(fullyQualifiedId, null);
            if (module == null) {
                throw new IOException("Error deleting module, could not locate module in cache, id=\""
                    + fullyQualifiedId + "\"");
            }
            module.postUnload();
            refreshMappingCache();
            lastChange = System.currentTimeMillis();
        }
    }


    /**
     * Loads any pending modules first, then returns a copy, so modules loaded or removed later do
     * not show up in the returned collection.
     */
    @NotNull
    public static Collection<Module> getModules() {
        synchronized (MODULES) {
            loadModules();
            return Collections.unmodifiableList(new ArrayList<Module>(MODULES.values()));
        }
    }

    /**
     * When nothing is pending and nothing is loaded, the stored module list is read again. Each
     * pending id is loaded only if it starts with "system:" or "user:" and is not marked broken;
     * for example a group named "other:x" is only logged. A failure is logged and the loop goes on
     * to the next id.
     */
    public static void loadModules() {
        synchronized (MODULES) {
            if (PENDING_MODULES.isEmpty() && MODULES.isEmpty()) {
                loadModuleList();
            }
            for (String name : PENDING_MODULES) {
                try {
                    if (!(name.startsWith("system:") || name.startsWith("user:"))) {
                        LOG.warn(WCF_DEFINITION + " found in invalid persistence group: " + name);
                    }
                    else if (!BROKEN_MODULES.contains(name)) {
                        getModule(name);
                    }
                } catch (ModuleOperationException e) {
                    LOG.error("Error loading module: " + name, e);
                }
            }
            // Skipped and failed ids are discarded too; they come back only through a definition
            // update event or a later rediscovery when both sets are empty.
            PENDING_MODULES.clear();
        }

    }

    /**
     * The module id comes from the module name alone; the user value is only used as the display
     * name of a replacement module and in log text. Any load failure yields a fresh module from
     * createModule, which is cached but not written to persistence here.
     */
    @NotNull
    public static Module getUserModule(@NotNull String user, @NotNull String userModuleName) {
        Module module;

        String fqid = IdUtils.getUserModuleId(userModuleName);

        try {
            module = getModule(fqid);
        } catch (ModuleOperationException e) {
            // The id is removed first because createModule throws IllegalStateException for an id
            // already in the cache.
            synchronized (MODULES) {
                // Just in case a blank module was loaded.
                MODULES.remove(fqid);
            }

            module = createModule(fqid);
            module.setDisplayName(user);

            // A FileNotFoundException cause means no stored definition yet, which is logged at
            // info level; any other cause is logged as a warning with the exception.
            if (e.getCause() instanceof FileNotFoundException) {
                LOG.info("The module for user '" + user + "' didn't exist, a new module has been created");
            }
            else {
                LOG.warn("There was an error loading the module for user '"+user+"', a new module has been created", e);
            }
        }
        return module;
    }


    /**
     * A cached module is returned directly. Otherwise the id is loaded while recorded as
     * loadingModuleId. On a JiBX parse failure the id is marked broken, converted and reloaded;
     * the mark is cleared only if that succeeds, so a failed conversion leaves later calls failing
     * fast at the broken check.
     */
    @NotNull
    public static Module getModule(@NotNull String fullyQualifiedID) throws ModuleOperationException {
        synchronized (MODULES) {
            Module module = MODULES.get(fullyQualifiedID);
            if (module == null) {
                if (BROKEN_MODULES.contains(fullyQualifiedID)) {
                    throw new ModuleOperationException("Trying to load module " + fullyQualifiedID + " which failed previous attempt to load");
                }

                if (fullyQualifiedID.equals(loadingModuleId)) {
                    throw new ModuleOperationException("Trying to load module " + fullyQualifiedID + " recursively");
                }
                else {
                    String oldModuleId = loadingModuleId;
                    loadingModuleId = fullyQualifiedID;

                    try {
                        module = loadModuleDefinition(fullyQualifiedID);
                    } catch (JiBXException e) {
                        BROKEN_MODULES.add(fullyQualifiedID);
                        module = autoConvertIfNeeded(fullyQualifiedID, e);
                        BROKEN_MODULES.remove(fullyQualifiedID);
                    } finally {
                        // Restoring the previous id lets an outer load in progress keep its own
                        // recursion check after a nested load finishes.
                        loadingModuleId = oldModuleId;
                    }
                }
            }
            return module;
        }
    }

    /**
     * Linear scan of getModules, which loads pending modules first, collecting modules whose
     * parent id equals this module's id, in cache order.
     */
    public static Set<Module> getSubModules(Module module) {
        Set<Module> subModules = new LinkedHashSet<Module>();
        for (Module mod : getModules()) {
            if (module.getFullyQualifiedId().equals(mod.getParentId())) {
                subModules.add(mod);
            }
        }
        return subModules;
    }

    /**
     * Converts the stored definition and loads it once more; a second JiBX failure becomes a
     * ModuleOperationException, so conversion is tried at most once per load.
     */
    private static Module autoConvertIfNeeded(String fullyQualifiedID, Throwable e)
        throws ModuleOperationException {

        convertModuleDefinition(fullyQualifiedID, e);

        Module module;
        try {
            module = loadModuleDefinition(fullyQualifiedID);
        }
        catch (JiBXException e1) {
            throw new ModuleOperationException("Error loading module definition: " + fullyQualifiedID, e1);
        }

        return module;
    }

    /**
     * The module is put into MODULES before postLoad, so a getModule call for this id made during
     * postLoad returns this instance instead of failing the recursion check. Its type and unit
     * mappings are then merged into the shared maps, where values already present win.
     */
    private static Module loadModuleDefinition(String fullyQualifiedID)
        throws ModuleOperationException, JiBXException {

        InputStream is = null;

        try {
            is = PERSISTENCE_SERVICE.get(fullyQualifiedID, WCF_DEFINITION);
            Module module = (Module)SERIALIZER.load(fullyQualifiedID, is, fullyQualifiedID);
            MODULES.put(fullyQualifiedID, module);
            module.postLoad();
            refreshTypeMappingsForModule(module);
            refreshUnitMappingsForModule(module);
            lastChange = System.currentTimeMillis();
            return module;
        } catch (JiBXException e) {
            throw e;
        } catch (IOException e) {
            throw new ModuleOperationException("Error loading module definition: " + fullyQualifiedID, e);
        } catch (Exception t) {
            throw new ModuleOperationException("Error loading module definition: " + fullyQualifiedID, t);
        }
        finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Runs the module converter against the stored definition. A false result means nothing
     * changed, which becomes an exception carrying the original parse error. The log level depends
     * on the id: debug for user modules, warn for system modules when the current caller may
     * change system modules, info otherwise.
     */
    private static void convertModuleDefinition(String moduleId, Throwable throwable)
        throws ModuleOperationException {

        try {
            List<String> warnings = new ArrayList<String>();
            if (!ModuleConverter.convert(new PSConversionTarget(moduleId), warnings)) {
                throw new ModuleOperationException("Error loading module definition: "
                    + moduleId + "; attempted conversion made no changes", throwable);
            }

            if (moduleId.startsWith("user:")) {
                LOG.debug("Upgrading user module " + moduleId + " to latest version");
            } else {
                if (AUTHORIZATION_SERVICE.checkPermission("changeSystemModules")) {
                    LOG.warn("Module " + moduleId + " was converted to the newest version during loading. \n"
                        + "Please ensure that this modified module gets saved, "
                        + "to avoid a conversion each time the server is restarted.");
                }
                else {
                    LOG.info("Module " + moduleId + " was converted to the newest version during loading. \n"
                        + "This is because this module was created with an earlier version of the server.");
                }
            }

            // All converter warnings are joined into one log entry, one tab-indented line each.
            if (!warnings.isEmpty()) {
                StringBuilder sb = new StringBuilder(256);
                sb.append("Some errors were encountered during the conversion:");
                for (String s : warnings) {
                    sb.append("\n\t").append(s);
                }
                LOG.warn(sb.toString());
            }
        }
        catch (IOException e) {
            throw new ModuleOperationException("Error loading module definition: "
                + moduleId + " during attempt to convert it to the newest version", e);
        }
        catch (ConverterException e) {
            throw new ModuleOperationException("Error in module definition: "
                    + moduleId + " during attempt to convert it to the newest version", e);
        }
        catch (RuntimeException e) {
            throw new ModuleOperationException("Error in module definition: "
                + moduleId + " during attempt to convert it to the newest version", e);
        }
        catch (AssertionError e) {
            throw new ModuleOperationException("Error in module definition: "
                + moduleId + " during attempt to convert it to the newest version", e);
        }
    }


    /**
     * Creates and caches an empty module; it rejects an id already cached. The module is not
     * persisted and its mappings are not merged here, and lastChange is not stamped.
     */
    @NotNull
    public static Module createModule(@NotNull String fqid) {
        Module module;
        synchronized (MODULES) {
            if (MODULES.containsKey(fqid)) {
                throw new IllegalStateException("Duplicated module id: " + fqid);
            }
            module = FACTORY.createModule(fqid);
            MODULES.put(fqid, module);
        }
        return module;
    }

    /**
     * Like the other qualified-id lookups below, splits the id with resolveQualifiedId, which may
     * load the module, and asks that module for the item.
     */
    @NotNull
    public static Definition getDefinition(@NotNull ModuleItemType itemType, @NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getDefinition(itemType, pair.getSecond());
    }

    @NotNull
    public static View getView(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getView(pair.getSecond());
    }

    /**
     * Follows forward references until a view that is not one. Each id followed is recorded; for
     * example A forwarding to B forwarding back to A records A and B, then meets A again and
     * throws.
     */
    @NotNull
    public static View getResolvedView(@NotNull String fqId) throws DefinitionNotFoundException {
        String currentFqId = fqId;
        Set<String> fwdRefsFollowed = new HashSet<String>();
        while (true) {
            View view = getView(currentFqId);
            if (!(view instanceof EntityForwardReference)) {
                return view;
            }
            if (fwdRefsFollowed.contains(currentFqId)) {
                throw new DefinitionNotFoundException("circular references detected while resolving viewId: " + fqId);
            }
            fwdRefsFollowed.add(currentFqId);
            EntityForwardReference fwdRef = (EntityForwardReference)view;
            currentFqId = fwdRef.getForwardReferenceId();
        }
    }

    /**
     * Returns the localized viewNotFound text containing the id instead of throwing, as the other
     * display-name helpers below do for tasks, icons, renderers and functions.
     */
    @NotNull
    public static String getViewDisplayName(@NotNull String fqId, @NotNull Locale locale) {
        try {
            View view = getView(fqId);
            return view.getDisplayName(locale);
        } catch (DefinitionNotFoundException e) {
            return Constants.I18N.getString(locale, "viewNotFound", fqId);
        }
    }

    /**
     * Loads all modules first so the index covers them, then queries the type index with the type
     * alone, walking up through supertypes. Returns true at the first view that is allowed for
     * this user module and accepted by the filter, when one is given.
     */
    public static boolean hasViewsForType(@NotNull Type type,
                                          @NotNull String user, @NotNull String userModuleName,
                                          @Nullable Filter<View> filter) {
        loadModules();
        for (Type currentType = type; currentType != null; currentType = currentType.getSuperType()) {
            Set<View> views = TYPES_TO_VIEWS.find(currentType);
            for (View view : views) {
                if (view.isAllowed(user, userModuleName) && (filter == null || filter.accept(view))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact type only: no supertype walk and no loadModules call.
     */
    @NotNull
    public static Set<View> getViewsForType(@NotNull Type type) {
        return TYPES_TO_VIEWS.find(type);
    }

    /**
     * isList true queries views keyed TS_TRUE, false queries TS_FALSE; the result is then merged
     * with the TS_INDETERMINATE views into one set, so a view is listed once.
     */
    @NotNull
    public static Set<View> getViewsForType(@NotNull Type type, boolean isList) {
        Set<View> views = TYPES_TO_VIEWS.find(type, isList ? TriStateUtils.TS_TRUE : TriStateUtils.TS_FALSE);
        // Also check for views with indeterminate cardinality
        views.addAll(TYPES_TO_VIEWS.find(type, TriStateUtils.TS_INDETERMINATE));
        return views;
    }

    @NotNull
    public static Set<View> getGlobalActions() {
        // Queried with the purpose key only; unlike getReports this does not load pending modules
        // first.
        return VIEWS_BY_PURPOSE_DOMAIN_AND_ACTIVITY.find(View.Purpose.globalAction.getDataObject());
    }

    @NotNull
    public static Set<View> getReports() {
        loadModules();
        return VIEWS_BY_PURPOSE_DOMAIN_AND_ACTIVITY.find(View.Purpose.report.getDataObject());
    }

    @NotNull
    public static Set<View> getReportsForDomainAndActivity(@NotNull String domainName, @NotNull Activity activity) {
        // Keys are given in the index's order: purpose, domain, activity.
        return VIEWS_BY_PURPOSE_DOMAIN_AND_ACTIVITY.find(View.Purpose.report.getDataObject(), domainName, activity.getDataObject());
    }

    @NotNull
    public static Task getTask(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getTask(pair.getSecond());
    }

    @NotNull
    public static String getTaskDisplayName(@NotNull String fqId, @NotNull Locale locale) {
        try {
            Task task = getTask(fqId);
            return task.getDisplayName(locale);
        } catch (DefinitionNotFoundException e) {
            return Constants.I18N.getString(locale, "taskNotFound", fqId);
        }
    }

    /**
     * Returns the first task in the canonical-name index result, or null when no task has that
     * name.
     */
    @Nullable
    public static Task getTaskForCanonicalName(@NotNull String canonicalName) {
        Set<Task> tasks = CANONICAL_NAME_TO_TASKS.find(canonicalName);
        return tasks.isEmpty() ? null : tasks.iterator().next();
    }

    @NotNull
    public static QueryEntity getQuery(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getQuery(pair.getSecond());
    }

    /**
     * Walks from the type up through its supertypes and returns the queries of the nearest type
     * that has any. The loop runs at least once, so when nothing matches the empty result for the
     * topmost type is returned, never null.
     */
    @NotNull
    public static Collection<QueryEntity> getQueriesForType(@NotNull Type type) {
        loadModules();
        Collection<QueryEntity> queries = null;
        for (Type aType = type; aType != null; aType = aType.getSuperType()) {
            queries = TYPES_TO_QUERIES.find(aType);
            if (!queries.isEmpty()) {
                break;
            }
        }
        return queries;
    }

    @NotNull
    public static Icon getIcon(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getIcon(pair.getSecond());
    }

    @NotNull
    public static String getIconDisplayName(@NotNull String fgId, @NotNull Locale locale) {
        Icon icon;
        try {
            icon = getIcon(fgId);
        } catch (DefinitionNotFoundException ignored) {
            return Constants.I18N.getString(locale, "iconNotFound", fgId);
        }
        return icon.getDisplayName(locale);
    }

    /**
     * Clears the four type maps and merges every cached module again in load order, so the
     * first-loaded module wins each conflict.
     */
    public static void refreshTypeMappingList() {
        synchronized (MODULES) {
            typeFlowReactions.clear();
            typeRenderers.clear();
            typeIcons.clear();
            typePropertyMappings.clear();

            for (Module module : MODULES.values()) {
                refreshTypeMappingsForModule(module);
            }
        }
    }


    /**
     * The key is datasource type, colon, data type, "*" for lists, "#" and tag; for example
     * ("sql", "int", true, "open") gives "sql:int*#open". It matches only entries whose mapping
     * id, as stored by refreshTypeFlows, has that exact form.
     */
    @Nullable
    public static Reaction getTypeFlowReaction(@NotNull String datasourceType, @NotNull String dataType, boolean isList, @NotNull String tag) {
        synchronized (MODULES) {
            return typeFlowReactions.get(datasourceType + ':' + dataType + (isList ? TYPE_LIST_SUFFIX : "") + "#" + tag);
        }
    }


    /**
     * Package-level helper with no lock of its own; a null renderer id removes the mapping for
     * that type and cardinality.
     */
    static void addTypeRenderer(@NotNull String type, boolean isList, @Nullable String rendererId) {
        String key = getTypeString(type, isList);
        if (rendererId != null) {
            typeRenderers.put(key, rendererId);
        }
        else {
            typeRenderers.remove(key);
        }
    }


    /**
     * Looked up with the list suffix appended, so list lookups only match mappings whose id itself
     * ends in "*"; refreshTypeMappingsForModule stores renderers and icons under the raw mapping
     * id.
     */
    @Nullable
    public static String getTypeRenderer(@NotNull String type, boolean isList) {
        synchronized (MODULES) {
            return typeRenderers.get(getTypeString(type, isList));
        }
    }

    @Nullable
    public static String getTypeIcon(@NotNull String type, boolean isList) {
        synchronized (MODULES) {
            return typeIcons.get(getTypeString(type, isList));
        }
    }

    /**
     * Creates, registers and returns an empty map on first use, so the caller can add entries that
     * later lookups will see. It takes no lock of its own.
     */
    static Map<String, PropertyMapping> getPropertyMap(@NotNull String type) {
        Map<String, PropertyMapping> propertyMap = typePropertyMappings.get(type);
        if (propertyMap == null) {
            propertyMap = new HashMap<String, PropertyMapping>();
            typePropertyMappings.put(type, propertyMap);
        }
        return propertyMap;
    }


    /**
     * Only the map reference is read under the lock; the property is then looked up by its full
     * path string, so "a/b" must match a mapping path exactly.
     */
    @Nullable
    public static String getTypePropertyRenderer(@NotNull String type, boolean isList, @NotNull String property) {
        if (isList) { // property mappings don't apply to list types (for now)
            return null;
        }
        Map<String, PropertyMapping> propertyMap;
        synchronized (MODULES) {
            propertyMap = typePropertyMappings.get(type);
        }
        if (propertyMap == null) {
            return null;
        }

        // NOTE: For now we ignore sub-properties

        PropertyMapping mapping = propertyMap.get(property);
        if (mapping != null) {
            return mapping.getRendererId();
        }

        return null;
    }

    /**
     * Same lookup as getTypePropertyRenderer but with no list check, returning the whole mapping.
     */
    @Nullable
    public static PropertyMapping getPropertyMapping(@NotNull String type, @NotNull String property) {
        Map<String, PropertyMapping> propertyMap;
        synchronized (MODULES) {
            propertyMap = typePropertyMappings.get(type);
        }
        return propertyMap == null ? null : propertyMap.get(property);
    }

    /**
     * Clears the unit renderers and merges every cached module again in load order.
     */
    public static void refreshUnitMappingList() {
        synchronized (MODULES) {
            unitRenderers.clear();
            for (Module module : MODULES.values()) {
                refreshUnitMappingsForModule(module);
            }
        }
    }

    /**
     * The key is the unit mapping's fully qualified id, as stored by refreshUnitMappingsForModule.
     */
    @Nullable
    public static String getUnitRenderer(@NotNull String unit) {
        synchronized (MODULES) {
            return unitRenderers.get(unit);
        }
    }

    @NotNull
    public static RendererEntity getRenderer(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getRenderer(pair.getSecond());
    }

    @NotNull
    public static String getRendererDisplayName(@NotNull String fgId, @NotNull Locale locale) {
        RendererEntity renderer;
        try {
            renderer = getRenderer(fgId);
        } catch (DefinitionNotFoundException ignored) {
            return Constants.I18N.getString(locale, "rendererNotFound", fgId);
        }
        return renderer.getDisplayName(locale);
    }


    @NotNull
    public static Function getFunction(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getFunction(pair.getSecond());
    }


    @NotNull
    public static String getFunctionDisplayName(@NotNull String fgId, @NotNull Locale locale) {
        Function function;
        try {
            function = getFunction(fgId);
        } catch (DefinitionNotFoundException ignored) {
            return Constants.I18N.getString(locale, "functionNotFound", fgId);
        }
        return function.getDisplayName(locale);
    }

    /**
     * CONVERTERS holds only function items marked as converters with both types set and a non-list
     * output. Returns the first match, or null when there is none.
     */
    public static Function getConverter(@NotNull Type inputType, @NotNull Type outputType) {
        Set<Function> set = CONVERTERS.find(inputType, outputType);
        return set.isEmpty() ? null : set.iterator().next();
    }

    @NotNull
    public static Association getAssociation(@NotNull String qId) throws DefinitionNotFoundException {
        Pair<Module, String> pair = resolveQualifiedId(qId);
        return pair.getFirst().getAssociation(pair.getSecond());
    }


    @NotNull
    public static Collection<Association> getTabsForTag(@NotNull String tag) {
        // Neither tag lookup loads pending modules first; only modules already loaded are indexed.
        return TAGS_TO_TABS.find(tag);
    }

    @NotNull
    public static Collection<Association> getActionsForTag(@NotNull String tag) {
        return TAGS_TO_ACTIONS.find(tag);
    }

    /**
     * Collects category associations from every module into a hash set. For a non-user module, an
     * equal association already present is removed and re-added, so the later module's instance
     * replaces it; for a user module add leaves the existing instance in place.
     */
    @NotNull
    public static Set<Association> getCategories() {
        Collection<Module> modules = getModules();
        Set<Association> allCategories = new HashSet<Association>();

        for (Module module : modules) {
            for (Association association : module.getAssociations()) {
                if (association.getUsage().equals(Association.Usage.category)) {
                    // Shadow any non-user module categories that are defined more than once
                    if (!module.isUser() && allCategories.contains(association)) {
                        allCategories.remove(association);
                    }
                    allCategories.add(association);
                }
            }
        }

        return allCategories;
    }


    /**
     * The key array has three entries, or four when a key is given, matching the index's paths in
     * order. For list false and key "x" it first finds {domain, type, TS_FALSE, "x"}, then adds
     * {domain, type, TS_INDETERMINATE, "x"}.
     */
    @NotNull
    public static Set<Association> getQuestionsForDomainAndTypeAndList(@NotNull String domain, @NotNull Type type,
                    boolean list, @Nullable String key)
    {
        DataObject triState = list ? TriStateUtils.TS_TRUE : TriStateUtils.TS_FALSE;
        Object[] keys = key == null
            ? new Object[] {domain, type, triState}
            : new Object[] {domain, type, triState, key};
        Set<Association> matches = INPUTS_TO_QUESTIONS.find(keys);
        triState = TriStateUtils.TS_INDETERMINATE;
        keys = key == null
            ? new Object[] {domain, type, triState}
            : new Object[] {domain, type, triState, key};
        matches.addAll(INPUTS_TO_QUESTIONS.find(keys));
        return matches;
    }


    /**
     * Same two-pass search as the method above, with the activity placed after the domain to
     * follow the path order of ACTIVITY_AND_INPUTS_TO_QUESTIONS.
     */
    @NotNull
    public static Set<Association> getQuestionsForActivityDomainAndInput(Activity activity,
        @NotNull String domain, @NotNull Type type,
        boolean list, @Nullable String key)
    {
        DataObject triState = list ? TriStateUtils.TS_TRUE : TriStateUtils.TS_FALSE;
        Object[] keys = key == null
            ? new Object[] {domain, activity, type, triState}
            : new Object[] {domain, activity, type, triState, key};
        Set<Association> matches = ACTIVITY_AND_INPUTS_TO_QUESTIONS.find(keys);
        triState = TriStateUtils.TS_INDETERMINATE;
        keys = key == null
            ? new Object[] {domain, activity, type, triState}
            : new Object[] {domain, activity, type, triState, key};
        matches.addAll(ACTIVITY_AND_INPUTS_TO_QUESTIONS.find(keys));
        return matches;
    }
    


    @NotNull
    public static Collection<Association> getAssociationsInGroup(@NotNull String group) {
        return GROUP_TO_ASSOCIATION.find(group);
    }


    @NotNull
    public static Set<Association> getAlarmAssociationsForRule(@NotNull String ruleId) {
        return RULE_ID_TO_ALARM.find(ruleId);
    }

    @NotNull
    public static Set<Association> getActivityForDomainIDAndActivity(@NotNull String domainID,
                                                                     @NotNull Activity activity) {
        // The arguments of this and the tag and type lookups below are given in the same order as
        // the paths declared for each index.
        return DOMAIN_TO_ACTIVITIES.find(domainID, activity);
    }


    @NotNull
    public static Set<Association> getNodeForTagAndType(@NotNull String tag, @NotNull Type type, boolean isList) {
        return TYPES_TO_NODES.find(tag, type, isList);
    }

    @NotNull
    public static Set<Association> getMapNodeForTagAndType(@NotNull String tag, @NotNull Type type, boolean isList) {
        return TYPES_TO_MAP_NODES.find(tag, type, isList);
    }

    @NotNull
    public static Set<Association> getEdgeForTagAndTypes(@NotNull String tag, @NotNull Type fromType, boolean fromIsList,
        @NotNull Type toType, boolean toIsList) {
        return TYPES_TO_EDGES.find(tag, fromType, fromIsList, toType, toIsList);
    }

    @Nullable
    public static Association getDomainForCanonicalName(@NotNull String canonicalName) {
        // First domain association with this canonical name, or null when the index has none.
        Set<Association> domains = CANONICAL_NAME_TO_DOMAINS.find(canonicalName);
        return domains.isEmpty() ? null : domains.iterator().next();
    }

    @Nullable
    public static Set<Association> getSubDomainsForCanonicalName(@NotNull String canonicalName) {
        // Returns the index result directly for the given canonical name.
        return CANONICAL_DOMAIN_TO_SUBDOMAINS.find(canonicalName);
    }


    @Nullable
    public static Association getMapElementForCanonicalName(@NotNull String canonicalName) {
        // First map element with this canonical name, or null when the index has none.
        Set<Association> regions = CANONICAL_NAME_TO_MAP_ELEMENT.find(canonicalName);
        return regions.isEmpty() ? null : regions.iterator().next();
    }

    @Nullable
    public static Set<Association> getMapElementsForGroupName(@NotNull String canonicalName) {
        // The given name is matched against the parentID path of map element associations.
        return CANONICAL_GROUP_NAME_TO_MAP_ELEMENTS.find(canonicalName);
    }



    /**
     * Loads all modules, then tries the type and each supertype in turn until a summary is found.
     * With C extending B extending A and summaries only for B, the result is B's and A is never
     * queried.
     */
    @Nullable
    public static Association getSummaryForActivityAndType(@NotNull Activity activity, @NotNull Type type) {
        loadModules();
        Set<Association> summaries = TYPE_TO_OBJECT_SUMMARY.find(activity, type);
        Type currentType = type.getSuperType();
        while (summaries.isEmpty() && currentType != null) {
            summaries = TYPE_TO_OBJECT_SUMMARY.find(activity, currentType);
            currentType = currentType.getSuperType();
        }
        return summaries.isEmpty() ? null : summaries.iterator().next();
    }


    /**
     * Splits at the first dot into bundle and key, so "system:a.b.c" gives bundle "system:a" and
     * key "b.c". A missing bundle or key is logged and the qualified id itself is returned as the
     * text.
     */
    @NotNull
    public static String getString(@NotNull String fqId, @NotNull Locale locale) {
        int p = fqId.indexOf('.');
        if (p == -1) {
            throw new IllegalArgumentException("Illegal qualified ID: " + fqId);
        }
        String bundleName = fqId.substring(0, p);
        String key = fqId.substring(p + 1);

        WritableStringLoader bundle = getResourceBundle(bundleName);
        if (bundle == null) {
            LOG.warn("Cannot locate bundle for " + bundleName + " to look up key \"" + key + "\"");
            return fqId;
        }
        String text = bundle.getString(locale, key, null);
        if (text == null) {
            LOG.warn("Cannot find String for key \"" + fqId + "\".  Returning key as String");
            return fqId;
        }
        return text;
    }


    /**
     * Ids starting with "user:" always get null, so getString returns the qualified id for keys of
     * user modules.
     */
    @Nullable
    public static WritableStringLoader getResourceBundle(@NotNull String fullyQualifiedId) {
        WritableStringLoader resourceBundle = null;
        if (!fullyQualifiedId.startsWith("user:")) { // Disable resource bundles for user modules
            resourceBundle = StringsManager.getBundle(fullyQualifiedId);
        }
        return resourceBundle;
    }


    /**
     * Queues every group holding a wcf.xml without loading it. An IO failure is logged and leaves
     * the pending set unchanged. It takes no lock itself; both callers run it under class
     * initialization or inside the MODULES lock.
     */
    private static void loadModuleList() {
        try {
            Collection<String> psStoredModules = PERSISTENCE_SERVICE.find(WCF_DEFINITION);
            for (String name : psStoredModules) {
                PENDING_MODULES.add(name);
            }
        } catch (IOException e) {
            LOG.error("Error loading modules", e);
        }
    }


    /**
     * Ignored while storeModule is writing. Otherwise the id is unmarked as broken, queued, and
     * any cached instance is unloaded with the mapping maps rebuilt. When only the id was queued,
     * nothing is unloaded.
     */
    private static void moduleDefinitionUpdated(String moduleId) {
        synchronized (MODULES) {
            if (!storingModule) {
                BROKEN_MODULES.remove(moduleId);
                PENDING_MODULES.add(moduleId);
                Module oldModule = MODULES.remove(moduleId);
                if (oldModule != null) {
                    oldModule.postUnload();
                    refreshMappingCache();

                    // Ensure that new views get any listeners from old views so that UI gets refreshed.
                    for (View oldView : oldModule.getViews()) {
                        Collection<ViewListener> viewListeners = oldView.getListeners();
                        if (!viewListeners.isEmpty()) {
                            try {
                                View newView = getView(oldView.getFullyQualifiedId());
                                for (ViewListener viewListener : viewListeners) {
                                    newView.addListener(viewListener);
                                }
                                newView.fireViewChangedEvent(oldModule);
                            } catch (DefinitionNotFoundException ignored) {
                            }
                        }
                    }
                }
                lastChange = System.currentTimeMillis();
            }
        }
    }

    /**
     * Unlike deleteModule this leaves persistence alone and does not throw for an uncached id;
     * unloading, the rebuild and the timestamp happen only when a cached module was found.
     */
    private static void moduleDefinitionRemoved(String moduleId) {
        synchronized (MODULES) {
            PENDING_MODULES.remove(moduleId);
            BROKEN_MODULES.remove(moduleId);
            Module module = MODULES.remove(moduleId);
            if (module != null) {
                module.postUnload();
                refreshMappingCache();
                lastChange = System.currentTimeMillis();
            }
        }
    }

    /**
     * Splits at the first dot, so "system:m.view.a" gives module "system:m" and item "view.a";
     * module ids therefore cannot contain a dot. Because getModule loads on demand, resolving can
     * trigger a load, and a failed load is reported as DefinitionNotFoundException.
     */
    @NotNull
    private static Pair<Module, String> resolveQualifiedId(@NotNull String qId) throws DefinitionNotFoundException {
        int i = qId.indexOf('.');
        if (i == -1) {
            throw new InvalidDefinitionIdException("Illegal qualified ID: " + qId);
        }
        String moduleId = qId.substring(0, i);
        try {
            return Pair.<Module, String>make(getModule(moduleId), qId.substring(i + 1));
        } catch (ModuleOperationException e) {
            throw new DefinitionNotFoundException("Error loading module: " + moduleId, e);
        }
    }

    /**
     * Merges one module's type mappings into the shared maps. For renderers and icons the first
     * value stays; an equal later value is accepted silently and a different one is logged and
     * ignored.
     */
    private static void refreshTypeMappingsForModule(@NotNull Module module) {
        for (TypeMapping typeMapping : module.getTypeMappings()) {

            String type = typeMapping.getId();
            assert type != null;

            refreshTypeFlows(typeMapping, type, module);

            String typeRenderer = typeMapping.getRendererId();
            if (typeRenderer != null) {
                String oldTypeRenderer = typeRenderers.get(type);
                if (oldTypeRenderer == null) {
                    typeRenderers.put(type, typeRenderer);
                }
                else if (!typeRenderer.equals(oldTypeRenderer)) {
                    LOG.warn("Found conflicting type renderer mapping for type '" + type + "', "
                            + "ignoring definition " + "from module: " + module.getFullyQualifiedId());
                }
            }

            String typeIcon = typeMapping.getIconId();
            if (typeIcon != null) {
                String oldTypeIcon = typeIcons.get(type);
                if (oldTypeIcon == null) {
                    typeIcons.put(type, typeIcon);
                }
                else if (!typeIcon.equals(oldTypeIcon)) {
                    LOG.warn("Found conflicting type icon mapping for type '" + type + "', "
                            + "ignoring definition " + "from module: " + module.getFullyQualifiedId());
                }
            }

            // The first module's property map is copied, so later modules' entries added to the
            // shared map do not alter that module's own map. Later modules only add paths not
            // present yet, and any repeated path is logged, even if the mapping is equal.
            Map<String, PropertyMapping> propertyMappings = typeMapping.getPropertyMappings();
            if (propertyMappings != null) {
                Map<String, PropertyMapping> oldPropertyMappings = typePropertyMappings.get(type);
                if (oldPropertyMappings == null) {
                    Map<String, PropertyMapping> copyMappings = new HashMap<String, PropertyMapping>();
                    copyMappings.putAll(propertyMappings);
                    typePropertyMappings.put(type, copyMappings);
                }
                else {
                    for (PropertyMapping propertyMapping : propertyMappings.values()) {
                        if (!oldPropertyMappings.containsKey(propertyMapping.getPath())) {
                            oldPropertyMappings.put(propertyMapping.getPath(), propertyMapping);
                        }
                        else {
                            LOG.warn("Found conflicting type property mapping for type '" + type + "', "
                                    + "property '" + propertyMapping.getPath() + "', "
                                    + "ignoring definition from module: " + module.getFullyQualifiedId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys are mapping id, "#" and tag. The first reaction for a key stays, except that an
     * existing UpdateReaction is replaced by any other reaction type. If A registers an
     * UpdateReaction and B another reaction, B's is used; in the reverse order A's is kept and B's
     * is logged.
     */
    private static void refreshTypeFlows(@NotNull TypeMapping typeMapping, @NotNull String type, @NotNull Module module) {
        for (TypeFlow flow : typeMapping.getFlows()) {
            String tag = flow.getTag();
            String key = type + "#" + tag;
            Reaction reaction = flow.getReaction();
            assert reaction != null;

            Reaction oldReaction = typeFlowReactions.get(key);
            if (oldReaction == null) {
                typeFlowReactions.put(key, reaction);
            }
            else if ((!(reaction instanceof UpdateReaction)) && oldReaction instanceof UpdateReaction) {
                LOG.warn("Found conflicting type flow reaction for type '" + type + "', tag '" + tag + "', "
                    + "ignoring Update reaction in favor "
                        + "of reaction in module " + module.getFullyQualifiedId());
                typeFlowReactions.put(key, reaction);
            }
            else if (!reaction.equals(oldReaction)) {
                LOG.warn("Found conflicting type flow reaction for type '" + type + "', tag '" + tag + "', "
                        + "ignoring definition from module: " + module.getFullyQualifiedId());
            }
        }
    }

    /**
     * First renderer stored for a unit id stays; a later module with a different renderer for that
     * id is logged and ignored.
     */
    private static void refreshUnitMappingsForModule(Module module) {
        // NOTE: We stritly use the mapping fully qualified ID for tracking mappings even though it
        //       may identical to the referenced entity fully qualified ID (which is also the key),
        //       this allows the same mechanism to be used for global mappings and user item mappings.

        for (UnitMapping unitMapping : module.getUnitMappings()) {

            String unit = unitMapping.getFullyQualifiedId();
            assert unit != null;

            String unitRenderer = unitMapping.getRendererId();
            String oldUnitRenderer = unitRenderers.get(unit);
            if (oldUnitRenderer == null) {
                unitRenderers.put(unit, unitRenderer);
            }
            else if (!unitRenderer.equals(oldUnitRenderer)) {
                LOG.warn("Found conflicting unit renderer mapping for unit '" + unit + "', "
                        + "ignoring definition " + "from module: " + module.getFullyQualifiedId());
            }
        }
    }

    /**
     * For example ("int", true) gives "int*" and ("int", false) gives "int".
     */
    @NotNull
    private static String getTypeString(@NotNull String type, boolean isList) {
        if (isList) {
            return type + TYPE_LIST_SUFFIX;
        }
        return type;
    }

    /**
     * Loads every module first, then lets each module that matches the criteria append to one
     * result list. The interrupt flag is checked before each module without clearing it, and the
     * results gathered so far are returned when it is set.
     */
    @NotNull
    public static List<SearchResult> search(@NotNull SearchCriteria searchCriteria, @NotNull Locale locale) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        Collection<Module> allModules = getModules();

        // Right now we use a kind of brute force search here that manually searches all fields in each 
        // module.  Where possible this could be sped up by using indexes.
        for (Module module : allModules) {
            if (Thread.currentThread().isInterrupted()) {
                return results;
            }
            if (!searchCriteria.matchesModule(module, locale)) {
                continue;
            }
            module.search(searchCriteria, results, locale);
        }

        return results;
    }

    /**
     * View items with both a primary input and a priority, keyed by input data type and then list
     * flag; find arguments must follow that order.
     */
    private static final Index<View> TYPES_TO_VIEWS = new Index<View>("typesToViews", VIEW_TYPE, MODULE_ITEMS, 
        new ConditionsAndImpl(new ConditionNotImpl(new ConditionIsNullImpl("primaryInput")),  // Ignore views without inputs
            new ConditionNotImpl(new ConditionIsNullImpl("priority"))), // Ignore views without priorities
            "primaryInput/dataType", "primaryInput/list");

    /**
     * Query items that have a primary parameter, keyed by that parameter's data type only.
     */
    private static final Index<QueryEntity> TYPES_TO_QUERIES = new Index<QueryEntity>("typesToQueries", QUERY_TYPE, MODULE_ITEMS,
            new ConditionNotImpl(new ConditionIsNullImpl("primaryParameter")), 
            "primaryParameter/dataType"); 

    /**
     * Keyed by purpose, related domain and related activity; global actions and reports are looked
     * up with only the first key.
     */
    private static final Index<View> VIEWS_BY_PURPOSE_DOMAIN_AND_ACTIVITY
        = new Index<View>("viewsByPurposeDomainAndActivity", VIEW_TYPE, MODULE_ITEMS, "purposes", "relatedDomains",
        "relatedActivities");

    private static final Index<Association> TAGS_TO_TABS
        = new Index<Association>("tagsToTabs", TAB_ASSOCIATION_TYPE, MODULE_ITEMS, "tags");

    private static final Index<Association> TAGS_TO_ACTIONS
        = new Index<Association>("tagsToActions", ACTION_ASSOCIATION_TYPE, MODULE_ITEMS, "tags");

    /**
     * Four key paths, so getQuestionsForDomainAndTypeAndList queries with either the first three
     * or all four.
     */
    private static final Index<Association> INPUTS_TO_QUESTIONS = new Index<Association>("inputsToQuestions",
        QUESTION_ASSOCIATION_TYPE, MODULE_ITEMS, "domainId", "requiredInputs/dataType",
            "requiredInputs/list", "requiredInputs/name");

    /**
     * Only question associations that name an activity are indexed here, keyed by domain,
     * activity, input type, list flag and input name.
     */
    private static final Index<Association> ACTIVITY_AND_INPUTS_TO_QUESTIONS 
    = new Index<Association>("activityAndInputsToQuestions", QUESTION_ASSOCIATION_TYPE, MODULE_ITEMS,
    new ConditionNotImpl(new ConditionIsNullImpl("activity")), "domainId", "activity", "requiredInputs/dataType",
    "requiredInputs/list", "requiredInputs/name");

    private static final Index<Association> GROUP_TO_ASSOCIATION
        = new Index<Association>("groupToAssociation", CUSTOMIZABLE_ASSOCIATION_TYPE,
            MODULE_ITEMS, "groupTag");

    /**
     * No condition is given; duplicate rule ids go to LastInKeyHandler.
     */
    private static final Index<Association> RULE_ID_TO_ALARM
        = new Index<Association>("ruleIdToAlarm", ALARM_ASSOCIATION_TYPE, MODULE_ITEMS, null,
        new LastInKeyHandler(), "ruleId");

    private static final Index<Association> DOMAIN_TO_ACTIVITIES
        = new Index<Association>("domainToActivities", DOMAIN_ACTIVITY_ASSOCIATION_TYPE, MODULE_ITEMS,
            "domainId", "activity");

    private static final Index<Association> TYPES_TO_NODES
        = new Index<Association>("typesToNodes", NODE_ASSOCIATION_TYPE, MODULE_ITEMS, "tags",
            "nodeType", "isList");

    private static final Index<Association> TYPES_TO_MAP_NODES
        = new Index<Association>("typesToMapNodes", MAP_NODE_ASSOCIATION_TYPE, MODULE_ITEMS, "tags",
            "nodeType", "isList");


    private static final Index<Association> TYPES_TO_EDGES
        = new Index<Association>("typesToEdges", EDGE_ASSOCIATION_TYPE, MODULE_ITEMS, "tags",
            "fromType", "fromIsList", "toType", "toIsList");


    /**
     * This and the other indexes built with LastInKeyHandler pass duplicates to a handler that
     * returns true without inspecting either object.
     */
    private static final Index<Association> CANONICAL_NAME_TO_DOMAINS
        = new Index<Association>("canonicalNameToDomains", DOMAIN_ASSOCIATION_TYPE, MODULE_ITEMS, null,
            new LastInKeyHandler(), "canonicalName");


    private static final Index<Association> CANONICAL_NAME_TO_MAP_ELEMENT
        = new Index<Association>("canonicalNameToMapElement", MAP_ELEMENT_ASSOCIATION_TYPE, MODULE_ITEMS, null,
            new LastInKeyHandler(), "canonicalName");

    private static final Index<Association> CANONICAL_GROUP_NAME_TO_MAP_ELEMENTS
        = new Index<Association>("canonicalGroupNameToMapElements", MAP_ELEMENT_ASSOCIATION_TYPE, MODULE_ITEMS,
            "parentID");

    /**
     * Keyed by parent domain and then canonical name; getSubDomainsForCanonicalName passes only
     * the parent key.
     */
    private static final Index<Association> CANONICAL_DOMAIN_TO_SUBDOMAINS
        = new Index<Association>("canonicalDomainToSubDomains", DOMAIN_ASSOCIATION_TYPE, MODULE_ITEMS, null,
            new LastInKeyHandler(), "parents", "canonicalName");

    /**
     * Keyed by activity and then object type; getSummaryForActivityAndType walks supertypes when
     * an exact type has no entry.
     */
    private static final Index<Association> TYPE_TO_OBJECT_SUMMARY =
        new Index<Association>("typeToSummaryAssociation", SUMMARY_ASSOCIATION_TYPE, MODULE_ITEMS,
            null, new LastInKeyHandler(),  "activity", "objectType");

    /**
     * Admits only function items marked as converters, with input and output types set and output
     * not a list; keys are input type then output type. Duplicates go to ConverterKeyHandler.
     */
    private static final Index<Function> CONVERTERS= new Index<Function>("converters",
            FUNCTION_TYPE, MODULE_ITEMS, new ConditionsAndImpl(
            new ConditionComparisonImpl(new DataPath("itemType"), ComparisonOperator.equals,
                    ModuleItemType.function.getDataObject()),
            new ConditionComparisonImpl(new DataPath("converter"), ComparisonOperator.isTrue, ""),
            new ConditionNotImpl(new ConditionIsNullImpl("inputType")),
            new ConditionNotImpl(new ConditionIsNullImpl("outputType")),
            new ConditionComparisonImpl(new DataPath("isOutputList"), ComparisonOperator.isFalse, "")
        ), new ConverterKeyHandler(),
            "inputType", "outputType");

    private static final Index<Task> CANONICAL_NAME_TO_TASKS= new Index<Task>("canonicalNameToTasks",
            TASK_TYPE, MODULE_ITEMS, null,  new LastInKeyHandler(), "canonicalName");


    /**
     * Shared maps merged from every loaded module's type and unit mappings; they are cleared and
     * refilled as a whole by the refresh methods, and insertion order is kept.
     */
    private static Map<String, Reaction> typeFlowReactions = new LinkedHashMap<String, Reaction>();
    private static Map<String, String> typeRenderers = new LinkedHashMap<String, String>();
    private static Map<String, String> typeIcons = new LinkedHashMap<String, String>();
    /**
     * Per type id, property path to mapping; getPropertyMap creates entries on demand.
     */
    private static Map<String, Map<String, PropertyMapping>> typePropertyMappings = new LinkedHashMap<String, Map<String, PropertyMapping>>();
    private static Map<String, String> unitRenderers = new LinkedHashMap<String, String>();


    static {
        // General index over all module items, keyed by item type and qualified id; unlike the
        // others it is not kept in a field.
        INDEX_MANAGER.addIndex(new Index<DataObject>("generalModuleItems", MODULE_ITEM_TYPE, "moduleItems", "itemType", "qualifiedId"));

        INDEX_MANAGER.addIndex(TYPES_TO_VIEWS);
        INDEX_MANAGER.addIndex(TYPES_TO_QUERIES);
        INDEX_MANAGER.addIndex(VIEWS_BY_PURPOSE_DOMAIN_AND_ACTIVITY);
        INDEX_MANAGER.addIndex(TAGS_TO_TABS);
        INDEX_MANAGER.addIndex(TAGS_TO_ACTIONS);
        INDEX_MANAGER.addIndex(INPUTS_TO_QUESTIONS);
        INDEX_MANAGER.addIndex(ACTIVITY_AND_INPUTS_TO_QUESTIONS);
        INDEX_MANAGER.addIndex(GROUP_TO_ASSOCIATION);
        INDEX_MANAGER.addIndex(RULE_ID_TO_ALARM);
        INDEX_MANAGER.addIndex(DOMAIN_TO_ACTIVITIES);
        INDEX_MANAGER.addIndex(TYPES_TO_NODES);
        INDEX_MANAGER.addIndex(TYPES_TO_MAP_NODES);
        INDEX_MANAGER.addIndex(TYPES_TO_EDGES);
        INDEX_MANAGER.addIndex(CANONICAL_NAME_TO_DOMAINS);
        INDEX_MANAGER.addIndex(CANONICAL_DOMAIN_TO_SUBDOMAINS);
        INDEX_MANAGER.addIndex(CANONICAL_NAME_TO_MAP_ELEMENT);
        INDEX_MANAGER.addIndex(CANONICAL_GROUP_NAME_TO_MAP_ELEMENTS);
        INDEX_MANAGER.addIndex(TYPE_TO_OBJECT_SUMMARY);
        INDEX_MANAGER.addIndex(CONVERTERS);
        INDEX_MANAGER.addIndex(CANONICAL_NAME_TO_TASKS);


        // The listener is registered before the module list is read, so a definition written after
        // the list is read still reaches the pending set through an update event. Modules are only
        // queued here and load on first lookup.
        Listener listener = new Listener();
        PERSISTENCE_SERVICE.addResourceListener(listener);
        ModuleManager.loadModuleList();
    }

    private ModuleManager() {
        // Private constructor to prevent instantiation
    }

    /**
     * The event's group is the module id and its name the resource inside that group; names other
     * than wcf.xml or under public/ are ignored.
     */
    private static class Listener implements ResourceListener {
        public void resourceUpdated(ResourceEvent evt) {
            String name = evt.getName();
            if (WCF_DEFINITION.equals(name)) {
                moduleDefinitionUpdated(evt.getGroup());
            }
            else if (name.startsWith(PUBLIC_PREFIX)) {
                // Notify the module that one of its files has changed
                Module module;
                // The lock covers only the map read; fileUpdated runs after release, and only for
                // a module already cached.
                synchronized (MODULES) {
                    module = MODULES.get(evt.getGroup());
                }
                if (module != null) {
                    module.fileUpdated(name);
                }
            }
        }


        /**
         * Mirrors resourceUpdated: a removed wcf.xml drops the module, and a removed public/ file
         * is reported to a cached module outside the lock.
         */
        public void resourceRemoved(ResourceEvent evt) {
            String name = evt.getName();
            if (WCF_DEFINITION.equals(name)) {
                moduleDefinitionRemoved(evt.getGroup());
            }
            else if (name.startsWith(PUBLIC_PREFIX)) {
                // Notify the module that one of its files has been removed
                Module module;
                synchronized (MODULES) {
                    module = MODULES.get(evt.getGroup());
                }
                if (module != null) {
                    module.fileRemoved(name);
                }
            }
        }
    }

    /**
     * Returns true for every duplicate key without looking at either object.
     */
    private static class LastInKeyHandler implements DuplicateKeyHandler {
        public boolean handleDuplicateKey(@NotNull DataObject oldObject, @NotNull DataObject newObject) {
            return true;
        }
    }


    /**
     * Casts the new object to Function, which the CONVERTERS condition on item type admits. It
     * logs a warning naming the new definition as ignored, with its input and output types, and
     * returns false.
     */
    private static class ConverterKeyHandler implements DuplicateKeyHandler {
        public boolean handleDuplicateKey(@NotNull DataObject oldObject, @NotNull DataObject newObject) {
            Function function = (Function)newObject;
            Type inputType = function.getInputType();
            assert inputType != null : "The input type should not be null";
            String outputType = function.getOutputTypeId();
            LOG.warn("Found more than one function marked as a converter from type \"" + inputType.getQualifiedName() + "\" to type"
                + " \"" + outputType + "\", ignoring definition: " + function.getFullyQualifiedId()
                    + " (" + function.getDisplayName() + ")");
            return false;
        }
    }
}
