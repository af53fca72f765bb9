/*
 * Holds one module's metadata and its definitions (views, queries, renderers, functions, tasks,
 * associations, icons, type and unit mappings), plus the files under its public area. Each kind
 * lives in its own insertion-ordered map keyed by id, and that map is also the lock for the kind.
 * Add, replace and remove update the map under its lock and keep the kind's originating-UUID map
 * in step once it has been built. They then update the shared "moduleItems" index outside the
 * lock. Localizable text is read and written through the module's writable string loader, falling
 * back to plain fields. The binding methods read and write the module XML as attributes followed
 * by child elements in a fixed order, and every child passes through the matching add method.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.DerivedQueryEntity;
import com.raldaro.wcf.core.module.DerivedQueryManager;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.EntityForwardReference;
import com.raldaro.wcf.core.module.FileModuleItem;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Icon;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.ModuleSuite;
import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.SearchCriteria;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.module.TypeMapping;
import com.raldaro.wcf.core.module.UnitMapping;
import com.raldaro.wcf.core.module.UnitTestableEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.association.BaseAssociation;
import com.raldaro.wcf.core.module.function.impl.AbstractFunction;
import com.raldaro.wcf.core.module.mappings.TypeMappingImpl;
import com.raldaro.wcf.core.module.mappings.UnitMappingImpl;
import com.raldaro.wcf.core.module.query.QueryEntityImpl;
import com.raldaro.wcf.core.module.renderer.RendererManager;
import com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl;
import com.raldaro.wcf.core.module.strings.WritableStringLoader;
import com.raldaro.wcf.core.module.task.TaskImpl;
import com.raldaro.wcf.core.module.test.ModuleSuiteImpl;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.module.view.impl.CompositeViewImpl;
import com.raldaro.wcf.core.module.view.impl.ViewForwardReference;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.core.theme.ThemeManager;
import com.raldaro.wcf.core.util.Filters;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.PersistenceBundleControl;
import com.raldaro.wcf.core.util.Version;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IAbstractMarshaller;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * @see Module
 */
public class ModuleImpl extends BaseDataObject implements Module, IUnmarshallable, IMarshallable {

  /**
   * Metadata type handed to the data-object superclass constructor for every module instance.
   */
  public static final Type TYPE = Metadata2NamespaceLoader.getType("Module");

  /**
   * The resource bundle key for the Display Name
   */
  private static final String DISPLAY_NAME_KEY = "module.displayName";
  /**
   * The resource bundle key for the Context Help
   */
  private static final String CONTEXT_HELP_KEY = "module.contextHelp";
  /**
   * The resource bundle key for the Comments
   */
  private static final String COMMENTS_KEY = "module.comments";
  /**
   * The resource bundle key for the Logo Alternate Text
   */
  private static final String LOGO_ALT_KEY = "module.logo.alt";

  private static final Log LOG = LogFactory.getLog(ModuleImpl.class);

  /**
   * One time-range instance, passed with every addObject and removeObject call on the
   * "moduleItems" index.
   */
  private static final SpecificTimeRange STR = SpecificTimeRange.getInstance();

  /**
   * Equals 7. fileUpdated and fileRemoved strip this many leading characters, so
   * "public/img/a.png" becomes the key "img/a.png".
   */
  private static final int PUBLIC_PREFIX_LENGTH = "public/".length();

  /**
   * Looked up once and shared by all modules. It answers the writability checks, supplies file
   * timestamps and listings, and opens output streams for uploads.
   */
  private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

  private String fullyQualifiedId;
  private String displayName;
  private String comments;
  private String contextHelp;
  /**
   * Shared counter for numeric ids across all definition kinds. getNextId bumps it,
   * updateLastEntityId only ever raises it, and the binding reads and writes it as the
   * last-entity-id attribute.
   */
  final AtomicInteger lastEntityId = new AtomicInteger();
  private String parentId;
  private String logo;
  private String mainViewId;
  /**
   * Starts as the current wcf XML version. During unmarshalling setVersion replaces it only with
   * an identical value and throws otherwise.
   */
  private String version;
  /**
   * Read from the noNamespaceSchemaLocation attribute and written back unchanged when marshalling;
   * nothing else in this class uses it.
   */
  protected String schemaLocation;

  /**
   * May be null. Every string method checks for that and then falls back to fields, does nothing,
   * or returns null.
   */
  private final WritableStringLoader resourceBundle;
  private final ModuleSuite suite;

  /**
   * Linked sets keep roles in insertion order and drop duplicates, so marshalling writes each role
   * once, in the order it was first added.
   */
  private final Set<String> relevantRoles = new LinkedHashSet<String>();
  private final Set<String> allowedRoles = new LinkedHashSet<String>();
  /**
   * The id-keyed maps are both storage and lock objects. Their insertion order is the order the
   * marshaller writes definitions back out.
   */
  private final Map<String, QueryEntity> queries = new LinkedHashMap<String, QueryEntity>();
  /**
   * Each UUID map stays null until the first lookup by originating UUID builds it. Add and remove
   * update it only after that, so a null map is never stale.
   */
  private Map<UUID, QueryEntity> queriesByUuid = null;
  private final Map<String, View> views = new LinkedHashMap<String, View>();
  private Map<UUID, View> viewsByOriginatingUuid = null;
  private final Map<String, Function> functions = new LinkedHashMap<String, Function>();
  private Map<UUID, Function> functionsByUuid = null;
  private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
  private Map<UUID, Task> tasksByUuid = null;
  private final Map<String, Association> associations = new LinkedHashMap<String, Association>();
  private Map<UUID, Association> associationsByUuid = null;
  private final Map<String, TypeMapping> typeMappings = new LinkedHashMap<String, TypeMapping>();
  private final Map<String, UnitMapping> unitMappings = new LinkedHashMap<String, UnitMapping>();
  private final Map<String, RendererEntity> renderers = new LinkedHashMap<String, RendererEntity>();
  private Map<UUID, RendererEntity> renderersByUuid = null;
  private final Map<String, Icon> icons = new LinkedHashMap<String, Icon>();
  private Map<UUID, Icon> iconsByUuid = null;

  /**
   * Keyed by path relative to "public/"; loaded in postLoad and changed by fileUpdated and
   * fileRemoved.
   */
  private final Map<String, FileModuleItem> files = new LinkedHashMap<String, FileModuleItem>();

  /**
   * The JiBX runtime reads this constant to find the binding factory used for this class.
   */
  public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

  /**
   * The string loader and the unit-test suite are looked up by the fully qualified id. The version
   * starts at the current wcf XML version, so a new module marshals with the version that
   * setVersion will accept.
   */
  public ModuleImpl(@NotNull final String fullyQualifiedId) {
    super(TYPE, "metadata2", "default", null, null);
    this.fullyQualifiedId = fullyQualifiedId;
    resourceBundle = ModuleManager.getResourceBundle(fullyQualifiedId);
    suite = ModuleSuiteImpl.getModuleSuite(fullyQualifiedId);
    version = Version.getWcfXmlVersion();
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public String getUniqueId() {
    // The "module|" prefix keeps module ids distinct from other unique ids, e.g. "module|core/a".
    return "module|" + fullyQualifiedId;
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public String getFullyQualifiedId() {
    return fullyQualifiedId;
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getParentId() {
    return parentId;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setParentId(@Nullable String parentId) {
    this.parentId = parentId;
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public String getDisplayName(@NotNull final Locale locale) {
    // The loader's entry for the display-name key wins over the displayName field, which is used
    // only when the loader is null or has no entry. With assertions on, a module lacking both
    // fails here.
    String n = getString(locale, DISPLAY_NAME_KEY, displayName);
    assert n != null : "The display name should not be null for module " + fullyQualifiedId;
    return n;
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public String getDisplayName() {
    return displayName;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setDisplayName(@NotNull final String displayName) {
    // Writes both the field and the loader entry, so the localized getter and the marshalled
    // display-name attribute agree.
    this.displayName = displayName;
    setString(DISPLAY_NAME_KEY, displayName);
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public String getFullyQualifiedName(@NotNull final Locale locale) {
    // Recurses up the parent chain, joining localized names with '/'. For example, parent "Sales"
    // and this module "Reports" give "Sales/Reports". If the parent cannot be loaded, a warning is
    // logged and only this module's own name is returned.
    if (parentId == null) {
      return getDisplayName(locale);
    } else {
      try {
        Module module = ModuleManager.getModule(parentId);
        return module.getFullyQualifiedName(locale) + '/' + getDisplayName(locale);
      } catch (ModuleOperationException e) {
        LOG.warn("parent module not found: " + parentId + " for module id=" + fullyQualifiedId);
        return getDisplayName(locale);
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getContextHelp(@NotNull final Locale locale) {
    // Loader value for the context-help key; the contextHelp field is the fallback.
    return getString(locale, CONTEXT_HELP_KEY, contextHelp);
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getContextHelp() {
    return contextHelp;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setContextHelp(@Nullable final String contextHelp) {
    // Keeps the field used by marshalling in step with the loader entry that localized reads
    // prefer.
    this.contextHelp = contextHelp;
    setString(CONTEXT_HELP_KEY, contextHelp);
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getComments(@NotNull final Locale locale) {
    // Loader value for the comments key; the comments field is the fallback.
    return getString(locale, COMMENTS_KEY, comments);
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getComments() {
    return comments;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setComments(@Nullable final String comments) {
    // Same pairing as the other setters: the field is marshalled, the loader entry is read for a
    // locale.
    this.comments = comments;
    setString(COMMENTS_KEY, comments);
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getLogo() {
    return logo;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setLogo(@Nullable final String logo) {
    // Only the field is set; the logo has no loader entry and is marshalled as the logo attribute.
    this.logo = logo;
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getLogoAlt(@NotNull final Locale locale) {
    // The alt text has no backing field, so the result is null when the loader is absent or has no
    // entry.
    return getString(locale, LOGO_ALT_KEY, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setLogoAlt(@Nullable final String logoAlt) {
    // Stored only in the loader, so a module without a loader silently drops the value.
    setString(LOGO_ALT_KEY, logoAlt);
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public View getMainView() {
    // Returns null both when no main view id is set and when the id names no view in the map.
    return mainViewId == null ? null : views.get(mainViewId);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setMainViewId(@Nullable final String mainViewId) {
    // The id is not checked against the view map here; getMainView resolves it later.
    this.mainViewId = mainViewId;
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isUser() {
    // Modules whose id starts with "user:" skip the persistence checks in canStore and
    // canStoreFiles.
    return fullyQualifiedId.startsWith("user:");
  }

  /**
   * @inheritDoc
   */
  @Override
  public WritableStringLoader getResourceBundle() {
    return resourceBundle;
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String getString(@NotNull final Locale locale, @NotNull final String key, @Nullable final String fallback) {
    // Without a loader the caller's fallback is returned unchanged, even when it is null.
    if (resourceBundle == null) {
      return fallback;
    }
    return resourceBundle.getString(locale, key, fallback);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setString(@NotNull final String key, @Nullable final String value) {
    if (resourceBundle != null) {
      resourceBundle.setString(key, value);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String addStringWithKeyPrefix(@NotNull final String prefix, @NotNull final String string) {
    // Returns whatever key the loader assigns to the stored string, or null when there is no
    // loader.
    if (resourceBundle != null) {
      return resourceBundle.addStringWithKeyPrefix(prefix, string);
    } else {
      return null;
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Map<Object, Object> getResourceBundleProperties() {
    // Returns the loader's root map rather than a copy, or null when there is no loader.
    if (resourceBundle != null) {
      return resourceBundle.getRoot();
    } else {
      return null;
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  public void setBaseResourceBundleProperties(@NotNull final Properties properties) {
    if (resourceBundle != null) {
      resourceBundle.setRoot(properties);
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String canStoreFiles(final Locale locale) {
    // Null means files can be stored; otherwise a localized message says why not. User modules
    // always pass. The module directory must be writable. A public directory that does not exist
    // counts as storable, because the timestamp probe throws FileNotFoundException. Any other
    // IOException from the probe is ignored, and the final isWritable check on "public/" decides.
    if (isUser()) {
      return null;
    } else if (!PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, null)) {
      return Constants.I18N.getString(locale, "moduleDirectoryReadOnly");
    } else {
      try {
        PERSISTENCE_SERVICE.getLastModifiedTime(fullyQualifiedId, "public/");
      } catch (FileNotFoundException e) {
        // public directory doesn't exist; this is fine.
        return null;
      } catch (IOException e) {
        // ignore for now; if we can't write for some other reason we'll catch this below
      }
      if (PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, "public/")) {
        return null;
      } else {
        return Constants.I18N.getString(locale, "modulePublicDirectoryReadOnly");
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String canStoreNamespace(final Locale locale) {
    // Same probe pattern as canStoreFiles, applied to types.xml: a missing file passes outright,
    // while an existing one must be writable and then the base string bundle is checked too.
    assert !isUser() : "invalid assumption that user modules can not have types";
    if (!PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, null)) {
      return Constants.I18N.getString(locale, "moduleDirectoryReadOnly");
    } else {
      try {
        // Used only as an existence probe; the timestamp value itself is discarded.
        PERSISTENCE_SERVICE.getLastModifiedTime(fullyQualifiedId, "types.xml");
      } catch (FileNotFoundException e) {
        // types.xml doesn't exist; this is fine.
        return null;
      } catch (IOException e) {
        // ignore for now; if we can't write for some other reason we'll catch this below
      }
      if (!PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, "types.xml")) {
        return Constants.I18N.getString(locale, "moduleTypesReadOnly");
      } else {
        return canStoreBaseBundle(locale);
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public String canStore(final Locale locale) {
    // Checks run in order and the first failure's message is returned: module directory, then
    // wcf.xml, then the unit-test suite, then the base string bundle. User modules skip them all.
    if (isUser()) {
      return null;
    } else if (!PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, null)) {
      return Constants.I18N.getString(locale, "moduleDirectoryReadOnly");
    } else if (!PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, "wcf.xml")) {
      return Constants.I18N.getString(locale, "moduleFileReadOnly");
    } else if (!suite.canStore(locale)) {
      return Constants.I18N.getString(locale, "moduleUnitTestsReadOnly");
    } else {
      return canStoreBaseBundle(locale);
    }
  }

  @Nullable
  private String canStoreBaseBundle(final Locale locale) {
    // A missing strings.properties counts as storable. Otherwise the file must be writable, or the
    // bundle-read-only message is returned.
    String baseBundleName = "strings.properties";
    try {
      PERSISTENCE_SERVICE.getLastModifiedTime(fullyQualifiedId, baseBundleName);
    } catch (FileNotFoundException e) {
      // base bundle doesn't exist; this is fine
      return null;
    } catch (IOException e) {
      // ignore for now; if we can't write for some other reason we'll catch this below
    }
    if (PERSISTENCE_SERVICE.isWritable(fullyQualifiedId, baseBundleName)) {
      return null;
    } else {
      return Constants.I18N.getString(locale, "moduleBundleReadOnly");
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void store() throws IOException {
    // Writes the string bundle, then the test suite, then each function. An IOException at any
    // step stops the later ones and reaches the caller.
    storeResources();
    suite.store();
    for (Function function : getFunctions()) {
      function.store();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void storeResources() throws IOException {
    // Does nothing when the module has no loader.
    if (resourceBundle != null) {
      resourceBundle.store();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public ResourceBundle getPublicResourceBundle(@NotNull final Locale locale) {
    // Base name is the module id plus "/public", e.g. "core/a/public", resolved through the
    // persistence-backed bundle control for the given locale.
    return ResourceBundle.getBundle(fullyQualifiedId + "/public", locale, PersistenceBundleControl.INSTANCE);
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public String getVersion() {
    return version;
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public Set<String> getRelevantRoles() {
    // Returns the live set, so callers' changes alter what is marshalled.
    return relevantRoles;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setRelevantRoles(@Nullable final Collection<String> relevantRoles) {
    // Clears first, so null or an empty collection leaves the module with no relevant roles.
    this.relevantRoles.clear();
    if (relevantRoles != null) {
      this.relevantRoles.addAll(relevantRoles);
    }
  }

  /**
   * Called only while unmarshalling relevant-role elements.
   */
  private void addRelevantRole(final String roleName) {
    relevantRoles.add(roleName);
  }

  /**
   * Used by the marshaller to write relevant-role elements in insertion order.
   */
  private Iterator<String> relevantRoleIterator() {
    return relevantRoles.iterator();
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public Set<String> getAllowedRoles() {
    // Returns the live set, as with relevant roles.
    return allowedRoles;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void setAllowedRoles(@Nullable final Collection<String> allowedRoles) {
    // Clears first, so null leaves the module with no allowed roles.
    this.allowedRoles.clear();
    if (allowedRoles != null) {
      this.allowedRoles.addAll(allowedRoles);
    }
  }

  /**
   * Called only while unmarshalling allowed-role elements.
   */
  private void addAllowedRole(final String roleName) {
    allowedRoles.add(roleName);
  }

  /**
   * Used by the marshaller to write allowed-role elements in insertion order.
   */
  private Iterator<String> allowedRoleIterator() {
    return allowedRoles.iterator();
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean hasCommonAncestor(@NotNull final Module module) {
    // Same instance counts as related.
    if (module == this) {
      return true;
    }

    // Collects this module's id and each ancestor id that resolves to a loaded module.
    Set<String> ancestors = new HashSet<String>();
    ancestors.add(getFullyQualifiedId());

    // The first walk returns true at once if the target is one of this module's ancestors.
    String targetFqId = module.getFullyQualifiedId();
    String ancestor = getParentId();
    while (ancestor != null) {
      if (ancestor.equals(targetFqId)) {
        return true;
      }
      try {
        // An ancestor id that fails to load ends the walk and is not added, so the walk below
        // cannot match it.
        Module ancestorModule = ModuleManager.getModule(ancestor);
        ancestors.add(ancestor);
        ancestor = ancestorModule.getParentId();
      } catch (ModuleOperationException e) {
        break;
      }
    }

    // Walks the target's ancestors against the collected set. For example, with this module C
    // under B under A and a target D under A, the set is {C, B, A} and D's parent A matches. If
    // this module is itself an ancestor of the target, its own id in the set also matches.
    String targetAncestor = module.getParentId();
    while (targetAncestor != null) {
      if (ancestors.contains(targetAncestor)) {
        return true;
      }
      try {
        Module targetAncestorModule = ModuleManager.getModule(targetAncestor);
        targetAncestor = targetAncestorModule.getParentId();
      } catch (ModuleOperationException e) {
        break;
      }
    }

    return false;
  }

  @Override
  public boolean containsDefinition(final Definition definition) {
    // Null yields false. A definition whose item type has no map (files, types) makes
    // getMapForType throw IllegalArgumentException.
    if (definition == null) {
      return false;
    } else {
      // Locks the same map object that the add and remove methods lock, so the check does not
      // interleave with their map updates.
      final Map<String, ? extends Definition> map = getMapForType(definition.getItemType());
      //noinspection SynchronizeOnNonFinalField
      synchronized (map) {
        return map.containsKey(definition.getId());
      }
    }
  }

  @Override
  public void addDefinition(@NotNull final Definition definition) {
    // Dispatch is by the first interface that matches in this order, so a definition implementing
    // several of them goes to the earliest branch. Anything else throws IllegalStateException.
    if (definition instanceof View) {
      addView((View) definition);
    } else if (definition instanceof QueryEntity) {
      addQuery((QueryEntity) definition);
    } else if (definition instanceof RendererEntity) {
      addRenderer((RendererEntity) definition);
    } else if (definition instanceof Function) {
      addFunction((Function) definition);
    } else if (definition instanceof Task) {
      addTask((Task) definition);
    } else if (definition instanceof Association) {
      addAssociation((Association) definition);
    } else if (definition instanceof Icon) {
      addIcon((Icon) definition);
    } else if (definition instanceof TypeMapping) {
      addTypeMapping((TypeMapping) definition);
    } else if (definition instanceof UnitMapping) {
      addUnitMapping((UnitMapping) definition);
    } else {
      throw new IllegalStateException("Unknown type of definition: " + definition.getClass().getName());
    }
  }

  @Override
  public void replaceDefinition(@NotNull final Definition definition) {
    // Only views and renderers can be replaced. Every other kind throws, so callers must remove
    // and add instead.
    if (definition instanceof View) {
      replaceView((View) definition);
    } else if (definition instanceof RendererEntity) {
      replaceRenderer((RendererEntity) definition);
    } else {
      throw new IllegalStateException("Replacement of definition type not supported. Type= " + definition.getClass().getName());
    }
  }

  @Override
  @NotNull
  public Definition getDefinition(@NotNull final ModuleItemType itemType, @NotNull final String id) throws DefinitionNotFoundException {
    // Covers the nine definition kinds. Files and types are not definitions here and reach the
    // default branch.
    switch (itemType) {
      case view:
        return getView(id);
      case query:
        return getQuery(id);
      case renderer:
        return getRenderer(id);
      case function:
        return getFunction(id);
      case task:
        return getTask(id);
      case association:
        return getAssociation(id);
      case icon:
        return getIcon(id);
      case typeMapping:
        return getTypeMapping(id);
      case unitMapping:
        return getUnitMapping(id);
      default:
        throw new IllegalArgumentException("The specified item type is not a definition: " + itemType.name());
    }
  }

  @Override
  @NotNull
  public <T extends ModuleItem> Collection<T> getDefinitions(@NotNull final ModuleItemType itemType) {
    // Unlike getDefinition this also accepts files. The cast is unchecked, so T must match the
    // item type asked for or the caller gets a ClassCastException when reading elements.
    switch (itemType) {
      case view:
        return (Collection<T>) getViews();
      case query:
        return (Collection<T>) getQueries();
      case renderer:
        return (Collection<T>) getRenderers();
      case function:
        return (Collection<T>) getFunctions();
      case task:
        return (Collection<T>) getTasks();
      case association:
        return (Collection<T>) getAssociations();
      case icon:
        return (Collection<T>) getIcons();
      case typeMapping:
        return (Collection<T>) getTypeMappings();
      case unitMapping:
        return (Collection<T>) getUnitMappings();
      case file:
        return (Collection<T>) getFiles();
      default:
        throw new IllegalArgumentException("The specified item type is not a definition: " + itemType.name());
    }
  }

  @Override
  @Nullable
  public Entity getEntityByOriginatingUuid(@NotNull final ModuleItemType itemType, @NotNull final UUID uuid) {
    // Only the seven entity kinds have UUID lookups. Type and unit mappings fall to the default
    // and throw.
    switch (itemType) {
      case view:
        return getViewByOriginatingUuid(uuid);
      case query:
        return getQueryByOriginatingUuid(uuid);
      case renderer:
        return getRendererByOriginatingUuid(uuid);
      case function:
        return getFunctionByOriginatingUuid(uuid);
      case task:
        return getTaskByOriginatingUuid(uuid);
      case association:
        return getAssociationByOriginatingUuid(uuid);
      case icon:
        return getIconByOriginatingUuid(uuid);
      default:
        throw new IllegalArgumentException("The specified item type is not an entity: " + itemType.name());
    }
  }

  @Override
  public void removeDefinition(@NotNull final ModuleItemType itemType, @NotNull final String id) {
    // There is no default branch, so only type and file throw. An item type not listed here is
    // passed over without effect.
    switch (itemType) {
      case view:
        removeView(id);
        break;
      case query:
        removeQuery(id);
        break;
      case renderer:
        removeRenderer(id);
        break;
      case function:
        removeFunction(id);
        break;
      case task:
        removeTask(id);
        break;
      case association:
        removeAssociation(id);
        break;
      case icon:
        removeIcon(id);
        break;
      case typeMapping:
        removeTypeMapping(id);
        break;
      case unitMapping:
        removeUnitMapping(id);
        break;
      case type:
      case file:
        throw new IllegalArgumentException("The specified item type is not a definition: " + itemType.name());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public int getLastEntityId() {
    // Reads the shared counter without changing it.
    return lastEntityId.get();
  }

  /**
   * @inheritDoc
   */
  @Override
  public String getNextId(@NotNull final ModuleItemType itemType) {
    // Under the kind's map lock, the shared counter is incremented until its string form is not a
    // key in that map. For example, with the counter at 4 and a view "5" already present, the loop
    // goes 5 (taken) then 6 and returns "6", leaving the counter at 6. The counter is shared, so
    // ids in one kind skip numbers used by others.
    final Map<String, ? extends Definition> map = getMapForType(itemType);
    //noinspection SynchronizeOnNonFinalField
    synchronized (map) {
      String id = String.valueOf(lastEntityId.incrementAndGet());
      while (map.containsKey(id)) {
        id = String.valueOf(lastEntityId.incrementAndGet());
      }
      return id;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void updateLastEntityId(String id) {
    // Raises the counter to the given id only when the id is larger. For example, counter 7 and
    // "12" set it to 12, while "3" leaves it alone. If another thread changes the counter between
    // get and compareAndSet, the loop rereads and tries again. Ids that are not integers are
    // ignored.
    try {
      Integer idAsInt = Integer.valueOf(id);
      for (int currentLastEntityId = lastEntityId.get();
           idAsInt > currentLastEntityId && !lastEntityId.compareAndSet(currentLastEntityId, idAsInt);
           currentLastEntityId = lastEntityId.get()) {
        // The empty body is intended; all the work happens in the loop condition.
        ;
      }

    } catch (NumberFormatException e) {
      // ignore
    }
  }

  /**
   * String form for the last-entity-id attribute when marshalling.
   */
  private String getLastEntityIdAsString() {
    return lastEntityId.toString();
  }

  private void setLastEntityIdAsString(final String lastEntityId) {
    // NumberUtils.toInt gives 0 for null or non-numeric text, so a malformed last-entity-id resets
    // the counter to 0 rather than failing.
    this.lastEntityId.set(NumberUtils.toInt(lastEntityId));
  }

  /**
   * Returns the live map, which callers use both for reads and as the lock. Files and types have
   * no entry and throw.
   */
  private Map<String, ? extends Definition> getMapForType(ModuleItemType itemType) {
    switch (itemType) {
      case view:
        return views;
      case query:
        return queries;
      case renderer:
        return renderers;
      case function:
        return functions;
      case task:
        return tasks;
      case association:
        return associations;
      case icon:
        return icons;
      case typeMapping:
        return typeMappings;
      case unitMapping:
        return unitMappings;
      default:
        throw new IllegalArgumentException("The specified item type is not a definition: " + itemType.name());
    }
  }

  @Override
  @NotNull
  public View getView(@NotNull String id) throws DefinitionNotFoundException {
    // The exception message carries "moduleId.viewId" to make the failure traceable.
    synchronized (views) {
      View view = views.get(id);
      if (view == null) {
        throw new DefinitionNotFoundException("View not found: " + fullyQualifiedId + '.' + id);
      }
      return view;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public View getViewByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      // Built lazily on first use from all current views, skipping those with no originating UUID.
      // If two views share a UUID, the one later in insertion order wins.
      if (viewsByOriginatingUuid == null) {
        viewsByOriginatingUuid = new LinkedHashMap<UUID, View>();
        for (View view : views.values()) {
          UUID viewUuid = view.getOriginatingUuid();
          if (viewUuid != null) {
            viewsByOriginatingUuid.put(viewUuid, view);
          }
        }
      }
      return viewsByOriginatingUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public View viewOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      // Drops only the UUID-to-view entry from the lookup map and returns the view it pointed to.
      // The view stays in the id map, and null is returned when the lookup map has not been built.
      if (viewsByOriginatingUuid != null) {
        return viewsByOriginatingUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<View> getViews() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      // Returns a snapshot list, so callers can iterate without holding the lock or seeing later
      // changes.
      return new ArrayList<View>(views.values());
    }
  }

  @Override
  @NotNull
  public List<View> getViews(final boolean excludeForwardReferences) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      // With the flag set, entries that are entity forward references are filtered out; get uses
      // this for the "views" property.
      if (excludeForwardReferences) {
        Collection<View> allViews = views.values();
        List<View> result = new ArrayList<View>(allViews.size());
        for (View view : allViews) {
          if (!(view instanceof EntityForwardReference)) {
            result.add(view);
          }
        }
        return result;
      } else {
        return new ArrayList<View>(views.values());
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<CompositeView> getCompositeViews() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      // Builds a fresh list of only the composite views, in insertion order.
      List<CompositeView> compositeViews = new ArrayList<CompositeView>();
      for (View view : views.values()) {
        if (view instanceof CompositeView) {
          compositeViews.add((CompositeView) view);
        }
      }
      return compositeViews;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addView(@NotNull final View view) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      // The view is given this module before its id is read. A duplicate id throws before the view
      // is stored or indexed.
      view.initialize(this);
      assert view.getId() != null : "view ID is null";
      if (views.containsKey(view.getId())) {
        throw new IllegalArgumentException("Duplicated view ID: " + view.getId());
      }
      views.put(view.getId(), view);

      // Add view to originating uuid map
      if (viewsByOriginatingUuid != null) {
        UUID uuid = view.getOriginatingUuid();
        if (uuid != null) {
          viewsByOriginatingUuid.put(uuid, view);
        }
      }
    }
    // Indexing happens after the lock is released, so the index call never runs while the views
    // map is held.
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", view, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void replaceView(@NotNull final View view) {
    // The id must already be present, or IllegalStateException is thrown. The previous view is
    // taken out of the index and the new one put in. The previous view's removed() is not called,
    // unlike in removeView.
    View oldView;
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      String id = view.getId();
      if (!views.containsKey(id)) {
        throw new IllegalStateException("View with id: " + id + " does not exist");
      }

      oldView = views.put(id, view);

      // Clear the replacement view's originating uuid and drop it from the originating uuid map
      if (viewsByOriginatingUuid != null) {
        UUID uuid = view.getOriginatingUuid();
        if (uuid != null) {
          view.setOriginatingUuid(null);
          viewsByOriginatingUuid.remove(uuid);
        }
      }
    }

    ModuleManager.INDEX_MANAGER.removeObject("moduleItems", oldView, STR);
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", view, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeView(@NotNull final String id) {
    // An unknown id does nothing. For a found view, the index removal and removed() run after the
    // lock is released.
    View view;

    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      view = views.remove(id);

      if (view != null && viewsByOriginatingUuid != null) {
        // Remove view from originating uuid map
        viewsByOriginatingUuid.remove(view.getOriginatingUuid());
      }

    }

    if (view != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", view, STR);
      view.removed();
    }
  }

  /**
   * Returns an iterator over the live values; the marshaller uses it.
   */
  private Iterator<View> viewIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (views) {
      return views.values().iterator();
    }
  }

  @Override
  @NotNull
  public Task getTask(@NotNull String id) throws DefinitionNotFoundException {
    // Throws DefinitionNotFoundException naming "moduleId.taskId" when absent.
    synchronized (tasks) {
      Task task = tasks.get(id);
      if (task == null) {
        throw new DefinitionNotFoundException("Task not found: " + fullyQualifiedId + '.' + id);
      }
      return task;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Task getTaskByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (tasks) {
      // Lazy build of the task UUID map, as for views, skipping tasks with no originating UUID.
      if (tasksByUuid == null) {
        tasksByUuid = new LinkedHashMap<UUID, Task>();
        for (Task task : tasks.values()) {
          UUID taskUuid = task.getOriginatingUuid();
          if (taskUuid != null) {
            tasksByUuid.put(taskUuid, task);
          }
        }
      }
      return tasksByUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Task taskOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (tasks) {
      // Removes only the lookup entry and returns the task it named, or null if the map was never
      // built.
      if (tasksByUuid != null) {
        return tasksByUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<Task> getTasks() {
    synchronized (tasks) {
      // Snapshot copy taken under the tasks lock.
      return new ArrayList<Task>(tasks.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addTask(@NotNull final Task task) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (tasks) {
      // Initializes the task with this module, then rejects a duplicate id with
      // IllegalArgumentException before storing it.
      task.initialize(this);
      if (tasks.containsKey(task.getId())) {
        throw new IllegalArgumentException("Duplicated task ID: " + task.getId());
      }
      tasks.put(task.getId(), task);

      // Add task to originating uuid map
      if (tasksByUuid != null) {
        UUID uuid = task.getOriginatingUuid();
        if (uuid != null) {
          tasksByUuid.put(uuid, task);
        }
      }
    }
    // Indexed outside the lock, as with the other kinds.
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", task, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeTask(@NotNull final String id) {
    Task task;
    //noinspection SynchronizeOnNonFinalField
    synchronized (tasks) {
      // Unknown ids are a no-op; a removed task is unindexed and told it was removed, outside the
      // lock.
      task = tasks.remove(id);

      if (task != null && tasksByUuid != null) {
        // Remove task from originating uuid map
        tasksByUuid.remove(task.getOriginatingUuid());
      }
    }
    if (task != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", task, STR);
      task.removed();
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<Task> taskIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (tasks) {
      return tasks.values().iterator();
    }
  }

  @Override
  @NotNull
  public QueryEntity getQuery(@NotNull String id) throws DefinitionNotFoundException {
    // The message here names only the query id, without the module id.
    synchronized (queries) {
      QueryEntity query = queries.get(id);
      if (query == null) {
        throw new DefinitionNotFoundException("Query not found: " + id);
      }
      return query;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public QueryEntity getQueryByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (queries) {
      // Lazy build of the query UUID map from current queries.
      if (queriesByUuid == null) {
        queriesByUuid = new LinkedHashMap<UUID, QueryEntity>();
        for (QueryEntity queryEntity : queries.values()) {
          UUID queryUuid = queryEntity.getOriginatingUuid();
          if (queryUuid != null) {
            queriesByUuid.put(queryUuid, queryEntity);
          }
        }
      }
      return queriesByUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public QueryEntity queryOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (queries) {
      // Removes only the lookup entry, or returns null if the map was never built.
      if (queriesByUuid != null) {
        return queriesByUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<QueryEntity> getQueries() {
    synchronized (queries) {
      // Snapshot copy taken under the queries lock.
      return new ArrayList<QueryEntity>(queries.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addQuery(@NotNull final QueryEntity query) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (queries) {
      // A duplicate id throws before the query is stored, indexed or registered with the
      // derived-query manager.
      query.initialize(this);
      if (queries.containsKey(query.getId())) {
        throw new IllegalArgumentException("Duplicated query ID: " + query.getId());
      }
      queries.put(query.getId(), query);

      // Add query to originating uuid map
      if (queriesByUuid != null) {
        UUID uuid = query.getOriginatingUuid();
        if (uuid != null) {
          queriesByUuid.put(uuid, query);
        }
      }
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", query, STR);

    // Registers the query with the derived-query manager after indexing, so it can be linked to
    // its base or derived queries.
    DerivedQueryManager.addQueryToBaseDerivedMap(query);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeQuery(@NotNull final String id) {
    QueryEntity query;
    //noinspection SynchronizeOnNonFinalField
    synchronized (queries) {
      // Removes the query from its own map and from the UUID lookup together, under the same lock.
      query = queries.remove(id);

      // Remove query from originating uuid map
      if (query != null && queriesByUuid != null) {
        queriesByUuid.remove(query.getOriginatingUuid());
      }
    }
    // Here removed() runs before unindexing, the reverse of the other kinds. Derived queries are
    // also taken out of the manager's map, and the query's unit-test suite is emptied.
    if (query != null) {
      query.removed();
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", query, STR);
      //Update DerivedQueryManager
      if (query instanceof DerivedQueryEntity) {
        DerivedQueryManager.removeQueryFromBaseDerivedMap((DerivedQueryEntity) query);
      }

      removeUnitTests(query);
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<QueryEntity> queryIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (queries) {
      return queries.values().iterator();
    }
  }

  @Override
  @NotNull
  public RendererEntity getRenderer(@NotNull String id) throws DefinitionNotFoundException {
    // Throws with "moduleId.rendererId" when absent.
    synchronized (renderers) {
      RendererEntity r = renderers.get(id);
      if (r == null) {
        throw new DefinitionNotFoundException("Renderer not found: " + fullyQualifiedId + '.' + id);
      }
      return r;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public RendererEntity getRendererByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (renderers) {
      // Lazy build of the renderer UUID map from current renderers.
      if (renderersByUuid == null) {
        renderersByUuid = new LinkedHashMap<UUID, RendererEntity>();
        for (RendererEntity rendererEntity : renderers.values()) {
          UUID rendererUuid = rendererEntity.getOriginatingUuid();
          if (rendererUuid != null) {
            renderersByUuid.put(rendererUuid, rendererEntity);
          }
        }
      }
      return renderersByUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public RendererEntity rendererOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (renderers) {
      // Removes only the lookup entry, or returns null if the map was never built.
      if (renderersByUuid != null) {
        return renderersByUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<RendererEntity> getRenderers() {
    synchronized (renderers) {
      // Snapshot copy taken under the renderers lock.
      return new ArrayList<RendererEntity>(renderers.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addRenderer(@NotNull final RendererEntity renderer) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (renderers) {
      // Initializes with this module, then rejects a duplicate id before storing.
      renderer.initialize(this);
      if (renderers.containsKey(renderer.getId())) {
        throw new IllegalArgumentException("Duplicated renderer ID: " + renderer.getId());
      }
      renderers.put(renderer.getId(), renderer);

      // Add renderer to originating uuid map
      if (renderersByUuid != null) {
        UUID uuid = renderer.getOriginatingUuid();
        if (uuid != null) {
          renderersByUuid.put(uuid, renderer);
        }
      }
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", renderer, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void replaceRenderer(@NotNull final RendererEntity renderer) {
    // Same contract as replaceView: the id must exist, the old renderer is swapped out of the
    // index, and its removed() is not called.
    RendererEntity oldRenderer;
    //noinspection SynchronizeOnNonFinalField
    synchronized (renderers) {
      String id = renderer.getId();
      if (!renderers.containsKey(id)) {
        throw new IllegalStateException("Renderer with id: " + id + " does not exist");
      }

      oldRenderer = renderers.put(id, renderer);

      // Clear the replacement renderer's originating uuid and drop it from the originating uuid map
      if (renderersByUuid != null) {
        UUID uuid = renderer.getOriginatingUuid();
        if (uuid != null) {
          renderer.setOriginatingUuid(null);
          renderersByUuid.remove(uuid);
        }
      }
    }
    ModuleManager.INDEX_MANAGER.removeObject("moduleItems", oldRenderer, STR);
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", renderer, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeRenderer(@NotNull final String id) {
    RendererEntity r;
    //noinspection SynchronizeOnNonFinalField
    synchronized (renderers) {
      // Unknown ids are a no-op; for a found renderer, unindexing and removed() run outside the
      // lock.
      r = renderers.remove(id);

      if (r != null && renderersByUuid != null) {
        // Remove renderer from originating uuid map
        renderersByUuid.remove(r.getOriginatingUuid());
      }
    }
    if (r != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", r, STR);
      r.removed();
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<RendererEntity> rendererIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (renderers) {
      return renderers.values().iterator();
    }
  }

  @Override
  @NotNull
  public Function getFunction(@NotNull final String id) throws DefinitionNotFoundException {
    // Throws with "moduleId.functionId" when absent.
    synchronized (functions) {
      Function function = functions.get(id);
      if (function == null) {
        throw new DefinitionNotFoundException("function not found: " + fullyQualifiedId + '.' + id);
      }
      return function;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Function getFunctionByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (functions) {
      // Lazy build of the function UUID map from current functions.
      if (functionsByUuid == null) {
        functionsByUuid = new LinkedHashMap<UUID, Function>();
        for (Function function : functions.values()) {
          UUID functionUuid = function.getOriginatingUuid();
          if (functionUuid != null) {
            functionsByUuid.put(functionUuid, function);
          }
        }
      }
      return functionsByUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Function functionOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (functions) {
      // Removes only the lookup entry, or returns null if the map was never built.
      if (functionsByUuid != null) {
        return functionsByUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<Function> getFunctions() {
    synchronized (functions) {
      // Snapshot copy; store() iterates it so functions can be written without holding the lock.
      return new ArrayList<Function>(functions.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addFunction(@NotNull final Function function) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (functions) {
      // Initializes with this module, then rejects a duplicate id before storing.
      function.initialize(this);
      if (functions.containsKey(function.getId())) {
        throw new IllegalArgumentException("duplicate function ID: " + function.getId());
      }
      functions.put(function.getId(), function);

      // Add function to originating uuid map
      if (functionsByUuid != null) {
        UUID uuid = function.getOriginatingUuid();
        if (uuid != null) {
          functionsByUuid.put(uuid, function);
        }
      }
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", function, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeFunction(@NotNull final String id) {
    Function function;
    //noinspection SynchronizeOnNonFinalField
    synchronized (functions) {
      // After a successful removal the function is unindexed, told it was removed, and its
      // unit-test suite emptied.
      function = functions.remove(id);

      if (function != null && functionsByUuid != null) {
        // Remove function from originating uuid map
        functionsByUuid.remove(function.getOriginatingUuid());
      }
    }
    if (function != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", function, STR);
      function.removed();
      // Update for unit tests (if necessary)
      removeUnitTests(function);
    }
  }

  /**
   * The entity's suite must be non-null, which the assertion checks when enabled; every test in it
   * is removed.
   */
  private static void removeUnitTests(final UnitTestableEntity entity) {
    Suite suite = entity.getSuite();
    assert suite != null : "invalid assumption that module must be set on the entity";
    suite.removeAllTests();
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<Function> functionIterator() {
    synchronized (functions) {
      return functions.values().iterator();
    }
  }

  @Override
  @NotNull
  public Icon getIcon(@NotNull final String id) throws DefinitionNotFoundException {
    // Throws with "moduleId.iconId" when absent.
    synchronized (icons) {
      Icon icon = icons.get(id);
      if (icon == null) {
        throw new DefinitionNotFoundException("Icon not found: " + fullyQualifiedId + '.' + id);
      }
      return icon;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Icon getIconByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (icons) {
      // Lazy build of the icon UUID map from current icons, skipping icons with no originating
      // UUID.
      if (iconsByUuid == null) {
        iconsByUuid = new LinkedHashMap<UUID, Icon>();
        for (Icon icon : icons.values()) {
          UUID taskUuid = icon.getOriginatingUuid();
          if (taskUuid != null) {
            iconsByUuid.put(taskUuid, icon);
          }
        }
      }
      return iconsByUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Icon iconOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (icons) {
      // Removes only the lookup entry, or returns null if the map was never built.
      if (iconsByUuid != null) {
        return iconsByUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<Icon> getIcons() {
    synchronized (icons) {
      // Snapshot copy taken under the icons lock.
      return new ArrayList<Icon>(icons.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addIcon(@NotNull final Icon icon) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (icons) {
      // Initializes with this module, asserts the id is set, and rejects a duplicate id before
      // storing.
      icon.initialize(this);
      assert icon.getId() != null : "icon ID is null";
      if (icons.containsKey(icon.getId())) {
        throw new IllegalArgumentException("Duplicated icon ID: " + icon.getId());
      }
      icons.put(icon.getId(), icon);

      // Add icon to originating uuid map
      if (iconsByUuid != null) {
        UUID uuid = icon.getOriginatingUuid();
        if (uuid != null) {
          iconsByUuid.put(uuid, icon);
        }
      }
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", icon, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeIcon(@NotNull final String id) {
    Icon icon;
    //noinspection SynchronizeOnNonFinalField
    synchronized (icons) {
      // Unknown ids are a no-op; a removed icon is unindexed and told it was removed, outside the
      // lock.
      icon = icons.remove(id);

      if (icon != null && iconsByUuid != null) {
        // Remove icon from originating uuid map
        iconsByUuid.remove(icon.getOriginatingUuid());
      }
    }
    if (icon != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", icon, STR);
      icon.removed();
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<Icon> iconIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (icons) {
      return icons.values().iterator();
    }
  }

  @Override
  @NotNull
  public Association getAssociation(@NotNull final String id) throws DefinitionNotFoundException {
    // Throws with "moduleId.associationId" when absent.
    synchronized (associations) {
      Association association = associations.get(id);
      if (association == null) {
        throw new DefinitionNotFoundException("Association not found: " + fullyQualifiedId + '.' + id);
      }
      return association;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Association getAssociationByOriginatingUuid(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (associations) {
      // Lazy build of the association UUID map from current associations.
      if (associationsByUuid == null) {
        associationsByUuid = new LinkedHashMap<UUID, Association>();
        for (Association association : associations.values()) {
          UUID associationUuid = association.getOriginatingUuid();
          if (associationUuid != null) {
            associationsByUuid.put(associationUuid, association);
          }
        }
      }
      return associationsByUuid.get(uuid);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @Nullable
  public Association associationOriginatingUuidCleared(@NotNull final UUID uuid) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (associations) {
      // Removes only the lookup entry, or returns null if the map was never built.
      if (associationsByUuid != null) {
        return associationsByUuid.remove(uuid);
      } else {
        return null;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<Association> getAssociations() {
    synchronized (associations) {
      // Snapshot copy taken under the associations lock.
      return new ArrayList<Association>(associations.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addAssociation(@NotNull final Association association) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (associations) {
      // Initializes with this module, then rejects a duplicate id before storing.
      association.initialize(this);
      if (associations.containsKey(association.getId())) {
        throw new IllegalArgumentException("Duplicated association ID: " + association.getId());
      }
      associations.put(association.getId(), association);

      // Add association to originating uuid map
      if (associationsByUuid != null) {
        UUID uuid = association.getOriginatingUuid();
        if (uuid != null) {
          associationsByUuid.put(uuid, association);
        }
      }
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", association, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeAssociation(@NotNull final String id) {
    Association association;
    //noinspection SynchronizeOnNonFinalField
    synchronized (associations) {
      // Unknown ids are a no-op; a removed association is unindexed and told it was removed,
      // outside the lock.
      association = associations.remove(id);

      if (association != null && associationsByUuid != null) {
        // Remove association from originating uuid map
        associationsByUuid.remove(association.getOriginatingUuid());
      }
    }
    if (association != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", association, STR);
      association.removed();
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<Association> associationIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (associations) {
      return associations.values().iterator();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<TypeMapping> getTypeMappings() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (typeMappings) {
      // Snapshot copy taken under the type-mappings lock.
      return new ArrayList<TypeMapping>(typeMappings.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public TypeMapping getTypeMapping(@NotNull final String id) throws DefinitionNotFoundException {
    // The message names only the mapping id.
    synchronized (typeMappings) {
      TypeMapping typeMapping = typeMappings.get(id);
      if (typeMapping == null) {
        throw new DefinitionNotFoundException("TypeMapping not found: " + id);
      }
      return typeMapping;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addTypeMapping(@NotNull final TypeMapping typeMapping) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (typeMappings) {
      typeMapping.initialize(this);
      // There is no duplicate check and no UUID map. A second mapping with the same id replaces
      // the first in the map, while keeping the first entry's position in insertion order.
      typeMappings.put(typeMapping.getId(), typeMapping);
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", typeMapping, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeTypeMapping(@NotNull final String id) {
    TypeMapping typeMapping;
    //noinspection SynchronizeOnNonFinalField
    synchronized (typeMappings) {
      // Only when something was removed is it unindexed and the manager's type-mapping list
      // refreshed.
      typeMapping = typeMappings.remove(id);
    }
    if (typeMapping != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", typeMapping, STR);
      ModuleManager.refreshTypeMappingList();
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<TypeMapping> typeMappingIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (typeMappings) {
      return typeMappings.values().iterator();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<UnitMapping> getUnitMappings() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (unitMappings) {
      // Snapshot copy taken under the unit-mappings lock.
      return new ArrayList<UnitMapping>(unitMappings.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public UnitMapping getUnitMapping(@NotNull final String id) throws DefinitionNotFoundException {
    // The message names only the mapping id.
    synchronized (unitMappings) {
      UnitMapping unitMapping = unitMappings.get(id);
      if (unitMapping == null) {
        throw new DefinitionNotFoundException("UnitMapping not found: " + id);
      }
      return unitMapping;
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void addUnitMapping(@NotNull final UnitMapping unitMapping) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (unitMappings) {
      unitMapping.initialize(this);
      // As with type mappings, a repeated id overwrites the earlier entry without error.
      unitMappings.put(unitMapping.getId(), unitMapping);
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", unitMapping, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void removeUnitMapping(@NotNull final String id) {
    UnitMapping unitMapping;
    //noinspection SynchronizeOnNonFinalField
    synchronized (unitMappings) {
      // A successful removal unindexes the mapping and refreshes the manager's unit-mapping list.
      unitMapping = unitMappings.remove(id);
    }
    if (unitMapping != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", unitMapping, STR);
      ModuleManager.refreshUnitMappingList();
    }
  }

  /**
   * Live iterator for the marshaller.
   */
  private Iterator<UnitMapping> unitMappingIterator() {
    //noinspection SynchronizeOnNonFinalField
    synchronized (unitMappings) {
      return unitMappings.values().iterator();
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<FileModuleItem> getFiles() {
    synchronized (files) {
      // Snapshot of the file items, in the order they were first registered.
      return new ArrayList<FileModuleItem>(files.values());
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public List<String> readFiles(@NotNull final Filter<String> filter) {
    // Returns paths relative to "public/" that the filter accepts, in map order. An empty map
    // returns the shared immutable empty list, which callers must not modify.
    synchronized (files) {
      if (files.isEmpty()) {
        return Collections.emptyList();
      } else {
        final List<String> paths = new ArrayList<String>();
        for (String path : files.keySet()) {
          if (filter.accept(path)) {
            paths.add(path);
          }
        }
        return paths;
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void storeFile(@NotNull final FileItem fileItem, @NotNull final String directory, final Locale locale, @NotNull List<String> errors) {
    // Only the last segment of the uploaded name is kept. For example, "C:\docs\logo.png" with
    // directory "img/" becomes "img/logo.png" and is stored at "public/img/logo.png". The
    // directory is concatenated as given, so it needs its trailing separator.
    String baseName = FilenameUtils.getName(fileItem.getName());
    String fileName = directory + baseName;
    InputStream is = null;
    OutputStream os = null;
    try {
      is = fileItem.getInputStream();
      String fullPath = "public/" + fileName;
      os = PERSISTENCE_SERVICE.store(fullyQualifiedId, fullPath);
      IOUtils.copy(is, os);
      // Closed and nulled before the file is registered, so the finally block does not close it a
      // second time.
      os.close();
      os = null;
      if (LOG.isDebugEnabled()) {
        LOG.debug("Successfully uploaded file " + fileName + " to module " + fullyQualifiedId);
      }
      // Registers the file with its full "public/" path; fileUpdated strips the prefix for the map
      // key.
      fileUpdated(fullPath);

      // Clear the themes cache
      if (fileName.startsWith("themes/")) {
        // Only uploads under "themes/" clear the theme file cache.
        ThemeManager.clearThemeFileCache();
      }
    } catch (IOException e) {
      // Failures are reported through the errors list and the log rather than thrown.
      errors.add(Constants.I18N.getString(locale, "errorAddingFile"));
      LOG.error("Error processing uploaded file", e);
    } finally {
      IOUtils.closeQuietly(os);
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void fileUpdated(@NotNull final String path) {
    // The path must begin with "public/": the first 7 characters are dropped for the key, while
    // the timestamp is read with the full path. An existing entry for the same key is replaced.
    String internalPath = path.substring(PUBLIC_PREFIX_LENGTH);
    FileModuleItemImpl file = new FileModuleItemImpl(this, internalPath, getTimestamp(path));
    synchronized (files) {
      files.put(internalPath, file);
    }
    ModuleManager.INDEX_MANAGER.addObject("moduleItems", file, STR);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void fileRemoved(@NotNull final String path) {
    FileModuleItem file;
    synchronized (files) {
      // Expects the same "public/"-prefixed path as fileUpdated; unknown paths change nothing.
      file = files.remove(path.substring(PUBLIC_PREFIX_LENGTH));
    }
    if (file != null) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", file, STR);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  @NotNull
  public ModuleSuite getSuite() {
    return suite;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void search(@NotNull final SearchCriteria searchCriteria, @NotNull final List<SearchResult> results, Locale locale) {
    // Checks for interruption before each item type and returns early, leaving results partly
    // filled. Types are matched by the criteria itself, and every other kind goes through each
    // definition's matches.
    Set<ModuleItemType> itemTypes = searchCriteria.getItemTypes();
    for (ModuleItemType itemType : itemTypes) {
      if (Thread.currentThread().isInterrupted()) {
        return;
      }

      if (itemType == ModuleItemType.type) {
        // Special handing of types
        searchCriteria.matchesTypes(this, results, locale);
      } else {
        // getDefinitions throws IllegalArgumentException for item types it does not list.
        for (ModuleItem item : getDefinitions(itemType)) {
          item.matches(searchCriteria, results, locale);
        }
      }
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void postLoad() {
    // Add files
    try {
      // Every path found is passed to fileUpdated, which drops its first 7 characters, so the
      // listed paths must carry the "public/" prefix.
      for (String path : PERSISTENCE_SERVICE.findWithFilter(fullyQualifiedId, "public/", Filters.all())) {
        fileUpdated(path);
      }
    } catch (IOException e) {
      // A listing failure is only logged; the renderer refresh below still runs.
      LOG.warn("Error finding files in module " + fullyQualifiedId, e);
    }

    // Refresh the renderers of this module
    RendererManager.refreshForModule(this);
  }

  /**
   * @inheritDoc
   */
  @Override
  public void postUnload() {
    // Takes every item of every kind, files included, out of the index. The maps themselves are
    // left intact.
    removeObjectsInMap(queries);
    removeObjectsInMap(views);
    removeObjectsInMap(functions);
    removeObjectsInMap(tasks);
    removeObjectsInMap(associations);
    removeObjectsInMap(renderers);
    removeObjectsInMap(icons);
    removeObjectsInMap(files);
    removeObjectsInMap(typeMappings);
    removeObjectsInMap(unitMappings);

    // Remove the renderers of this module
    RendererManager.removeForModule(this);
  }

  /**
   * Resolves a data-object property by name. For a null locale the raw field is returned instead
   * of the localized text. "views" leaves out forward references. Any other plural item-type name
   * copies that kind's map values under its lock. Unknown names log a warning and return null.
   */
  protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
    final String propertyName = property.getName();
    if ("uniqueId".equals(propertyName)) {
      return getUniqueId();
    } else if ("name".equals(propertyName)) {
      return locale == null ? displayName : getDisplayName(locale);
    } else if ("qualifiedId".equals(propertyName)) {
      return fullyQualifiedId;
    } else if ("version".equals(propertyName)) {
      return version;
    } else if ("isUser".equals(propertyName)) {
      return isUser();
    } else if ("logo".equals(propertyName)) {
      return logo;
    } else if ("comments".equals(propertyName)) {
      return locale == null ? comments : getComments(locale);
    } else if ("contextHelp".equals(propertyName)) {
      return locale == null ? contextHelp : getContextHelp(locale);
    } else if ("relevantRoles".equals(propertyName)) {
      return ModuleUtils.getRoleDataObjects(relevantRoles, this, property);
    } else if ("allowedRoles".equals(propertyName)) {
      return ModuleUtils.getRoleDataObjects(allowedRoles, this, property);
    } else if ("mainView".equals(propertyName)) {
      return getMainView();
    } else if ("parentModule".equals(propertyName)) {
      try {
        // A parent that fails to load yields null with a warning instead of an exception.
        return parentId == null ? null : ModuleManager.getModule(parentId);
      } catch (ModuleOperationException e) {
        LOG.warn("parent module not found: " + parentId + " for module id=" + fullyQualifiedId);
        return null;
      }
    } else if ("subModules".equals(propertyName)) {
      return new ArrayList<Module>(ModuleManager.getSubModules(this));
    } else if ("views".equals(propertyName)) {
      return getViews(true);
    } else {
      ModuleItemType itemType = ModuleItemType.getTypeFromPlural(propertyName);
      if (itemType != null) {
        final Map<String, ? extends ModuleItem> map = getMapForType(itemType);
        //noinspection SynchronizeOnNonFinalField
        synchronized (map) {
          return new ArrayList<ModuleItem>(map.values());
        }
      } else {
        LOG.warn("Get is not implemented for property: " + propertyName + ", type: " + type.getQualifiedName());
        return null;
      }
    }
  }

  /**
   * Returns 0 when the timestamp cannot be read, after logging a warning.
   */
  private long getTimestamp(final String path) {
    long t = 0;
    try {
      t = PERSISTENCE_SERVICE.getLastModifiedTime(fullyQualifiedId, path);
    } catch (IOException e) {
      LOG.warn("Error getting timestamp for file " + path + " in module" + fullyQualifiedId, e);
    }
    return t;
  }

  /**
   * Copies the values under the map lock, then makes the index calls without holding it.
   */
  private static void removeObjectsInMap(final Map<String, ? extends ModuleItem> map) {
    final List<ModuleItem> items;
    synchronized (map) {
      items = new ArrayList<ModuleItem>(map.values());
    }
    for (ModuleItem item : items) {
      ModuleManager.INDEX_MANAGER.removeObject("moduleItems", item, STR);
    }
  }

/* Binding Methods */

  static Module createModule(Object o) {
    // The object passed in must be the module's fully qualified id string.
    return new ModuleImpl((String) o);
  }

  /**
   * A version that differs from the current wcf XML version, or is absent (null), fails the
   * unmarshal with a JiBXException.
   */
  private void setVersion(String version) throws JiBXException {
    String wcfXmlVersion = Version.getWcfXmlVersion();
    if (!wcfXmlVersion.equals(version)) {
      throw new JiBXException("invalid version. Found: " + version + " expected: " + wcfXmlVersion);
    }
    this.version = version;
  }

  /**
   * Reuses a given instance. Otherwise the object on top of the unmarshalling stack is cast to the
   * id string and a new module built from it.
   */
  public static ModuleImpl JiBX_module_newinstance_2_0(ModuleImpl module, UnmarshallingContext ctx)
      throws JiBXException {
    if (module == null) {
      module = (ModuleImpl) createModule(ctx.getStackTop());
    }
    return module;
  }

  /**
   * The version is read first, so a mismatched file fails before any other field is set.
   * display-name and last-entity-id are read without defaults, while parent, main-view, logo and
   * schema location default to null.
   */
  public static ModuleImpl JiBX_module_unmarshalAttr_2_0(ModuleImpl module, UnmarshallingContext ctx)
      throws JiBXException {
    ctx.pushTrackedObject(module);
    module.setVersion(ctx.attributeText(null, "version", null));
    module.displayName = ctx.attributeText(null, "display-name");
    // Goes through NumberUtils.toInt, so non-numeric text becomes 0.
    module.setLastEntityIdAsString(ctx.attributeText(null, "last-entity-id"));
    module.parentId = ctx.attributeText(null, "parent", null);
    module.mainViewId = ctx.attributeText(null, "main-view", null);
    module.logo = ctx.attributeText(null, "logo", null);
    module.schemaLocation = ctx.attributeText("http://www.w3.org/2001/XMLSchema-instance",
        "noNamespaceSchemaLocation", null);
    ctx.popObject();
    return module;
  }

  /**
   * Child elements must come in this order: comments, context-help, relevant roles, allowed roles,
   * queries, views, tasks, associations, renderers, functions, icons, type mappings, unit
   * mappings. Each kind is read in a loop while its element is present. Every definition passes
   * through its add method, which initializes it, rejects duplicate ids and indexes it.
   */
  public static ModuleImpl JiBX_module_unmarshal_2_0(ModuleImpl module, UnmarshallingContext ctx) throws JiBXException {
    ctx.pushObject(module);
    module.comments = ctx.parseElementText(null, "comments", null);
    module.contextHelp = ctx.parseElementText(null, "context-help", null);
    // Each role element holds only a name attribute; the parser moves past its start and end tags
    // before adding it.
    while (ctx.isAt(null, "relevant-role")) {
      ctx.parseToStartTag(null, "relevant-role");
      String roleName = ctx.attributeText(null, "name");
      ctx.parsePastStartTag(null, "relevant-role");
      ctx.parsePastCurrentEndTag(null, "relevant-role");
      module.addRelevantRole(roleName);
    }
    while (ctx.isAt(null, "allowed-role")) {
      ctx.parseToStartTag(null, "allowed-role");
      String roleName = ctx.attributeText(null, "name");
      ctx.parsePastStartTag(null, "allowed-role");
      ctx.parsePastCurrentEndTag(null, "allowed-role");
      module.addAllowedRole(roleName);
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.query.QueryEntityImpl").isPresent(ctx)) {
      module.addQuery((QueryEntityImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.query.QueryEntityImpl").unmarshal(null, ctx));
    }
    // Each pass tries composite view, forward reference, then plain view, and stops when none is
    // present, so the three view forms may be interleaved.
    while (true) {
      if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.CompositeViewImpl").isPresent(ctx)) {
        module.addView((View) ctx
            .getUnmarshaller("com.raldaro.wcf.core.module.view.impl.CompositeViewImpl").unmarshal(null, ctx));
      } else if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference").isPresent(ctx)) {
        module.addView((View) ctx
            .getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference").unmarshal(null, ctx));
      } else if (ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewImpl").isPresent(ctx)) {
        module.addView((View) ctx
            .getUnmarshaller("com.raldaro.wcf.core.module.view.impl.ViewImpl").unmarshal(null, ctx));
      } else {
        break;
      }
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.task.TaskImpl").isPresent(ctx)) {
      module.addTask((TaskImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.task.TaskImpl").unmarshal(null, ctx));
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.association.BaseAssociation").isPresent(ctx)) {
      module.addAssociation((BaseAssociation) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.association.BaseAssociation").unmarshal(null, ctx));
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl").isPresent(ctx)) {
      module.addRenderer((RendererEntityImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl").unmarshal(null, ctx));
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.function.impl.AbstractFunction").isPresent(ctx)) {
      module.addFunction((AbstractFunction) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.function.impl.AbstractFunction").unmarshal(null, ctx));
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.IconImpl").isPresent(ctx)) {
      module.addIcon((IconImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.base.IconImpl").unmarshal(null, ctx));
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.mappings.TypeMappingImpl").isPresent(ctx)) {
      module.addTypeMapping((TypeMappingImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.mappings.TypeMappingImpl").unmarshal(null, ctx));
    }
    while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.mappings.UnitMappingImpl").isPresent(ctx)) {
      module.addUnitMapping((UnitMappingImpl) ctx
          .getUnmarshaller("com.raldaro.wcf.core.module.mappings.UnitMappingImpl").unmarshal(null, ctx));
    }
    ctx.popObject();
    return module;
  }

  public String JiBX_className() {
    return "com.raldaro.wcf.core.module.base.ModuleImpl";
  }

  /**
   * Hands the work to the unmarshaller registered under this class name, which reads into this
   * instance.
   */
  @Override
  public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
    ctx.getUnmarshaller("com.raldaro.wcf.core.module.base.ModuleImpl").unmarshal(this, ctx);
  }

  @Override
  public String JiBX_getName() {
    return "com.raldaro.wcf.core.module.base.ModuleImpl";
  }

  /**
   * The version is written when non-null; display-name and last-entity-id are always written.
   * Parent, main-view, logo and schema location are left out when null, which matches their null
   * defaults on read.
   */
  public static void JiBX_module_marshalAttr_2_0(ModuleImpl module, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(module);
    MarshallingContext context = ctx;
    if (module.getVersion() != null) {
      context = context.attribute(0, "version", module.getVersion());
    }
    context = context.attribute(0, "display-name", module.displayName)
        .attribute(0, "last-entity-id", module.getLastEntityIdAsString());
    if (module.parentId != null) {
      context = context.attribute(0, "parent", module.parentId);
    }
    if (module.mainViewId != null) {
      context = context.attribute(0, "main-view", module.mainViewId);
    }
    if (module.logo != null) {
      context = context.attribute(0, "logo", module.logo);
    }
    if (module.schemaLocation != null) {
      context.attribute(2, "noNamespaceSchemaLocation", module.schemaLocation);
    }
    ctx.popObject();
  }

  /**
   * Writes children in the same order the unmarshaller expects, so output reads back. The casts
   * assume every stored definition is one of these implementation classes; any other class fails
   * with a ClassCastException.
   */
  public static void JiBX_module_marshal_2_0(ModuleImpl module, MarshallingContext ctx) throws JiBXException {
    ctx.pushObject(module);
    MarshallingContext context = ctx;
    if (module.comments != null) {
      context = context.element(0, "comments", module.comments);
    }
    if (module.contextHelp != null) {
      context = context.element(0, "context-help", module.contextHelp);
    }
    Iterator<String> relevantRoles = module.relevantRoleIterator();
    while (relevantRoles.hasNext()) {
      String roleName = relevantRoles.next();
      // Each role becomes an empty element with a name attribute; the start tag declares namespace
      // index 2 with the "xsi" prefix.
      ctx.startTagNamespaces(0, "relevant-role", new int[]{2}, new String[]{"xsi"});
      context = context.attribute(0, "name", roleName);
      ctx.closeStartEmpty();
    }
    Iterator<String> allowedRoles = module.allowedRoleIterator();
    while (allowedRoles.hasNext()) {
      String roleName = allowedRoles.next();
      ctx.startTagNamespaces(0, "allowed-role", new int[]{2}, new String[]{"xsi"});
      context = context.attribute(0, "name", roleName);
      ctx.closeStartEmpty();
    }
    Iterator<QueryEntity> queries = module.queryIterator();
    while (queries.hasNext()) {
      // Queries and functions go through the abstract marshaller's baseMarshal rather than a plain
      // marshal call.
      QueryEntityImpl query = (QueryEntityImpl) queries.next();
      ((IAbstractMarshaller) ctx.getMarshaller("com.raldaro.wcf.core.module.query.QueryEntityImpl"))
          .baseMarshal(query, ctx);
    }
    Iterator<View> views = module.viewIterator();
    while (views.hasNext()) {
      Object view = views.next();
      // Composite views are tested first, then forward references, then plain views. Anything else
      // aborts with a JiBXException naming the class.
      if (view instanceof CompositeViewImpl) {
        ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.CompositeViewImpl")
            .marshal((CompositeViewImpl) view, ctx);
      } else if (view instanceof ViewForwardReference) {
        ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.ViewForwardReference")
            .marshal((ViewForwardReference) view, ctx);
      } else if (view instanceof ViewImpl) {
        ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.ViewImpl")
            .marshal((ViewImpl) view, ctx);
      } else {
        throw new JiBXException("Collection item of type "
            + (view != null ? view.getClass().getName() : "NULL") + " has no binding defined");
      }
    }
    Iterator<Task> tasks = module.taskIterator();
    while (tasks.hasNext()) {
      TaskImpl task = (TaskImpl) tasks.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.task.TaskImpl").marshal(task, ctx);
    }
    Iterator<Association> associations = module.associationIterator();
    while (associations.hasNext()) {
      BaseAssociation association = (BaseAssociation) associations.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.association.BaseAssociation").marshal(association, ctx);
    }
    Iterator<RendererEntity> renderers = module.rendererIterator();
    while (renderers.hasNext()) {
      RendererEntityImpl renderer = (RendererEntityImpl) renderers.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.renderer.impl.RendererEntityImpl").marshal(renderer, ctx);
    }
    Iterator<Function> functions = module.functionIterator();
    while (functions.hasNext()) {
      AbstractFunction function = (AbstractFunction) functions.next();
      ((IAbstractMarshaller) ctx.getMarshaller("com.raldaro.wcf.core.module.function.impl.AbstractFunction"))
          .baseMarshal(function, ctx);
    }
    Iterator<Icon> icons = module.iconIterator();
    while (icons.hasNext()) {
      IconImpl icon = (IconImpl) icons.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.base.IconImpl").marshal(icon, ctx);
    }
    Iterator<TypeMapping> typeMappings = module.typeMappingIterator();
    while (typeMappings.hasNext()) {
      TypeMappingImpl typeMapping = (TypeMappingImpl) typeMappings.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.mappings.TypeMappingImpl").marshal(typeMapping, ctx);
    }
    Iterator<UnitMapping> unitMappings = module.unitMappingIterator();
    while (unitMappings.hasNext()) {
      UnitMappingImpl unitMapping = (UnitMappingImpl) unitMappings.next();
      ctx.getMarshaller("com.raldaro.wcf.core.module.mappings.UnitMappingImpl").marshal(unitMapping, ctx);
    }
    ctx.popObject();
  }

  /**
   * Delegates to the marshaller registered under this class name.
   */
  @Override
  public void marshal(IMarshallingContext ctx) throws JiBXException {
    ctx.getMarshaller("com.raldaro.wcf.core.module.base.ModuleImpl").marshal(this, ctx);
  }

}
