package com.raldaro.wcf.core.util;

import com.raldaro.wcf.datasupport.util.Filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Make a resource available as a stream, or info about its name, location, etc. Abstracts a resource from its being in a
 * Jar or as a file.
 */
public abstract class Resource {
    private static final Log LOG = LogFactory.getLog(Resource.class);

    /**
     * Shared by all scans. While null, manifest Class-Path entries are never followed.
     */
    private static Filter<File> searchJarManifestClassPathFilter = null;

    protected final String name;
    protected final String path;

    protected Resource(@NotNull String name, @NotNull String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * The path is the name minus its first prefixLength characters. A base dir's absolute path
     * length + 1 turns "/opt/app/com/x.xml" into "com/x.xml".
     */
    protected Resource(@NotNull String name, int prefixLength) {
        this.name = name;
        this.path = name.substring(prefixLength);
    }

    /**
     * Filters jar files, for which to search for the Class-Path attribute of the manifest file.
     *
     * @param filter The filter.
     */
    public static void setSearchJarManifestFilter(Filter<File> filter) {
        searchJarManifestClassPathFilter = filter;
    }

    /**
     * The full name of the resource: either "base dir/path" or "jar name!entry path".
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The path of the resource, relative to the searched dir or the jar file. Does not contain any drive or base dir.
     * For example: org/apache/dir/ab.xml
     */
    @NotNull
    public String getPath() {
        return path;
    }

    /**
     * The directory is a plain string prefix, so "com/a" also matches "com/ab/x.xml". The file
     * must equal the last path segment exactly.
     */
    public boolean matches(@NotNull String directory, @NotNull String file) {
        return path.startsWith(directory) && path.substring(path.lastIndexOf('/') + 1).equals(file);
    }

    /**
     * Like getNamespace(String path, '.'), so: returns the part of the name between the given directory and the file,
     * with '/'s replaced by '.'s.
     */
    public String getNamespace(String path) {
        return getNamespace(path, '.');
    }

    /**
     * Similar to getNamespace(String path), but allows to define the separator character replacing '/'
     */
    public String getNamespace(String path, char separator) {
        // Uses the first occurrence of path in the name. Example: name "/base/com/foo/bar/x.xml"
        // with path "com/" gives "foo.bar". For "/base/com/x.xml" the start passes the last '/',
        // so the result is "".
        int i = name.indexOf(path);
        if (i == -1) {
            throw new IllegalArgumentException("The resource name does not contain " + path);
        }
        int j = name.lastIndexOf('/');
        if (j == -1) {
            throw new IllegalArgumentException("The resource name does not contain a full path");
        }
        int start = i + path.length();
        return start > j ? "" : name.substring(start, j).replace('/', separator);
    }

    /**
     * The result runs from the start of dir up to the last '/', with dir included. Example:
     * "/base/com/i18n/x.properties" with "com/" gives "com/i18n".
     */
    public String getI18nBaseName(String dir) {
        String localName = name;
        int i = localName.indexOf(dir);
        if (i == -1) {
            throw new IllegalArgumentException("The resource name does not contain " + dir);
        }
        int j = localName.lastIndexOf('/');
        if (j == -1) {
            throw new IllegalArgumentException("The resource name does not contain a full path");
        }
        return localName.substring(i, j);
    }

    @NotNull
    public abstract InputStream getInputStream() throws IOException; // caller has to close the stream

    public abstract long getModifiedTime();

    @Override
    public String toString() {
        return name;
    }

    /**
     * Looks for resources with the given name in all the roots that make up the classpath.
     *
     * @return A collection of Resources that were found. Typically 0 or 1.
     */
    public static Collection<Resource> findByName(String name) {
        Collection<Resource> resources = new ArrayList<>();

        // Every classpath root is checked, so the same name found in several roots yields one
        // Resource per root, in classpath order.
        List<File> files = getClassPathFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                File resourceFile = new File(file, name);
                if (resourceFile.exists()) {
                    resources.add(new FileResource(resourceFile, name));
                }
            } else {
                try {
                    // The JarResource keeps this JarFile so that getInputStream can read the entry
                    // later.
                    JarFile jar = new JarFile(file);
                    JarEntry entry = jar.getJarEntry(name);
                    if (entry != null) {
                        resources.add(new JarResource(jar, entry));
                    } else {
                        jar.close();
                    }
                } catch (IOException e) {
                    // An unreadable jar is logged and skipped, and the search goes on with the
                    // next root.
                    LOG.warn("Error opening Jar file: " + file.getAbsolutePath(), e);
                }
            }
        }

        return resources;
    }

    /**
     * Looks for the first resource with the given name in all the roots that make up the classpath.
     *
     * @return The first Resource found, or null if there is none.
     */
    @Nullable
    public static Resource firstMatching(@NotNull String name) {
        return firstMatching(name, getClassPathFiles());
    }

    /**
     * Looks for the first resource with the given name in the given class path files.
     *
     * @param name  The exact name of the resource. For example: "com/raldaro/wcf/services/security/StaticFilterActions.xml"
     * @param files List of class path files. Obtained by getClassPathFiles.
     * @return The first Resource found, or null if there is none.
     */
    @Nullable
    public static Resource firstMatching(@NotNull String name, @NotNull List<File> files) {
        // Returns on the first hit in list order, so earlier roots shadow later ones.
        for (File file : files) {
            if (file.isDirectory()) {
                File resourceFile = new File(file, name);
                if (resourceFile.exists()) {
                    return new FileResource(resourceFile, name);
                }
            } else {
                try {
                    JarFile jar = new JarFile(file);
                    JarEntry entry = jar.getJarEntry(name);
                    if (entry != null) {
                        return new JarResource(jar, entry);
                    }
                    jar.close();
                } catch (IOException e) {
                    LOG.warn("Error opening Jar file: " + file.getAbsolutePath(), e);
                }

            }
        }

        return null;
    }

    /**
     * Adds all resources below the given directory of a file system directory or a Jar to the list.
     *
     * @param base    Directory or JAR to scan.
     * @param dirName Path within the dir or jar to scan. E.g. "com/raldaro/wcf/services/searches"
     * @param list    The list the found resources are added to.
     */
    public static void findInDirectory(@NotNull File base, @NotNull String dirName, @NotNull ResourceList list) {
        if (base.isDirectory()) {
            // The offset drops the base dir and its separator. Base "/opt/app" (8 characters)
            // gives 9, so paths come out relative, like "com/x.xml".
            scanDir(list, new File(base, dirName), base.getAbsolutePath().length() + 1);
        } else {
            // add the entries to the resources
            scanJar(dirName, list, base);
        }
    }

    /**
     * Lists the paths and jar files that are in the class path of the context class loader.
     *
     * @return List of class path files. They are either directories or jar files.
     */
    @NotNull
    public static List<File> getClassPathFiles() {
        return getClassPathFiles(Thread.currentThread().getContextClassLoader());
    }

    @NotNull
    public static List<File> getClassPathFiles(@NotNull ClassLoader classLoader) {
        List<File> files = new ArrayList<>();
        // Only a URLClassLoader exposes its roots. Any other loader gives an empty list.
        if (classLoader instanceof URLClassLoader) {
            // URL protocol must be file, and be directory, or must end with .jar
            URL[] urls = ((URLClassLoader) classLoader).getURLs();
            for (URL url : urls) {
                String protocol = url.getProtocol();
                if ("file".equals(protocol)) {
                    String path;
                    try {
                        // URL paths are percent-encoded, e.g. "%20" for a space, and must be
                        // decoded before File can find them.
                        path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException("This JVM does not support UTF-8 encoding!", e);
                    }

                    File file = new File(path);
                    // A path ending in ".jar" is accepted without checking that it exists. Opening
                    // it later logs a warning if it cannot be read.
                    if (file.isDirectory() || path.endsWith(".jar")) {
                        files.add(file);
                    } else {
                        LOG.warn("The URL path does not point to a directory or a jar file: " + path);
                    }
                } else {
                    LOG.warn("The URL protocol is not file: " + url);
                }
            }
        } else if (classLoader == ClassLoader.getSystemClassLoader()) {
            // Since Java 9 the application class loader is no URLClassLoader: its roots are the class path.
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                files.add(new File(path));
            }
        } else {
            // abort - we don't know how to find all the files
            LOG.error("The context class loader is not a URLClassLoader: " + classLoader.getClass().getName());
        }
        return files;
    }

    private static void scanDir(List<Resource> list, File dir, int startLen) {
        // listFiles() returns null for a missing or unreadable directory, so a nonexistent dirName
        // adds nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    scanDir(list, file, startLen);
                } else {
                    list.add(new FileResource(file, startLen));
                }
            }
        }
    }

    private static void scanJar(String dirName, ResourceList list, File file) {
        if (file.exists()) {
            JarFile jarFile;
            try {
                jarFile = new JarFile(file);
            } catch (IOException e) {
                LOG.warn("Error opening Jar file: " + file.getAbsolutePath(), e);
                return;
            }

            // The jar is registered before any entries are added, so ResourceList.close() closes
            // it even when no entry matches.
            list.addJar(jarFile);

            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry next = e.nextElement();
                String name = next.getName();
                // This is a prefix match like matches(). Directory entries such as "com/x/" also
                // pass. Entries without any '/' are skipped.
                if (name.startsWith(dirName)) {
                    int separatorIndex = name.lastIndexOf('/');
                    if (separatorIndex != -1) {
                        list.add(new JarResource(jarFile, next));
                    }
                }
            }

            // Scan the manifest for included Class-Path files
            if (searchJarManifestClassPathFilter != null && searchJarManifestClassPathFilter.accept(file)) {
                Manifest manifest;
                try {
                    manifest = jarFile.getManifest();
                } catch (IOException e1) {
                    return;
                }
                if (manifest == null) {
                    return;
                }

                String classPath = manifest.getMainAttributes().getValue("Class-Path");
                if (classPath == null) {
                    return;
                }

                String path = file.getPath();
                // Keeps the trailing separator: "/lib/a.jar" gives "/lib/". Class-Path tokens are
                // resolved against the jar's own directory.
                String dir = path.substring(0, path.length() - file.getName().length());
                String[] tokens = classPath.split("\\s+");
                for (String token : tokens) {
                    File tokenFile = new File(dir + token);
                    if (tokenFile.isDirectory() || tokenFile.getPath().endsWith(".jar")) {
                        findInDirectory(tokenFile, dirName, list);
                    }
                }
            }
        } else {
            LOG.warn("jar to scan does not exist: " + file.getAbsolutePath());
        }
    }

    /**
     * Adds only entries whose name equals fileName exactly. The jar is not registered with any
     * list, so closing it stays with the caller.
     */
    public static void scanJar(String fileName, List<Resource> list, JarFile jarFile) {
        Enumeration<JarEntry> e = jarFile.entries();
        while (e.hasMoreElements()) {
            JarEntry next = e.nextElement();
            String name = next.getName();
            if (name.equals(fileName)) {
                list.add(new JarResource(jarFile, next));
            }
        }
    }


    /**
     * Represents a resource as found in a directory on a file system.
     */
    public static class FileResource extends Resource {
        private final File file;

        private FileResource(@NotNull File file, @NotNull String path) {
            // The name uses '/' on every platform so that getNamespace and getI18nBaseName work
            // the same on Windows.
            super(file.getAbsolutePath().replace(File.separatorChar, '/'), path);
            this.file = file;
        }

        private FileResource(@NotNull File file, int startLen) {
            super(file.getAbsolutePath().replace(File.separatorChar, '/'), startLen);
            this.file = file;
        }

        @Override
        @NotNull
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        public long getModifiedTime() {
            // File.lastModified() returns 0 when the file no longer exists.
            return file.lastModified();
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Represents a resource as found in a Jar file.
     */
    public static class JarResource extends Resource {
        JarFile jar;
        JarEntry entry;

        private JarResource(JarFile jar, JarEntry entry) {
            // Example name: "/lib/a.jar!com/x.xml"; the path is just "com/x.xml".
            super(jar.getName() + '!' + entry.getName(), entry.getName());
            this.jar = jar;
            this.entry = entry;
        }

        @Override
        @NotNull
        public InputStream getInputStream() throws IOException {
            // Works only while the jar is open. After ResourceList.close() reading fails.
            return jar.getInputStream(entry);
        }

        @Override
        public long getModifiedTime() {
            // JarEntry.getTime() returns -1 when the entry has no time.
            return entry.getTime();
        }

        public JarEntry getEntry() {
            return entry;
        }

        public JarFile getJar() {
            return jar;
        }


    }
}
