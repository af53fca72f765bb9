/*
 * Loads theme packs once, when the class is initialized, and serves cached themes afterwards. For
 * each group that the persistence service reports for the theme pack archive, the archive is
 * copied to a temporary file and opened as a zip. Its themes.xml descriptor is then read to
 * register one resource loader per theme name, and named themes are sorted into display or report
 * option lists. The same static block reads the theme schema resource to map element names to
 * registered types. Themes are cached per path, locale and size in a shared map, and every access
 * to it synchronizes on the map itself.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.XMLStreamUtils;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThemeManager {
    /**
     * Cache of built themes. Entries are created only in getTheme and removed only by the flush
     * command, so a theme built once is reused for the same id until a flush.
     */
    protected static final Map<ThemeId, Theme> themeMap = new HashMap<ThemeId, Theme>();

    private static final Log LOG = LogFactory.getLog(ThemeManager.class);

    private static final String THEMES_PATH = "themepack.zip";
    private static final String THEMES_NAMESPACE = "urn:quest-com:wcf-themes";
    private static final String THEMES_VERSION = "2";
    private static final String WCF_NAMESPACE = "urn:quest-com:wcf";
    /**
     * Packs whose descriptor was parsed successfully. Their zips stay open because the registered
     * loaders read from them, and cleanup closes them and deletes their temporary files.
     */
    private static final List<ThemePack> THEME_PACKS = new ArrayList<ThemePack>();
    /**
     * Theme name to loader. A later pack that declares a name already present replaces the earlier
     * loader, because put overwrites. The map is written during static initialization, and
     * getAvailableThemeNames hands out its key set.
     */
    private static final Map<String, ResourceLoader> THEME_LOADERS = new HashMap<String, ResourceLoader>();

    public static final OptionsModel<ThemeOption> DISPLAY_THEMES;
    public static final OptionsModel<ThemeOption> REPORT_THEMES;

    // constants for loading theme xsd
    private static final Map<String, Type> THEME_TYPES_MAP = new HashMap<String, Type>();
    private static final String THEME_XSD_FILE_PATH = "/META-INF/wcf-metadata/theme.xsd";

    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);

    // initialize display and report theme models
    static {
        // sort the themes by name
        final ThemeComparator themeComparator = new ThemeComparator();
        // Because the comparator compares values, two options with the same theme name count as
        // duplicates, and the later one is not added to the set.
        final Collection<ThemeOption> displayOptions = new TreeSet<ThemeOption>(themeComparator);
        final Collection<ThemeOption> reportOptions = new TreeSet<ThemeOption>(themeComparator);

        try {
            // loop through all theme zip files in themepack region on persistence service
            final Collection<String> groups = PERSISTENCE_SERVICE.find(THEMES_PATH);
            for (final String group : groups) {
                loadThemes(group, displayOptions, reportOptions);
            }
        } catch (IOException e) {
            LOG.warn("Error loading themes", e);
        }
        // Each model keeps a reference to its set, so the options are exactly what the loop above
        // collected.
        DISPLAY_THEMES = new ThemeOptionsModel(displayOptions);
        REPORT_THEMES = new ThemeOptionsModel(reportOptions);

        // load theme types file
        InputStream in = null;
        XMLStreamReader sr = null;
        try {
            in = ThemeManager.class.getResourceAsStream(THEME_XSD_FILE_PATH);
            sr = XMLStreamUtils.createXMLStreamReader(in);
            int eventType;
            while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    if ("element".equals(sr.getLocalName())) {
                        // Only an exact "true" value of the wcf-namespace ignore attribute skips
                        // an element.
                        final String ignore = sr.getAttributeValue(WCF_NAMESPACE, "ignore");
                        if (ignore == null || !"true".equals(ignore)) {
                            final String name = sr.getAttributeValue(null, "name");
                            final String typeName = sr.getAttributeValue(null, "type");
                            // An element is mapped only when it has both a non-empty name and a
                            // non-empty type. For example, an element with a name but no type is
                            // skipped.
                            if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(typeName)) {
                                final Type type = TypeRegistry.WCF.getType(typeName);
                                // This check runs only when assertions are enabled. Otherwise a
                                // null type is stored, and getThemeType then returns null for that
                                // name, the same result as an unknown name.
                                assert (type != null) : "Type not found loading theme schema: " + typeName;
                                THEME_TYPES_MAP.put(name, type);
                            }
                        }
                    }
                }
            }
        } catch (XMLStreamException e) {
            LOG.error("Error parsing theme types", e);
        } finally {
            IOUtils.closeQuietly(in);
            XMLStreamUtils.closeQuietly(sr);
        }
    }

    private ThemeManager() {
        // exists only to defeat instantiation
    }

    /**
     * Only the command "flush" is recognized, in any letter case; any other command does nothing.
     * After a flush, the next getTheme call for each id builds a new theme.
     */
    public static void executeCommand(final String command) {
        if ("flush".equalsIgnoreCase(command)) {
            synchronized (themeMap) {
                ThemeManager.themeMap.clear();
            }
            ThemeImpl.clearDocumentsCache();
        }
    }

    /**
     * The cast holds because getTheme is the only method shown that inserts into the map, and it
     * stores only ThemeImpl instances.
     */
    public static void clearThemeFileCache() {
        synchronized (themeMap) {
            for (Theme theme : themeMap.values()) {
                ((ThemeImpl) theme).clearFileCache();
            }
        }
    }

    @NotNull
    public static Set<String> getAvailableThemeNames() {
        // Returns the key set of the loader map itself, not a copy.
        return THEME_LOADERS.keySet();
    }

    /**
     * Reduces a path to a bare element name before the lookup. For example, "a/b/font[2]" loses
     * everything up to the last slash and becomes "font[2]", then everything from the bracket and
     * becomes "font". A null name returns null.
     */
    public static Type getThemeType(String name) {
        if (name == null) {
            return null;
        }

        final int slash = name.lastIndexOf('/');
        if (slash != -1) {
            name = name.substring(slash + 1);
        }

        final int brace = name.indexOf('[');
        if (brace != -1) {
            name = name.substring(0, brace);
        }

        return THEME_TYPES_MAP.get(name);
    }

    @NotNull
    public static Theme getTheme(@NotNull final String path, @NotNull final Locale locale, @NotNull final Theme.Size size) {
        final ThemeId id = new ThemeId(path, locale, size);

        // Doing the lookup and the insert under one lock means concurrent calls with an equal id
        // get the same instance.
        synchronized (themeMap) {
            Theme theme = themeMap.get(id);
            if (theme == null) {
                theme = new ThemeImpl(id);
                themeMap.put(id, theme);
            }

            return theme;
        }
    }

    /**
     * Closes the zip and deletes the temporary file of every pack that loaded.
     */
    public static void cleanup() {
        for (final ThemePack pack : THEME_PACKS) {
            pack.cleanup();
        }
    }

    @NotNull
    static ResourceLoader getCoreThemeLoader(@NotNull final String theme) {
        final ResourceLoader loader = THEME_LOADERS.get(theme);
        if (loader != null) {
            return loader;
        }
        throw new IllegalArgumentException("Theme not found: " + theme);
    }

    private static void loadThemes(
            final String group,
            final Collection<ThemeOption> displayOptions,
            final Collection<ThemeOption> reportOptions
    ) throws IOException {
        File file = null;
        ZipFile zip = null;
        // Stays true unless the descriptor was found and parsed, and decides whether the finally
        // block rolls back.
        boolean error = true;
        // Snapshot of the loaders taken before this pack, so that names registered by a pack that
        // then fails can be undone.
        final Map<String, ResourceLoader> previousLoaders = new HashMap<String, ResourceLoader>(THEME_LOADERS);
        try {
            file = loadZip(group);
            zip = new ZipFile(file);
            final ZipEntry entry = zip.getEntry("themes.xml");
            if (entry != null) {
                final InputStream is = zip.getInputStream(entry);
                parseDescriptor(group, displayOptions, reportOptions, zip, is);
                // The pack is recorded only after parsing succeeds, and its zip stays open for the
                // loaders.
                THEME_PACKS.add(new ThemePack(file, zip));
                error = false;
            } else {
                LOG.error("The theme pack at group " + group + " does not contain the themes.xml file");
            }
        } catch (XMLStreamException e) {
            LOG.error("Error parsing themes.xml resource from group " + group, e);
        } finally {
            // On failure, the loader map is reset to the snapshot. The zip is closed and the
            // temporary file deleted; if the zip never opened, only the file is deleted.
            if (error) {
                THEME_LOADERS.clear();
                THEME_LOADERS.putAll(previousLoaders);
                if (zip != null) {
                    cleanupZip(file, zip);
                } else {
                    if (file != null && !file.delete()) {
                        LOG.warn("The file " + file.getName() + " could not be deleted");
                    }
                }
            }
        }
    }

    private static void parseDescriptor(
            final String group,
            final Collection<ThemeOption> displayOptions,
            final Collection<ThemeOption> reportOptions,
            final ZipFile zip,
            final InputStream is
    ) throws XMLStreamException {
        XMLStreamReader sr = null;
        try {
            sr = XMLStreamUtils.createXMLStreamReader(is);

            int eventType;
            // The namespace of every start element is checked, but a mismatch is only logged and
            // parsing continues.
            while ((eventType = sr.next()) != XMLStreamConstants.END_DOCUMENT) {
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    final String namespace = sr.getNamespaceURI();
                    if (!THEMES_NAMESPACE.equals(namespace)) {
                        XMLStreamUtils.logWarning(
                                LOG,
                                sr,
                                group + '/' + THEMES_PATH,
                                "Unexpected namespace \"" + namespace + "\" found, the expected namespace is \"" + THEMES_NAMESPACE + '"'
                        );
                    }

                    final String localName = sr.getLocalName();
                    // A version attribute other than "2", including a missing one, only produces a
                    // warning.
                    if ("themes".equals(localName)) {
                        final String version = sr.getAttributeValue(null, "version");
                        if (!THEMES_VERSION.equals(version)) {
                            XMLStreamUtils.logWarning(
                                    LOG,
                                    sr,
                                    group + '/' + THEMES_PATH,
                                    "Unexpected version \"" + version + "\" found, the expected version is \"" + THEMES_VERSION + "\""
                            );
                        }
                    } else if ("theme".equals(localName)) {
                        final String name = sr.getAttributeValue(null, "name");
                        final String path = sr.getAttributeValue(null, "path");
                        final String displayName = sr.getAttributeValue(null, "display-name");
                        // Each theme element registers at most one loader, using the pack's open
                        // zip.
                        loadTheme(zip, name, path, displayName, displayOptions, reportOptions);
                    }
                }
            }
        } finally {
            XMLStreamUtils.closeQuietly(sr);
            // This closes only the descriptor's entry stream. The zip itself stays open for the
            // loaders.
            IOUtils.closeQuietly(is);
        }
    }

    private static void loadTheme(
            final ZipFile zip,
            final String name,
            final String path,
            final String displayName,
            final Collection<ThemeOption> displayOptions,
            final Collection<ThemeOption> reportOptions
    ) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading theme: " + name);
        }

        // A theme without a display name gets a loader but no option. Names starting with "report"
        // go to the report list: for example, "report-plain" is a report option and "dark" is a
        // display option.
        if (displayName != null) {
            (name.startsWith("report") ? reportOptions : displayOptions).add(new ThemeOption(name, displayName));
        }

        try {
            // The path inside the zip defaults to the theme name. If creating the loader fails,
            // the error is logged, and any option already added for the theme remains.
            THEME_LOADERS.put(name, new ResourceLoader(zip, path != null ? path : name));
        } catch (IOException e) {
            LOG.warn("Error loading theme: " + name, e);
        }
    }

    private static File loadZip(final String group) throws IOException {
        // Copies the archive to a temporary file, because ZipFile is opened from a File here and
        // not from a stream. The caller deletes the file on failure, and cleanup deletes it
        // otherwise.
        final InputStream is = PERSISTENCE_SERVICE.get(group, THEMES_PATH);
        final File zipFile = File.createTempFile("theme", ".zip");
        final OutputStream os = new FileOutputStream(zipFile);
        IOUtils.copy(is, os);
        is.close();
        os.close();
        return zipFile;
    }

    /**
     * A failure to close is logged, and deleting the file is still attempted.
     */
    private static void cleanupZip(@NotNull final File file, @NotNull final ZipFile zip) {
        try {
            zip.close();
        } catch (IOException e) {
            LOG.warn("Error closing zip file", e);
        }

        if (!file.delete()) {
            LOG.warn("The file " + file.getName() + " could not be deleted");
        }
    }

    /**
     * Pairs a theme name (value) with its display name (text). The locale passed to getText is not
     * used.
     */
    public static class ThemeOption {
        private final String value;
        private final String text;

        public ThemeOption(final String value, final String text) {
            this.value = value;
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        public String getText(final Locale locale) {
            return text;
        }
    }

    /**
     * Ties together a pack's temporary file and its open zip so both can be released together.
     */
    private static class ThemePack {
        private final File file;
        private final ZipFile zip;

        public ThemePack(@NotNull final File file, @NotNull final ZipFile zip) {
            this.file = file;
            this.zip = zip;
        }

        public void cleanup() {
            cleanupZip(file, zip);
        }
    }

    /**
     * Orders options by theme name, not by display text.
     */
    private static class ThemeComparator implements Comparator<ThemeOption> {
        @Override
        public int compare(final ThemeOption t1, final ThemeOption t2) {
            return t1.getValue().compareTo(t2.getValue());
        }
    }

    /**
     * Exposes a fixed option collection to the options model interface. Value and text come from
     * the option itself, and the tooltip is always null.
     */
    private static class ThemeOptionsModel implements OptionsModel<ThemeOption> {
        private final Collection<ThemeOption> options;

        public ThemeOptionsModel(@NotNull final Collection<ThemeOption> options) {
            this.options = options;
        }

        @Override
        @NotNull
        public Collection<ThemeOption> getOptions() {
            return options;
        }

        @Override
        @NotNull
        public String getValue(@NotNull final ThemeOption option) {
            return option.getValue();
        }

        @Override
        @NotNull
        public String getText(@NotNull final Locale locale, @NotNull final ThemeOption option) {
            return option.getText(locale);
        }

        @Override
        @Nullable
        public String getTooltip(@NotNull final Locale locale, @NotNull final ThemeOption option) {
            return null;
        }
    }
}
