/*
 * Returns a writable data object for a type, picking its source by storage kind, after rejecting
 * reloadable types. For none it builds a fresh scriptable object; for session it reuses or creates
 * one kept as a session attribute under the ID. For user and site, the ID "wcf-options" maps to
 * the options held in the matching custom settings; any other ID is read from the persistence
 * service under a group of "site" or the user module ID, with a new storable object returned when
 * nothing is stored or reading fails.
 */
package com.raldaro.wcf.core.data.factory.impl;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Session;
import com.raldaro.wcf.core.data.factory.Storage;
import com.raldaro.wcf.core.data.factory.WritableDataObjectFactory;
import com.raldaro.wcf.core.data.writable.ScriptableWritableDataObject;
import com.raldaro.wcf.core.data.writable.StorableWritableDataObject;
import com.raldaro.wcf.core.data.writable.WritableDataObjectMarshaller;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WritableDataObjectFactoryImpl implements WritableDataObjectFactory
{
    private static final Log LOG = LogFactory.getLog(WritableDataObjectFactoryImpl.class);
    /**
     * Looked up once when the class loads and shared by every call.
     */
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    @Override
    public WritableDataObject create(@NotNull final ComponentContext ctx,
                                     @NotNull final Type type,
                                     @NotNull final Storage storage,
                                     @Nullable final String id)
    {
        // Applies to every storage kind, including none, because it runs before any other check.
        if (type.isReloadable())
            throw new IllegalArgumentException("The type can't be reloadable: " + type.getQualifiedName());

        if (storage == Storage.none)
            return new ScriptableWritableDataObject(type, id);

        if (id == null)
            throw new IllegalArgumentException("When the storage is not 'none' the object ID may not be null");

        if (storage == Storage.session) {
            final Session session = ctx.getSession();

            // Locking the session makes the lookup and insert one step, so concurrent requests for
            // the same ID share one object instead of each storing its own.
            synchronized (session) {
                StorableWritableDataObject obj = (StorableWritableDataObject) session.getAttribute(id);
                if (obj == null) {
                    // Session objects get a null group, unlike the user and site objects created
                    // further down.
                    obj = new StorableWritableDataObject(type, null, id);
                    session.setAttribute(id, obj);
                }

                return obj;
            }
        }

        if ("wcf-options".equals(id)) {
            final CustomSettings settings = storage == Storage.site
                    ? CustomSettings.getSiteSettings()
                    : CustomSettings.getUserSettings(ctx.getUserModuleName());

            return settings.getOptions();
        }

        // Only user or site can reach here; site gives "site", user gives the user module ID from
        // the context's user module name.
        final String group = storage == Storage.site
                ? "site"
                : IdUtils.getUserModuleId(ctx.getUserModuleName());

        InputStream is = null;
        try {
            is = PERSISTENCE_SERVICE.get(group, StorableWritableDataObject.getFileName(id));
            // A stored object is read with the same group and ID that a new object would get
            // below.
            return WritableDataObjectMarshaller.readObject(is, type, group, id);
        } catch (FileNotFoundException e) {
            // no stored object yet, a new one is created below
        } catch (IOException e) {
            // Read and XML errors are only logged; the method then falls through and returns a new
            // empty object rather than failing.
            LOG.warn("Error loading object: " + id, e);
        } catch (XMLStreamException e) {
            LOG.warn("Error loading object: " + id, e);
        } finally {
            // Also covers a null stream when the persistence lookup itself threw.
            IOUtils.closeQuietly(is);
        }

        // create a new one
        return new StorableWritableDataObject(type, group, id);
    }
}
