/*
 * Stores resources as plain files under per-group directories obtained from PersistenceManager and
 * relays PersistenceManager's update and removal notices to ResourceListeners. Names from callers
 * are passed through resolve before this class opens, creates or inspects a file. resolve throws
 * IOException when a name's canonical path leaves the group directory. Deleting the last contents
 * of a system group also asks PersistenceManager to remove that module.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.prototype.PersistenceNotifier;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.event.ResourceEvent;
import com.raldaro.wcf.services.event.ResourceListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic implementation of the {@code PersistenceService}. This implementation simply stores resources
 * on the local disk, in the directories provided by {@code PersistenceManager}.
 *
 */
public class PersistenceServiceImpl implements PersistenceService, PersistenceNotifier {

    /**
     * Not synchronized; the two notification methods iterate over a copy, so a listener can add or
     * remove listeners during dispatch without a ConcurrentModificationException.
     */
    private final List<ResourceListener> resourceListeners = new ArrayList<ResourceListener>();

    /**
     * Registers this service for resource notifications
     */
    public PersistenceServiceImpl() {
        // Registers with PersistenceManager so resourceUpdated and resourceRemoved can be called
        // on this service.
        PersistenceManager.addNotifier(this);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public InputStream get(@NotNull String group, @NotNull String name) throws IOException {
        // The @NotNull annotations are not enforced at run time, so nulls are turned into
        // IllegalArgumentException here rather than failing later inside File.
        if (group == null) {
            throw new IllegalArgumentException("The parameter group cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("The parameter name cannot be null");
        }
        // A missing file surfaces as FileNotFoundException from FileInputStream; the caller owns
        // the returned stream and must close it.
        return new FileInputStream(resolve(PersistenceManager.getDirectory(group), name));
    }

    /**
     * Resolves a resource name against a directory, making sure the result stays inside that directory.
     * @param dir The base directory
     * @param name The resource name, relative to the directory
     * @return The file for the resource
     * @throws IOException if the name points outside the directory
     */
    private static File resolve(File dir, String name) throws IOException {
        final File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        final String path = file.getCanonicalPath();
        // Canonical paths collapse ".." and symbolic links. The trailing separator stops a sibling
        // such as /data/site2 from passing as inside /data/site. Example with dir /data/site:
        // "a/b.xml" gives /data/site/a/b.xml and passes; "../x" gives /data/x and throws; "."
        // gives /data/site, which the second test accepts as the directory itself.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!path.startsWith(base) && !(path + File.separator).equals(base)) {
            throw new IOException("Invalid resource name: " + name);
        }
        return file;
    }

    /**
     * {@inheritDoc}
     */
    public long getSize(@NotNull String group, @NotNull String name) throws IOException {
        File parent = PersistenceManager.getDirectory(group);
        File file = resolve(parent, name);
        // File.length and File.lastModified return 0 for a missing file, so existence is checked
        // first to report FileNotFoundException instead.
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + file);
        }
        return file.length();
    }

    public long getLastModifiedTime(@NotNull String group, @NotNull String name) throws IOException {
        File parent = PersistenceManager.getDirectory(group);
        File file = resolve(parent, name);
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + file);
        }
        return file.lastModified();
    }

    /**
     * Creates the group directory and, for names containing a path separator, the parent directories.
     * {@inheritDoc}
     */
    @NotNull
    public OutputStream store(@NotNull String group, @NotNull String name) throws IOException {
        if (group == null) {
            throw new IllegalArgumentException("The parameter group cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("The parameter name cannot be null");
        }
        final File dir = PersistenceManager.getDirectory(group, true);
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create directory: " + dir.getPath());
        }
        // Resolved before any nested directory is made, so a name that leaves the group fails
        // without creating anything outside it.
        final File newFile = resolve(dir, name);
        // Both separator styles are tested; where a backslash is not a separator, the parent is
        // just the group directory, which already exists.
        if (name.contains("/") || name.contains("\\")) {
            final File parent = newFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Can't create directory: " + parent.getPath());
            }
        }
        return new FileOutputStream(newFile);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Collection<String> find(@NotNull String name) throws IOException {
        if (name == null) {
            throw new IllegalArgumentException("The parameter name cannot be null");
        }
        List<String> resources = new ArrayList<String>();

        // The three PersistenceManager helpers fill the list first, so their entries come before
        // "global" and "site", which are location labels, not paths.
        PersistenceManager.addUserFiles(resources, name);

        PersistenceManager.addSystemFiles(resources, name);

        PersistenceManager.addDataFiles(resources, name);

        // check the global and site directories

        if (resolve(PersistenceManager.getGlobalDir(), name).exists()) {
            resources.add("global");
        }

        // As with the global check, resolve throws IOException for a name outside the directory,
        // so find fails as a whole rather than skipping that location.
        if (resolve(PersistenceManager.getSiteDir(), name).exists()) {
            resources.add("site");
        }

        return resources;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public Collection<String> findWithFilter(@NotNull String group, @Nullable String path, @NotNull Filter<String> filter) throws IOException {
        if (group == null) {
            throw new IllegalArgumentException("The parameter group cannot be null");
        }
        // A missing group, or a path that is missing or not a directory, yields an empty immutable
        // list rather than an error.
        final File groupDir = PersistenceManager.getDirectory(group);
        if (!groupDir.exists() || !groupDir.isDirectory()) {
            return Collections.emptyList();
        }
        final File pathDir;
        if (path == null) {
            pathDir = groupDir;
        } else {
            pathDir = resolve(groupDir, path);
            if (!pathDir.exists() || !pathDir.isDirectory()) {
                return Collections.emptyList();
            }
        }
        // A null extension filter with recursion lists every file below pathDir, whatever its
        // extension.
        final Collection<File> files = FileUtils.listFiles(pathDir, null, true);
        if (files == null || files.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> resources = new ArrayList<String>();
        // Relative names are cut from the group directory, not from pathDir, and use '/' on every
        // platform. Example: groupDir "/g" has length 2, so "/g/a/b.xml" becomes substring(3) =
        // "a/b.xml".
        final int groupDirLen = groupDir.getPath().length();
        for (File file : files) {
            String filename = file.getPath().substring(groupDirLen + 1);
            if (File.separatorChar != '/') {
                filename = filename.replace(File.separatorChar, '/');
            }
            // Anything under a .svn directory is dropped before the filter sees it.
            if (!filename.contains(".svn/") && filter.accept(filename)) {
                resources.add(filename);
            }
        }
        return resources;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWritable(@NotNull String group, @Nullable String name) {
        File dir = PersistenceManager.getDirectory(group);
        File file;
        try {
            // A null name asks about the group directory itself; a name outside it reports not
            // writable instead of throwing.
            file = name == null ? dir : resolve(dir, name);
        } catch (IOException e) {
            return false;
        }
        return file.canWrite();
    }

    /**
     * {@inheritDoc}
     */
    public void delete(@NotNull String group, @Nullable String name) throws IOException {
        if (group == null) {
            throw new IllegalArgumentException("The parameter group cannot be null");
        }
        final File dir = PersistenceManager.getDirectory(group);
        if (!dir.exists()) {
            throw new IOException("Group \"" + group + "\" does not exist");
        }
        if (name == null) {
            for (File file : dir.listFiles()) {
                PersistenceManager.deleteFile(group, file);
            }
        } else {
            // The result is discarded; the call only rejects a name outside the group before
            // anything is deleted.
            resolve(dir, name);
            PersistenceManager.deleteFile(group, dir, name);
        }

        // Captured before the directory is removed. File.delete succeeds only on an empty
        // directory, so a system-group module is removed only when the deletions above left its
        // directory empty.
        final String moduleName = dir.getName();

        // Remove the module once its directory is gone
        if(dir.delete() && group.startsWith(PersistenceManager.SYSTEM)) {
            PersistenceManager.removeModule(moduleName);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addResourceListener(@NotNull ResourceListener l) {
        resourceListeners.add(l);
    }

    /**
     * {@inheritDoc}
     */
    public void removeResourceListener(@NotNull ResourceListener l) {
        resourceListeners.remove(l);
    }

    /**
     * {@inheritDoc}
     * @param group {@inheritDoc}
     * @param name  {@inheritDoc}
     */
    @Override
    public void resourceUpdated(@NotNull final String group, @NotNull final String name) {
        // Notify resource listeners
        final ResourceEvent event = new ResourceEvent(this, group, name);
        // Iterates a snapshot, so listeners added or removed by a callback take effect from the
        // next event.
        for (ResourceListener resourceListener : new ArrayList<ResourceListener>(resourceListeners)) {
            resourceListener.resourceUpdated(event);
        }
    }

    /**
     * {@inheritDoc}
     * @param group {@inheritDoc}
     * @param name  {@inheritDoc}
     */
    @Override
    public void resourceRemoved(@NotNull final String group, @NotNull final String name) {
        final ResourceEvent event = new ResourceEvent(this, group, name);
        for (ResourceListener resourceListener : new ArrayList<ResourceListener>(resourceListeners)) {
            resourceListener.resourceRemoved(event);
        }
    }
}
