/*
 * Models one cartridge directory on disk. The constructor reads an optional descriptor.properties
 * for dependencies and a listener class. startup builds a class loader over the jars in lib,
 * starts that listener, mounts the directories under namespaces as PersistentNamespace objects in
 * the root namespace, and then loads their items. shutdown works in reverse: it unloads the
 * namespaces, stops the listener and closes the class loader it created.
 */
package com.raldaro.wcf.prototype;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.extension.ExtensionBroadcaster;
import com.raldaro.forge.extension.ExtensionContext;
import com.raldaro.forge.lifecycle.LifeCycleAware;
import com.raldaro.forge.lifecycle.LifeCycleException;
import com.raldaro.forge.ui.core.data.StandardType;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class Cartridge {
  private static final Log LOG = LogFactory.getLog(Cartridge.class);

  private final File baseDirectory;
  private final File systemDirectory;
  private final File namespacesDirectory;
  /**
   * Set by initialize during startup, either to a loader over the lib jars or to the caller's
   * context class loader, and null before that.
   */
  private ClassLoader classLoader;
  /**
   * Created lazily on top of classLoader, so it must first be requested after startup.
   */
  private GroovyClassLoader groovyClassLoader;
  private String listenerClassName;
  private LifeCycleAware listener;
  /**
   * Holds every namespace this cartridge created, nested ones included, in creation order, and
   * shutdown walks it to detach them.
   */
  private final List<PersistentNamespace> namespaces = new ArrayList<PersistentNamespace>();
  private Collection<File> jars;
  private final Set<String> groups = new HashSet<String>();

  private final Set<String> dependencies = new HashSet<String>();

  public Cartridge(@NotNull File baseDirectory) {
    this.baseDirectory = baseDirectory;

    this.systemDirectory = new File(this.baseDirectory, "system");
    this.namespacesDirectory = new File(this.baseDirectory, "namespaces");

    // A missing descriptor leaves the properties empty and a read error is only logged, so
    // construction does not fail here.
    Properties properties = new Properties();
    File descriptorFile = new File(baseDirectory, "descriptor.properties");
    if (descriptorFile.exists()) {
      InputStream is = null;
      try {
        is = new FileInputStream(descriptorFile);
        properties.load(is);
      }
      catch (IOException e) {
        LOG.warn("Error loading descriptor.properties", e);
      }
      finally {
        IOUtils.closeQuietly(is);
      }
    }

    String dependsOn = properties.getProperty("dependsOn");
    if (dependsOn != null) {
      // Splits on spaces, with a run of spaces counted as one, so "core  ui" gives the ids core
      // and ui.
      dependencies.addAll(Arrays.asList(StringUtils.split(dependsOn, ' ')));
    }
    
    listenerClassName = properties.getProperty("listener");
  }

  @NotNull
  public String getId() {
    // The id is the directory's own name, not its full path.
    return baseDirectory.getName();
  }

  @NotNull
  public File getSystemDirectory() {
    return systemDirectory;
  }

  @NotNull
  public File getNamespacesDirectory() {
    return namespacesDirectory;
  }

  @NotNull
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  @NotNull
  public GroovyClassLoader getGroovyClassLoader() {
    if (groovyClassLoader == null) {
      groovyClassLoader = new GroovyClassLoader(classLoader);
    }
    return groovyClassLoader;
  }

  public void addNamespace(@NotNull PersistentNamespace namespace) {
    namespaces.add(namespace);
  }

  @NotNull
  public List<PersistentNamespace> getNamespaces() {
    return namespaces;
  }

  @NotNull
  public Collection<File> getJars() {
    return jars;
  }

  public void addGroup(@NotNull String name) {
    groups.add(name);
  }

  public void removeGroup(@NotNull String name) {
    groups.remove(name);
  }

  @NotNull
  public Collection<String> getGroups() {
    return groups;
  }

  @NotNull
  public Set<String> getDependencies() {
    return dependencies;
  }

  public void startup(@NotNull ExtensionContext context, @NotNull ExtensionBroadcaster broadcaster) {
    // initialize must run first, because the listener and the class loader used below come from
    // it.
    initialize();

    if (listener != null) {
      Thread thread = Thread.currentThread();
      ClassLoader contextClassLoader = thread.getContextClassLoader();
      try {
        // The listener runs with the cartridge loader as context loader, so lookups through the
        // context loader see the lib jars. The finally restores the caller's loader even if start
        // throws.
        thread.setContextClassLoader(classLoader);

        listener.start();
      }
      catch (LifeCycleException e) {
        // A failing listener is only logged, and the namespaces are still created and loaded.
        LOG.warn("Error starting listener", e);
      }
      finally {
        thread.setContextClassLoader(contextClassLoader);
      }
    }

    // Top-level directories are matched against what the root namespace already holds, so a
    // cartridge can add content into an existing namespace.
    createNamespaces(namespacesDirectory, StandardType.ROOT, true);
    // Items load only after the whole namespace tree exists.
    for (PersistentNamespace ns : namespaces) {
      ns.loadItems();
    }
  }

  public void shutdown() {
    // Namespaces are detached before the listener stops, the reverse of the order used in startup.
    for (PersistentNamespace ns : namespaces) {
      ns.getNamespace().removeObject(ns);
      ns.postUnload();
    }
    
    if (listener != null) {
      try {
        listener.stop();
      }
      catch (LifeCycleException e) {
        LOG.warn("Error stopping listener", e);
      }
    }

    // The class loader is only our own URLClassLoader when jars were found in lib
    if (jars != null && !jars.isEmpty() && classLoader instanceof URLClassLoader) {
      try {
        ((URLClassLoader) classLoader).close();
      }
      catch (IOException e) {
        LOG.warn("Error closing class loader", e);
      }
      // Dropped so the next getGroovyClassLoader call builds a fresh loader over the current class
      // loader instead of keeping one tied to the closed loader.
      groovyClassLoader = null;
    }
  }

  private void initialize() {
    ClassLoader parent = Thread.currentThread().getContextClassLoader();
    File lib = new File(baseDirectory, "lib");
    if (lib.exists()) {
      // listFiles returns null on an I/O error, in which case no loader is built here and the
      // fallback below applies.
      File[] files = lib.listFiles();
      if (files != null) {
        jars = new ArrayList<File>(files.length);
        URL[] urls = new URL[files.length];
        // i counts jar entries only, so a lib holding a.jar, notes.txt and b.jar gives three slots
        // and i ends at 2.
        int i = 0;
        for (File file : files) {
          String name = file.getName();
          if (name.endsWith(".jar")) {
            try {
              urls[i] = file.toURI().toURL();
              jars.add(file);

              i++;
            }
            catch (MalformedURLException e) {
              throw new IllegalStateException("Unexpected malformed URL for jar: " + name, e);
            }
          }
        }

        // Only the first i entries hold jar URLs
        classLoader = new URLClassLoader(Arrays.copyOf(urls, i), parent);
      }
    }
    
    // Reached when lib is absent or unlistable, and the context class loader is then used
    // directly. A lib with no jars instead gets an empty jar list and a loader with no URLs.
    if (jars == null) {
      jars = Collections.emptyList();
      classLoader = parent;
    }
    
    // Each loading failure is logged and leaves listener null, so startup continues without a
    // listener.
    if (listenerClassName != null) {
      try {
          listener = classLoader.loadClass(listenerClassName).asSubclass(LifeCycleAware.class).newInstance();
      }
      catch (ClassNotFoundException e) {
        LOG.warn("Listener class not found", e);
      }
      catch (InstantiationException e) {
        LOG.warn("Error creating listener", e);
      }
      catch (IllegalAccessException e) {
        LOG.warn("Error creating listener", e);
      }
    }
  }

  /**
   * With external true, each subdirectory is looked up by name in parentNamespace. No object means
   * a new namespace. An existing Namespace is descended into, and any regular files in that
   * directory are reported. Any other object is reported and skipped. With external false, inside
   * namespaces this cartridge created, every subdirectory simply becomes a new child namespace.
   */
  private void createNamespaces(@NotNull File parentDirectory, @NotNull Namespace parentNamespace, boolean external) {
    File[] directories = parentDirectory.listFiles(DirectoryFilter.INSTANCE);
    if (directories != null) {
      for (File directory : directories) {
        if (external) {
          Resolvable object = (Resolvable) parentNamespace.getObject(directory.getName());
          if (object == null) {
            createNamespace(directory, parentNamespace);
          }
          else if (object instanceof Namespace) {
            File[] files = directory.listFiles(NormalFileFilter.INSTANCE);
            if (files != null && files.length != 0) {
              LOG.error("Error creating namespace for '" + directory.getAbsolutePath() + ", the namespace already exists");
            }
            
            createNamespaces(directory, (Namespace) object, external);
          }
          else {
            LOG.error("Error creating namespace for '" + directory.getAbsolutePath() + "', the object '" + parentNamespace.getResolvablePath() + "' is not a namespace");
          }
        }
        else {
          createNamespace(directory, parentNamespace);
        }
      }
    }
  }

  private void createNamespace(@NotNull File directory, @NotNull Namespace parentNamespace) {
    PersistentNamespace ns = new PersistentNamespace(this, directory, parentNamespace);
    parentNamespace.addObject(ns);
    namespaces.add(ns);
    // Children of a newly created namespace are created directly, without lookups.
    createNamespaces(directory, ns, false);
  }
}
