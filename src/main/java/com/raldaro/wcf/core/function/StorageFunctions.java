/*
 * Lists and deletes persisted files through the registry's PersistenceService. The listing
 * functions choose a group (the user module id, or "site") and a prefix ("states/" or "storage/"),
 * fetch every name under it and wrap each one in a FileInfoObject, which reads its size and
 * last-modified time once, when it is built. deleteFile takes one of these objects back, checks
 * its group and name, and then deletes through the same service. The service and the FileInfo type
 * are looked up once, when the class loads, and every call shares them.
 */
package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.util.Filters;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The StorageFunctions class provides access to the storage files
 * for a user and the page.
 */
public class StorageFunctions {
    private static final Log LOG = LogFactory.getLog(StorageFunctions.class);

    /**
     * Shared by listing, deletion and the per-file size and time lookups in FileInfoObject.
     */
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    /**
     * Type given to every FileInfoObject; FileInfoObject.get serves its properties.
     */
    private static final Type FILE_INFO = TypeRegistry.getType("wcf_tools_storageReports", "FileInfo");

    /**
     * static methods only
     */
    private StorageFunctions() {
    }

    /**
     * Get the files for the page persistence (states) for the page. The "name" property of the
     * resulting objects is the key for the files.
     *
     * @param helper function helper object
     * @return names of page persistence files
     */
    public static List<DataObject> getPagePersistenceFiles(@NotNull final FunctionHelper helper) {
        // Page states and user storage use the same group and differ only by prefix.
        final String group = IdUtils.getUserModuleId(helper.getUserModuleName());
        return getFiles(group, "states/");
    }

    /**
     * Get the files for the user storage.
     *
     * @param helper function helper object
     * @return names of user storage files
     */
    public static List<DataObject> getUserStorageFiles(@NotNull final FunctionHelper helper) {
        final String group = IdUtils.getUserModuleId(helper.getUserModuleName());
        return getFiles(group, "storage/");
    }

    /**
     * Get the files for the site storage.
     *
     * @param helper function helper object
     * @return names of site storage files
     */
    public static List<DataObject> getSiteStorageFiles(@NotNull final FunctionHelper helper) {
        // Site storage uses the fixed group "site" rather than one taken from the user module.
        return getFiles("site", "storage/");
    }

    /**
     * Delete a file.
     *
     * @param helper function helper object
     */
    public static Boolean deleteFile(@NotNull final FunctionHelper helper) {
        // Get the argument
        final DataObject fileObject = (DataObject) helper.getArguments().get("file");
        if (fileObject == null) throw new IllegalArgumentException("Missing file");

        // Validate argument contents.
        final SpecificTimeRange timeRange = helper.getSpecificTimeRange();
        // For a FileInfoObject these values come from the fields captured at listing time, so the
        // time range has no effect on them.
        final String group = (String) fileObject.get("group", timeRange);
        if (group == null) throw new IllegalArgumentException("The group property must be set");

        final String name = (String) fileObject.get("name", timeRange);
        if (name == null) throw new IllegalArgumentException("The name property must be set");

        // Limits deletion to the two areas the listing functions produce; for example
        // "storage/a.txt" passes and "config/a" is rejected.
        if (!name.startsWith("storage/") && !name.startsWith("states/")) {
            throw new IllegalArgumentException("The name must start either with \"storage/\" or \"states/\"");
        }

        // For example, "storage/../x" splits into "storage", ".." and "x", so it is rejected.
        if (hasParentSegment(group) || hasParentSegment(name)) {
            throw new IllegalArgumentException("The group and name must not refer to a parent folder");
        }

        // Delete the file.
        try {
            // Returns true only if delete finishes without an IOException; a failure is logged and
            // reported as false, not thrown.
            PERSISTENCE_SERVICE.delete(group, name);
            return true;
        } catch (IOException e) {
            LOG.warn("Error deleting file: " + group + '/' + name, e);
            return false;
        }
    }

    private static boolean hasParentSegment(final String path) {
        // The regex splits on both forward and back slashes, so "states\..\x" is caught too, and
        // trim makes " .. " count as a parent segment.
        for (final String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    private static List<DataObject> getFiles(final String group, final String prefix) {
        try {
            // Each name returned here becomes one FileInfoObject, and each of those makes two more
            // service calls, for size and modification time.
            Collection<String> names = PERSISTENCE_SERVICE.findWithFilter(group, prefix, Filters.<String>all());
            final List<DataObject> files = new ArrayList<>();
            for (final String name : names) {
                final DataObject fileInfo = new FileInfoObject(group, name);
                files.add(fileInfo);
            }
            return files;
        } catch (IOException e) {
            LOG.warn("Error getting file names for: " + group + '/' + prefix, e);
            // On failure callers get null, not an empty list, so an error can be told apart from
            // having no files.
            return null;
        }
    }

    private static class FileInfoObject extends BaseDataObject {
        private final String name;
        private final String group;
        private final Long size;
        private final Date lastModified;

        /**
         * Size and time are fetched eagerly here, so later reads show the values from when the
         * file was listed.
         */
        private FileInfoObject(final String group, final String name) {
            super(FILE_INFO);
            this.group = group;
            this.name = name;
            size = getSize(group, name);
            lastModified = getLastModified(group, name);
        }

        /**
         * Only these four property names are served; locale and time range are ignored, and any
         * other name throws.
         */
        protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {
            if ("name".equals(property.getName())) {
                return name;
            } else if ("group".equals(property.getName())) {
                return group;
            } else if ("size".equals(property.getName())) {
                return size;
            } else if ("lastModified".equals(property.getName())) {
                return lastModified;
            } else {
                throw new IllegalArgumentException("Unknown property: " + property.getName());
            }
        }

        private static Long getSize(String group, String name) {
            // Stays -1 if the service call fails; a -1 from the service is also turned into null.
            long size = -1;
            try {
                size = PERSISTENCE_SERVICE.getSize(group, name);
            } catch (IOException e) {
                LOG.warn("Error getting size for: " + group + '/' + name);
            }
            //We don't want -1, which would be confusing.
            return size == -1 ? null : size;
        }

        private static Date getLastModified(String group, String name) {
            try {
                // The service's value is passed to the Date(long) constructor, which reads it as
                // milliseconds since the epoch.
                return new Date(PERSISTENCE_SERVICE.getLastModifiedTime(group, name));
            } catch (IOException e) {
                LOG.warn("Error getting last modified time for: " + group + '/' + name);
                return null;
            }
        }

        @Override
        @NotNull
        public String getUniqueId() {
            // Joins group and name with an underscore; for example, group "site" and name
            // "storage/a" give "site_storage/a".
            return group + '_' + name;
        }
    }

}
