/*
 * Represents one module's namespace of data types, backed by a types.xml resource in a "system:"
 * or "user:" persistence group. Type definitions are first read as TypeHolders and turned into
 * StdType objects lazily: on a single lookup, or all together when the full list is needed or the
 * namespace is stored. Loading the file is deferred. Each new namespace joins a shared pending set
 * that loadPending drains, or it loads itself on first access. A resource listener registers,
 * refreshes or removes namespaces when their types.xml files change, and clears TypeSupport's
 * cached matches.
 */
package com.raldaro.wcf.core.module.types;

import com.raldaro.wcf.core.module.strings.StringsManager;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.StringLoader;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.StdType;
import com.raldaro.wcf.datasupport.wcfdo.TypeMarshaller;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.services.JarService;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleNamespace extends BaseDataObject implements Namespace {
  public static final String TYPES = "types.xml";
  public static final String USER_PREFIX = "user_";
  private static final Log LOG = LogFactory.getLog(ModuleNamespace.class);
  private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
  private static final JarService JAR_SERVICE = Registry.getInstance(JarService.class);
  /**
   * Namespaces created but whose types.xml has not been read yet; guarded by synchronizing on the
   * set itself.
   */
  private static final Set<ModuleNamespace> PENDING = new HashSet<ModuleNamespace>();
  private static Comparator<Type> typeComparator;
  private final String resourceGroup;
  private final String name;
  private final ClassLoader classLoader;
  private final StringLoader stringBundle;
  /**
   * True only while loadAllTypes walks holders; getType reads it to avoid changing the map during
   * that walk.
   */
  boolean iterated;
  private boolean itemsLoaded;
  /**
   * Parsed but not yet built type definitions, guarded by this object's monitor; entries move into
   * types as they are built.
   */
  private final Map<String, TypeHolder> holders = new HashMap<String, TypeHolder>();
  /**
   * Built types. A concurrent map so getType can read it without holding the monitor.
   */
  private final Map<String, StdType> types = new ConcurrentHashMap<String, StdType>();

  static {
    // Parse all the existing types.xml
    try {
      for (String name : PERSISTENCE_SERVICE.find(TYPES)) {
        // Only persistence groups with these two prefixes map to module namespaces;
        // fromResourceGroup relies on one of them being present.
        if (name.startsWith("system:") || name.startsWith("user:")) {
          ModuleNamespace namespace = new ModuleNamespace(fromResourceGroup(name), getClassLoader(name));
          TypeRegistry.addNamespace(namespace);
        } else {
          LOG.info("Ignoring types.xml found in invalid persistence group " + name);
        }
      }
    } catch (IOException e) {
      LOG.warn("Error loading types", e);
    }
    // Registered after the initial scan, so later additions, updates and removals of types.xml
    // keep the registry current.
    PERSISTENCE_SERVICE.addResourceListener(new Listener());
  }

  /**
   * This function serves no purpose besides ensuring that the static block is run
   */
  public static void loadNamespaces() {
  }

  /**
   * Load pending
   */
  public static void loadPending() {
    ArrayList<ModuleNamespace> pending;
    synchronized (PENDING) {
      // The set is copied and cleared under its lock, and the namespaces are then loaded outside
      // it, each under its own monitor, so loading never holds the shared lock.
      pending = new ArrayList<ModuleNamespace>(PENDING);
      PENDING.clear();
    }
    for (ModuleNamespace namespace : pending) {
      synchronized (namespace) {
        namespace.loadItemsImpl();
      }
    }
  }

  public ModuleNamespace(@NotNull String name, @NotNull String resourceGroup) {
    this(name, getClassLoader(resourceGroup));
  }

  public ModuleNamespace(@NotNull String name, @NotNull ClassLoader classLoader) {
    super(TypeRegistry.WCF_NAMESPACE, "types", "default", null, null);
    this.name = name;
    this.classLoader = classLoader;
    resourceGroup = toResourceGroup(name);
    stringBundle = StringsManager.getBundle(resourceGroup);
    synchronized (PENDING) {
      // The types file is not read here; it is read by loadPending or on first access through
      // loadItems.
      PENDING.add(this);
    }
  }

  @Override
  @NotNull
  public String getUniqueId() {
    return name;
  }

  @Override
  @NotNull
  public String getName() {
    return name;
  }

  @Override
  @NotNull
  public String getDisplayName(@NotNull Locale locale) {
    String tmp = stringBundle.getString(locale, "module.displayName", null);
    return tmp != null ? tmp : name;
  }

  @NotNull
  public String getDescription(@NotNull Locale locale) {
    String help = stringBundle.getString(locale, "module.contextHelp", null);
    return help != null ? help : "";
  }

  @Override
  @Nullable
  public Type getType(@NotNull String typeName) {
    // This unsynchronized check skips the lock on the common path; loadItems checks again under
    // the monitor.
    if (!itemsLoaded) {
      loadItems();
    }
    StdType t = types.get(typeName);
    if (t == null) {
      synchronized (this) {
        // It may very well have been created with a different thread
        TypeHolder holder = iterated ? holders.get(typeName) : holders.remove(typeName);
        if (holder != null) {
          try {
            t = holder.createType(stringBundle);
          } catch (DataSourceException e) {
            LOG.error("failed to look up type: '" + typeName + "': " + e.toString());
          }
          // A failed build is logged and yields null, and nothing is cached; since the holder was
          // already removed, later lookups of that name also return null.
          if (t != null) {
            types.put(typeName, t);
          }
        }
      }
    }
    return t;
  }

  @NotNull
  public Collection<Type> getTypes() {
    loadAllTypes();
    return new ArrayList<Type>(types.values());
  }

  @Override
  @NotNull
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void addType(@NotNull StdType newType) {
    // Ensure that the stored types have been loaded
    if (!itemsLoaded) {
      loadItems();
    }
    String typeName = newType.getName();
    synchronized (this) {
      // Removing the holder stops a stored definition from later replacing a type that was added
      // by code.
      types.put(typeName, newType);
      holders.remove(typeName);
    }
  }

  public void removeType(@NotNull String typeName) {
    // Ensure that the stored types have been loaded
    if (!itemsLoaded) {
      loadItems();
    }
    synchronized (this) {
      types.remove(typeName);
      holders.remove(typeName);
    }
  }

  public void store() throws IOException {
    OutputStream os = null;
    try {
      // The output stream is opened before the lazy types are built, and it is closed in the
      // finally block even if building or writing fails.
      os = PERSISTENCE_SERVICE.store(resourceGroup, TYPES);
      loadAllTypes();
      // Sort alphabetically...
      List<StdType> tmp = new ArrayList<StdType>(types.values());
      // Sorting by name gives a stable file order regardless of map iteration order.
      Collections.sort(tmp, getTypeComparator());
      TypeMarshaller.writeList(os, tmp);
    } catch (XMLStreamException e) {
      throw new IOException("Error storing types", e);
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

  @NotNull
  public StringLoader getStringLoader() {
    return stringBundle;
  }

  protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
    String propertyName = property.getName();
    if ("uniqueId".equals(propertyName)) {
      return name;
    } else if ("name".equals(propertyName)) {
      // A null locale returns the raw name; otherwise the localized display name, which falls back
      // to the raw name.
      return locale == null ? name : getDisplayName(locale);
    } else if ("description".equals(propertyName)) {
      return getDescription(locale == null ? Locale.ROOT : locale);
    } else if ("types".equals(propertyName)) {
      return getTypes();
    }
    throw new IllegalArgumentException("Unknown property: " + propertyName);
  }

  @NotNull
  public static String toResourceGroup(@NotNull String moduleId) {
    // For example "user_abc" gives "user:abc" and "core" gives "system:core"; fromResourceGroup
    // reverses both.
    return moduleId.startsWith(USER_PREFIX) ? "user:" + moduleId.substring(USER_PREFIX.length()) : "system:" + moduleId;
  }

  @NotNull
  public static String fromResourceGroup(@NotNull String resourceGroup) {
    return resourceGroup.startsWith("user:") ? ModuleNamespace.USER_PREFIX + resourceGroup.substring("user:".length()) : resourceGroup.substring("system:".length());
  }


  private void loadAllTypes() {
    if (!itemsLoaded) {
      loadItems();
    }
    synchronized (this) {
      if (!holders.isEmpty()) {
        iterated = true;
        for (TypeHolder holder : holders.values()) {
          // Types already built, through getType or addType, are kept as they are and not rebuilt
          // from their holders.
          if (!types.containsKey(holder.getName())) {
            try {
              StdType t = holder.createType(stringBundle);
              if (t != null) {
                String typeName = t.getName();
                types.put(typeName, t);
              }
            } catch (DataSourceException e) {
              LOG.error("failed to look up type: '" + holder.getName() + "': " + e.toString());
            }
          }
        }
        // Every holder has now been either built or logged as failed, so the map is emptied and
        // later lookups read only types.
        holders.clear();
        iterated = false;
      }
    }
  }

  private void loadTypes() {
    InputStream is = null;
    XMLStreamReader sr = null;
    try {
      is = PERSISTENCE_SERVICE.get(resourceGroup, TYPES);
      sr = XMLStreamUtils.createXMLStreamReader(is);
      // The marshaller fills holders from the XML; the file is not turned into types here.
      ModuleNamespaceMarshaller.loadTypes(sr, resourceGroup, this, holders);
    } catch (FileNotFoundException e) {
      // Ignore
    } catch (IOException e) {
      LOG.warn("Error loading types from module: " + resourceGroup, e);
    } catch (XMLStreamException e) {
      LOG.warn("Error loading types from module: " + resourceGroup, e);
    } finally {
      IOUtils.closeQuietly(is);
      XMLStreamUtils.closeQuietly(sr);
    }
  }

  private static synchronized Comparator<Type> getTypeComparator() {
    if (typeComparator == null) {
      typeComparator = new TypeComparator();
    }
    return typeComparator;
  }

  private void loadItems() {
    // Removed from the pending set first, so a later loadPending will not load this namespace
    // again.
    synchronized (PENDING) {
      PENDING.remove(this);
    }
    synchronized (this) {
      if (!itemsLoaded) {
        loadItemsImpl();
      }
    }
  }

  private void loadItemsImpl() {
    // The flag is set before reading, so a failed read is not retried on the next access.
    itemsLoaded = true;
    loadTypes();
  }

  void fileUpdated() {
    // Built types are dropped and holders are refilled from the file, so each type is rebuilt
    // lazily on its next lookup.
    types.clear();
    loadTypes();
    TypeSupport.clearCachedMatches();
  }

  @NotNull
  private static ClassLoader getClassLoader(@NotNull String resourceGroup) {
    ClassLoader loader = JAR_SERVICE.getClassLoaderForModule(resourceGroup);
    if (loader == null) {
      // Falls back to the system class loader and logs a warning when the jar service has no
      // loader for the group.
      loader = ClassLoader.getSystemClassLoader();
      LOG.warn("Class loader not found for group " + resourceGroup);
    }
    return loader;
  }

  private static class Listener implements ResourceListener {
    @Override
    public void resourceUpdated(ResourceEvent evt) {
      String name = evt.getName();
      String group = evt.getGroup();
      // Only types.xml in a module group matters; any other resource update is ignored.
      if (TYPES.equals(name) && (group.startsWith("system:") || group.startsWith("user:"))) {
        String namespaceName = fromResourceGroup(group);
        Namespace tmp = TypeRegistry.getNamespace(namespaceName);
        if (tmp == null) {
          // Added namespace
          TypeRegistry.addNamespace(new ModuleNamespace(namespaceName, getClassLoader(group)));
        } else {
          if (tmp instanceof ModuleNamespace) {
            ModuleNamespace namespace = (ModuleNamespace) tmp;
            synchronized (namespace) {
              // A namespace that has not loaded yet is left alone, since it reads the current file
              // on first access anyway.
              if (namespace.itemsLoaded) {
                namespace.fileUpdated();
              }
            }
          } else {
            LOG.error("Found an instance of a unexpected class for namespace " + namespaceName + ", class: " + tmp.getClass().getName());
          }
        }
      }
    }

    @Override
    public void resourceRemoved(ResourceEvent evt) {
      String group = evt.getGroup();
      if (group.startsWith("system:") || group.startsWith("user:")) {
        String namespaceName = fromResourceGroup(group);
        Namespace tmp = TypeRegistry.getNamespace(namespaceName);
        if (tmp instanceof ModuleNamespace) {
          String name = evt.getName();
          // The namespace is dropped only when the removed resource is its types.xml, not when
          // some other file in the group goes away.
          if (TYPES.equals(name)) {
            TypeRegistry.removeNamespace(namespaceName);
            TypeSupport.clearCachedMatches();
          }
        } else if (tmp != null) {
          LOG.error("Found an instance of a unexpected class for namespace " + namespaceName + ", class: " + tmp.getClass().getName());
        }
      }
    }
  }

  private static class TypeComparator implements Comparator<Type> {
    @Override
    public int compare(Type t1, Type t2) {
      // Orders types by plain String comparison of their names, so uppercase names sort before
      // lowercase ones.
      return t1.getName().compareTo(t2.getName());
    }
  }
}
