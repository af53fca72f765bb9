/*
 * A per-user editable namespace kept as files in that user's "storage" directory and attached
 * under a shared "users" root namespace. Objects are read lazily. getObject loads "<name>.object"
 * with ObjectReader on first request and caches it. storeObject writes the file with ObjectWriter
 * and then updates the cache. removeObject drops the cache entry and the file. The only property
 * it answers is its name. Plain resources are read and written as files in the same directory as
 * the objects.
 */
package com.raldaro.wcf.prototype.services;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.NamespaceAware;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Storable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.Editable;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.MutableStringBundle;
import com.raldaro.forge.ui.core.data.editable.PersistentStringBundle;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.core.serializers.ObjectWriter;
import com.raldaro.wcf.prototype.PersistenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class UserNamespace implements EditableNamespace
{
    private static final Log LOG = LogFactory.getLog(UserNamespace.class);

    /**
     * The shared parent of every user namespace. The static block adds it under the standard root
     * type once, when the class loads.
     */
    private static final Namespace USERS = new SimpleNamespace("users", StandardType.ROOT, UserNamespace.class.getClassLoader());

    private final String name;
    private final File directory;
    /**
     * Caches objects already read or stored, keyed by resolvable name. It is touched only inside
     * this instance's synchronized methods.
     */
    private final Map<String, Resolvable> objects = new HashMap<String, Resolvable>();
    private final MutableStringBundle stringBundle = new PersistentStringBundle(this);

    static
    {
        StandardType.ROOT.addObject(USERS);
    }

    public UserNamespace(@NotNull final String name)
    {
        this.name = name;
        // The directory is "storage" inside PersistenceManager's directory for "user:" plus the
        // name. For user "user42" that is the storage subfolder of the directory for
        // "user:user42".
        directory = new File(PersistenceManager.getDirectory("user:" + name), "storage");
        // mkdirs returns false when it creates nothing, so the exists check stops an existing
        // directory from being treated as a failure.
        if (!directory.exists() && !directory.mkdirs())
        {
            throw new IllegalStateException("Error creating directory " + directory.getAbsolutePath());
        }
    }

    @Override
    @NotNull
    public Type getType()
    {
        return StandardType.NAMESPACE;
    }

    @Override
    @Nullable
    public <T> T get(@NotNull final String propertyName)
    {
        // Only "name" is answered. Every other property name, through any of the overloads below,
        // yields null.
        if ("name".equals(propertyName))
        {
            return (T)name;
        }
        return null;
    }

    @Override
    @Nullable
    public <T> T get(@NotNull final Property property)
    {
        return get(property.getName());
    }

    @Override
    @Nullable
    public <T> T get(@NotNull final String propertyName, @NotNull final Locale locale)
    {
        // The locale is ignored, so every locale gives the same value as the plain lookup.
        return get(propertyName);
    }

    @Override
    @Nullable
    public <T> T get(@NotNull final Property property, @NotNull final Locale locale)
    {
        return get(property.getName());
    }

    @Override
    @NotNull
    public String getResolvableName()
    {
        return name;
    }

    @Override
    @NotNull
    public Namespace getNamespace()
    {
        return USERS;
    }

    @Override
    @NotNull
    public String getResolvablePath()
    {
        // Example: user "user42" has the path "users.user42", which is the parent's name, a dot,
        // and this name.
        return "users." + name;
    }

    @Override
    @Nullable
    public synchronized <T> T getObject(@NotNull final Object key)
    {
        final String resolvableName = (String)key;
        // A cache hit returns at once without touching the disk.
        Resolvable object = objects.get(resolvableName);
        if (object == null)
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(new File(directory, getFileName(resolvableName)));
                object = (Resolvable)ObjectReader.read(this, is, StandardType.OBJECT, resolvableName);
                // NamespaceAware objects are told their namespace before they are cached and
                // returned.
                if (object instanceof NamespaceAware)
                {
                    ((NamespaceAware)object).objectAdded(this);
                }
                objects.put(resolvableName, object);
                return (T)object;
            }
            catch (FileNotFoundException e)
            {
                // object was not found, just return null
                return null;
            }
            catch (XMLStreamException e)
            {
                // A parse failure is logged and the method falls through to return null. Nothing
                // is cached, so the next call reads the file again.
                LOG.warn("Error reading object: " + resolvableName, e);
            }
            finally
            {
                // closeQuietly accepts null, which covers the case where opening the file threw.
                IOUtils.closeQuietly(is);
            }
        }
        return (T)object;
    }

    @Override
    public void addObject(@NotNull final Resolvable object)
    {
        // Objects can enter this namespace only through storeObject, which also writes them to
        // disk.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public synchronized boolean removeObject(@NotNull final Resolvable object)
    {
        final String resolvableName = object.getResolvableName();
        // Only cached objects are removed. An object that has a file but was never loaded or
        // stored by this instance returns false, and its file stays.
        if (objects.remove(resolvableName) == null)
        {
            return false;
        }
        final File file = new File(directory, getFileName(resolvableName));
        file.delete();
        // objectRemoved is called only after the cache entry and the file have been dropped.
        if (object instanceof NamespaceAware)
        {
            ((NamespaceAware)object).objectRemoved();
        }
        return true;
    }

    @Override
    @NotNull
    public ClassLoader getClassLoader()
    {
        return getClass().getClassLoader();
    }

    @Override
    public synchronized boolean storeObject(@NotNull final Storable object)
    {
        final String resolvableName = object.getResolvableName();
        OutputStream os = null;
        try
        {
            // The file is written first. If opening or writing it throws, the cache is left
            // unchanged and the method returns false.
            os = new FileOutputStream(new File(directory, getFileName(resolvableName)));
            ObjectWriter.write(this, os, object);

            // On the first store, the given object itself becomes the cached one. Later stores
            // copy its properties into the cached instance, so references handed out earlier see
            // the new values.
            Resolvable previous = objects.get(resolvableName);
            if (previous == null)
            {
                objects.put(resolvableName, object);
                if (object instanceof NamespaceAware)
                {
                    ((NamespaceAware)object).objectAdded(this);
                }
                previous = object;
            }
            else
            {
                ((Editable)previous).loadProperties((Editable)object);
            }
            // objectStored goes to the cached instance, which on a first store is the object that
            // was passed in.
            if (previous instanceof NamespaceAware)
            {
                ((NamespaceAware)previous).objectStored();
            }

            return true;
        }
        catch (IOException e)
        {
            LOG.warn("Error storing object: " + resolvableName, e);
            return false;
        }
        catch (XMLStreamException e)
        {
            LOG.warn("Error storing object: " + resolvableName, e);
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(os);
        }
    }

    @Override
    public boolean containsName(@NotNull final String objectName)
    {
        // Checks the file rather than the cache, so it also sees objects stored earlier that have
        // not been loaded yet.
        return new File(directory, getFileName(objectName)).exists();
    }

    @Override
    @NotNull
    public MutableStringBundle getStringBundle()
    {
        return stringBundle;
    }

    @Override
    @NotNull
    public Collection<String> getResources() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public InputStream getResourceStream(@NotNull final String resourceName) throws IOException
    {
        // Resources use the raw name as the file name, without the ".object" suffix, in the same
        // directory as the objects.
        return new FileInputStream(new File(directory, resourceName));
    }

    @Override
    public long getLastModifiedTime(@NotNull final String resourceName) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public OutputStream storeResource(@NotNull final String resourceName) throws IOException
    {
        // Overwrites any existing file. The caller owns the returned stream and must close it.
        return new FileOutputStream(new File(directory, resourceName));
    }

    @Override
    public void deleteResource(@NotNull final String resourceName) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public DataList<? extends Resolvable> getObjects(@Nullable final Function filter)
    {
        throw new UnsupportedOperationException();
    }

    @NotNull
    private static String getFileName(@NotNull final String name)
    {
        // Example: an object named "settings" is kept in the file "settings.object".
        return name + ".object";
    }
}
