/*
 * Maps a directory of ".object" definition files to a namespace of named objects, parsing each
 * definition lazily on first lookup or all at once through loadItems. The constructor registers
 * the string bundle and indexes the directory's definition files into a pending-load map;
 * getObject checks items first, then that map, reading the file with TypeReader and registering
 * the result through processLoadedObject. storeObject writes through TypeWriter into the same
 * directory and then adds or updates the in-memory object. The add and remove helpers keep items
 * (exact names) and names (case-insensitive) in step and notify NamespaceAware objects, which also
 * hear of stores and unloads. createNamespace walks a dotted name, building nested namespaces
 * under the cartridge's namespaces directory.
 */
package com.raldaro.wcf.prototype;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.NamespaceAware;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Storable;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.MutableStringBundle;
import com.raldaro.forge.ui.core.data.editable.PersistentStringBundle;
import com.raldaro.forge.ui.core.data.serializers.TypeReader;
import com.raldaro.forge.ui.core.data.serializers.TypeWriter;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentNamespace extends BaseStructure implements EditableNamespace {
    private static final Log LOG = LogFactory.getLog(PersistentNamespace.class);

    /**
     * Selects definition files by their ".object" suffix only.
     */
    private static final FilenameFilter OBJECT_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String fileName) {
            return fileName.endsWith(".object");
        }
    };

    private final Cartridge cartridge;
    private final File directory;
    private final String name;
    private final Namespace namespace;
    private final MutableStringBundle stringBundle;
    /**
     * Registered objects keyed by exact name, so getObject is case-sensitive even though
     * containsName is not.
     */
    private final Map<String, Resolvable> items;
    /**
     * Used as a case-insensitive set of registered names; every value is Boolean.TRUE.
     */
    private final CaseInsensitiveMap names;
    /**
     * Definitions not yet parsed; null when the directory listing failed or after loadItems has
     * run, after which getObject no longer reads files.
     */
    private Map<String, File> loading; //  key - item name, value - file

    public PersistentNamespace(@NotNull Cartridge cartridge, @NotNull File directory, @NotNull Namespace namespace) {
        super(StandardType.NAMESPACE);
        items = new ConcurrentHashMap<String, Resolvable>();
        names = new CaseInsensitiveMap();
        this.cartridge = cartridge;
        this.directory = directory;
        this.namespace = namespace;
        name = directory.getName();
        // The bundle goes into items through a raw Map view and into names directly, bypassing
        // addObject, so no type check or NamespaceAware callback happens for it.
        stringBundle = new PersistentStringBundle(this);
        String bundleName = stringBundle.getResolvableName();
        ((Map) items).put(bundleName, stringBundle);
        names.put(bundleName, Boolean.TRUE);

        // listFiles yields null for a missing or unreadable directory, leaving loading null;
        // otherwise "Order.object" is pending under the key "Order".
        File[] files = directory.listFiles(OBJECT_FILTER);
        if (files != null) {
            loading = new HashMap<String, File>();
            for (File file : files) {
                loading.put(extractName(file.getName()), file);
            }
        }
    }

    @Nullable
    public static PersistentNamespace createNamespace(@NotNull String qualifiedName, @NotNull Cartridge cartridge) {
        // For "a.b.c", "a" and "b" are found or created as namespaces below ROOT with directories
        // namespaces/a and namespaces/a/b; "c" is handled after the loop.
        Namespace parent = StandardType.ROOT;
        File directory = cartridge.getNamespacesDirectory();
        int start = 0;
        int dot;
        while ((dot = qualifiedName.indexOf('.', start)) != -1) {
            String objectName = qualifiedName.substring(start, dot);
            directory = new File(directory, objectName);
            // An empty segment, as from a leading dot or "a..b", skips the lookup and always
            // creates a new namespace.
            Resolvable object = dot == start ? null : parent.<Resolvable>getObject(objectName);
            if (object == null) {
                object = new PersistentNamespace(cartridge, directory, parent);
                parent.addObject(object);
            } else if (!(object instanceof Namespace)) {
                LOG.error("Error creating namespace '" + qualifiedName + "', the object '" + qualifiedName.substring(0, dot) + "' is not a namespace");
                return null;
            }
            parent = (Namespace) object;
            start = dot + 1;
        }

        // The last segment must be absent or already a PersistentNamespace; any other object of
        // that name, including another kind of namespace, raises IllegalStateException.
        String name = qualifiedName.substring(start);
        Resolvable object = parent.getObject(name);
        if (object == null) {
            directory = new File(directory, name);
            PersistentNamespace namespace = new PersistentNamespace(cartridge, directory, parent);
            parent.addObject(namespace);
            return namespace;
        } else if (object instanceof PersistentNamespace) {
            return (PersistentNamespace) object;
        } else {
            throw new IllegalStateException("Duplicated namespace '" + qualifiedName + '\'');
        }
    }

    @NotNull
    public GroovyClassLoader getGroovyClassLoader() {
        return cartridge.getGroovyClassLoader();
    }

    @Override
    @NotNull
    public String getResolvableName() {
        return name;
    }

    @Override
    @NotNull
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    @NotNull
    public String getResolvablePath() {
        // Built recursively up to ROOT, whose name is left out: "b" inside "a" inside ROOT gives
        // "a.b".
        if (namespace == StandardType.ROOT) {
            return name;
        } else {
            return namespace.getResolvablePath() + '.' + name;
        }
    }

    @Override
    public void addObject(@NotNull Resolvable object) {
        // The object must already name this namespace as its parent before it is added.
        if (object.getNamespace() != this) {
            throw new IllegalArgumentException("The object doesn't belong to this namespace");
        }

        String objectName = object.getResolvableName();
        // This duplicate check is case-insensitive and runs only when assertions are enabled.
        assert !names.containsKey(objectName) : "Duplicated item '" + objectName + "' in namespace '" + getResolvablePath() + "'";

        addObject(object, objectName);
    }

    @Override
    public boolean removeObject(@NotNull Resolvable object) {
        // Memory is cleared first; false if the name was not registered, and for non-namespaces
        // also false if the ".object" file could not be deleted.
        return removeItem(object.getResolvableName()) != null && (object instanceof Namespace || deleteObject(object));
    }

    @NotNull
    public ClassLoader getClassLoader() {
        return cartridge.getClassLoader();
    }

    @NotNull
    public MutableStringBundle getStringBundle() {
        return stringBundle;
    }

    @Override
    public <T> T getObject(@NotNull Object key) {
        // On a miss the pending file map is tried, so the first access parses the definition; a
        // failed parse gives null. Keys must be Strings for that fallback.
        Object object = items.get(key);
        if (object == null && loading != null) {
            File file = loading.get(key);
            if (file != null) {
                object = loadDefinition(file, (String) key);
            }
        }
        return (T) object;
    }

    @NotNull
    public DataList<? extends Resolvable> getObjects(@Nullable Function filter) {
        // Only objects already in items are listed; pending definitions appear once getObject or
        // loadItems has parsed them.
        if (filter == null) {
            return new ArrayDataList(StandardType.OBJECT_LIST, items.values());
        } else {
            DataList<Resolvable> result = new ArrayDataList(StandardType.OBJECT_LIST);
            for (Resolvable object : items.values()) {
                try {
                    // The result is compared by identity with Boolean.TRUE; a filter that throws
                    // skips that object with a warning instead of ending the loop.
                    if (filter.invoke(object) == Boolean.TRUE) {
                        result.add(object);
                    }
                } catch (InvocationException e) {
                    LOG.warn("Error executing filter function", e);
                }
            }
            return result;
        }
    }

    public boolean storeObject(@NotNull Storable object) {
        OutputStream os = null;
        try {
            String objectName = object.getResolvableName();
            // In-memory state changes only after TypeWriter returns without an exception.
            os = storeResource(objectName + ".object");
            TypeWriter.writeObject(this, os, object);

            Resolvable previous = items.get(objectName);
            // A new name registers the stored object itself; an existing one keeps its identity
            // and copies the new properties in, which requires it to be Editable.
            if (previous == null) {
                addObject(object);
                previous = object;
            } else {
                ((Editable) previous).loadProperties((Editable) object);
            }
            // objectStored is called on whichever instance stays registered.
            if (previous instanceof NamespaceAware) {
                ((NamespaceAware) previous).objectStored();
            }
            return true;
        } catch (IOException e) {
            LOG.warn("Error saving " + object.getResolvablePath(), e);
            return false;
        } catch (XMLStreamException e) {
            LOG.warn("Error saving " + object.getResolvablePath(), e);
            return false;
        } finally {
            // Runs on every path, including when storeResource threw and os is still null.
            IOUtils.closeQuietly(os);
        }
    }

    public boolean containsName(@NotNull String objectName) {
        return names.containsKey(objectName);
    }

    @NotNull
    public Collection<String> getResources() throws IOException {
        // A missing, unreadable or empty directory gives an empty list.
        File[] files = directory.listFiles(NormalFileFilter.INSTANCE);
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }
        List<String> fileNames = new ArrayList<String>(files.length);
        for (File file : files) {
            fileNames.add(file.getName());
        }
        return fileNames;
    }

    @NotNull
    public InputStream getResourceStream(@NotNull String resourceName) throws IOException {
        // The caller owns the returned stream and must close it.
        return new FileInputStream(new File(directory, resourceName));
    }

    public long getLastModifiedTime(@NotNull String resourceName) throws IOException {
        File file = new File(directory, resourceName);
        // Checked explicitly because File.lastModified returns 0 for a missing file instead of
        // failing.
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
        }
        return file.lastModified();
    }

    @NotNull
    public OutputStream storeResource(@NotNull String resourceName) throws IOException {
        // Names with either separator are rejected; the directory is created on first write, so a
        // namespace made by createNamespace needs no directory until then. An existing file is
        // overwritten.
        if (resourceName.indexOf('/') != -1 || resourceName.indexOf('\\') != -1) {
            throw new IllegalArgumentException("The resource name can't contain slashes");
        } else if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Can't create directory: " + directory.getAbsolutePath());
        }
        File newFile = new File(directory, resourceName);
        return new FileOutputStream(newFile);
    }

    public void deleteResource(@NotNull String resourceName) throws IOException {
        if (!directory.exists()) {
            throw new IOException("Directory '" + directory.getAbsolutePath() + "' not found");
        }
        File file = new File(directory, resourceName);
        if (!file.exists()) {
            throw new FileNotFoundException("Resource '" + file.getName() + "' not found in '" + getResolvablePath() + '\'');
        } else if (!file.delete()) {
            throw new IOException("Error deleting file '" + file.getAbsolutePath() + '\'');
        }
    }

    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        // Only "name" and "namespace" are served, and the locale is ignored.
        if ("name".equals(propertyName)) {
            return name;
        } else if ("namespace".equals(propertyName)) {
            return namespace;
        } else {
            throw new IllegalArgumentException("Unknown property: " + propertyName);
        }
    }

    /**
     * Parses every pending definition that getObject has not loaded yet; the finally block drops
     * the pending map even if a load throws, so later misses in getObject return null.
     */
    public void loadItems() {
        try {
            if (loading != null) {
                for (Map.Entry<String, File> e : loading.entrySet()) {
                    String objectName = e.getKey();
                    if (!items.containsKey(objectName)) {
                        loadDefinition(e.getValue(), objectName);
                    }
                }
            }
        } finally {
            loading = null;
        }
    }

    @Nullable
    private Writable loadDefinition(@NotNull File file, @NotNull String objectName) {
        // Any exception while reading is logged and turned into null; non-Editable results are
        // dropped with a warning.
        String resourcePath = file.getAbsolutePath();
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            Writable object = TypeReader.readObject(this, resourcePath, is);
            if (object instanceof Editable) {
                processLoadedObject(resourcePath, objectName, (Editable) object);
                return object;
            } else if (object != null) {
                LOG.warn("Unknown object type: " + object.getType().getResolvablePath());
            }
        } catch (Exception e) {
            LOG.warn("Error loading definition at " + resourcePath, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return null;
    }

    private void processLoadedObject(@NotNull String resourcePath, @NotNull String expectedName, @NotNull Editable object) {
        String actualName = object.getResolvableName();
        // The file name must match the declared name exactly: "Order.object" declaring "order" is
        // ignored.
        if (actualName.equals(expectedName)) {
            Resolvable previous = items.get(expectedName);
            // The same instance needs nothing; a new instance of the same type is merged into the
            // registered one; a different type is only logged, though loadDefinition still returns
            // the parsed object to its caller.
            if (previous != object) {
                if (previous == null) {
                    addObject(object, actualName);
                } else if (previous.getType().equals(object.getType())) {
                    assert previous instanceof Editable : "The previous object must be editable";
                    ((Editable) previous).loadProperties(object);
                } else {
                    LOG.warn("Duplicated definition '" + expectedName + "' of type '" + object.getType().getResolvablePath() +
                            "' in namespace '" + getResolvablePath() + "'");
                }
            }
        } else {
            LOG.warn("Ignoring file '" + resourcePath + "', the object has an incorrect name: " + actualName);
        }
    }

    private void addObject(@NotNull Resolvable object, @NotNull String objectName) {
        // Only Editable objects or namespaces are accepted; both maps are updated before
        // objectAdded, so containsName is already true during the callback.
        if (!(object instanceof Editable) && !(object instanceof Namespace)) {
            throw new IllegalArgumentException("Unknown object type: " + object.getType().getResolvablePath());
        }
        items.put(objectName, object);
        names.put(objectName, Boolean.TRUE);
        if (object instanceof NamespaceAware) {
            ((NamespaceAware) object).objectAdded(this);
        }
    }

    @Nullable
    private Resolvable removeItem(@NotNull String itemName) {
        // Null for unknown names, which removeObject treats as failure; objectRemoved is called
        // after both maps have dropped the name.
        Resolvable item = items.remove(itemName);
        names.remove(itemName);
        if (item instanceof NamespaceAware) {
            ((NamespaceAware) item).objectRemoved();
        }
        return item;
    }

    private boolean deleteObject(@NotNull Resolvable definition) {
        // Deletes only the definition file; other resources in the directory are kept.
        File file = new File(directory, definition.getResolvableName() + ".object");
        return file.delete();
    }

    public void postUnload() {
        // Only notifies; items keeps every object.
        for (Resolvable item : items.values()) {
            if (item instanceof NamespaceAware) {
                ((NamespaceAware) item).namespaceUnloaded();
            }
        }
    }

    @NotNull
    private static String extractName(@NotNull String path) {
        // Assumes the ".object" suffix that OBJECT_FILTER ensures for the constructor:
        // "Order.object" gives "Order".
        return path.substring(0, path.length() - 7); // 7 == ".object".length()
    }
}
