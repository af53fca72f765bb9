/*
 * Keeps a namespace's localized strings in properties files and serves lookups by locale. A root
 * file is loaded into a sorted, caching Properties when the bundle is built. Each locale's own
 * file is loaded on its first lookup, with the parent locale's properties as its defaults, so a
 * lookup for fr_CA falls back to fr and then to the root. All edits go to the root only, and store
 * writes only the root back through the namespace. Parsed templates and rich-text blocks are
 * cached per properties object and evicted when a key changes.
 */
package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.BlockRichText;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PersistentStringBundle implements MutableStringBundle
{
    private static final Log LOG = LogFactory.getLog(PersistentStringBundle.class);

    private static final String BASE_NAME = "strings";
    private static final String SUFFIX = ".properties";
    /**
     * Root file name; a locale's file is the base name, an underscore, Locale.toString() and the
     * suffix.
     */
    private static final String ROOT_NAME = BASE_NAME + SUFFIX;

    private final EditableNamespace namespace;
    private final SortedProperties root;
    /**
     * Loaded properties by locale, always containing Locale.ROOT mapped to root. A locale whose
     * file could not be read maps to its parent's object itself, so several locales may share one
     * instance. All access is synchronized on this map.
     */
    private final Map<Locale, CachingProperties> propertyMap = new HashMap<Locale, CachingProperties>();

    public PersistentStringBundle(@NotNull EditableNamespace namespace)
    {
        this.namespace = namespace;
        root = new SortedProperties();
        // loadRoot also registers root under Locale.ROOT, which is where getProperties' walk up
        // the parent chain stops.
        loadRoot();
    }

    @NotNull
    @Override
    public Type getType()
    {
        return StandardType.STRING_BUNDLE;
    }

    @NotNull
    @Override
    public String getResolvableName()
    {
        return "STRING_BUNDLE";
    }

    @NotNull
    @Override
    public Namespace getNamespace()
    {
        return namespace;
    }

    @NotNull
    @Override
    public String getResolvablePath()
    {
        return namespace.getResolvablePath() + '.' + "STRING_BUNDLE";
    }

    @Nullable
    @Override
    public String getString(@NotNull Locale locale, @NotNull String key)
    {
        // getProperty with a null default consults this locale's file and then each parent's, down
        // to the root, and gives null if no level has the key.
        return getProperties(locale).getProperty(key, null);
    }

    @Override
    public BlockRichText getBlockRichText(@NotNull Locale locale, @NotNull String key)
    {
        // Yields null when the key is absent at every level; otherwise a cached block built from
        // the nearest level that has the key.
        return getProperties(locale).getBlock(key);
    }

    @Override
    @Nullable
    public Template getTemplate(@NotNull Locale locale, @NotNull String key)
    {
        return getProperties(locale).getTemplate(key);
    }

    @Override
    public void setString(@NotNull String key, @NotNull String string)
    {
        // Root's own put already evicts root's caches. The loop also evicts every loaded locale,
        // because a child's cache can hold a value parsed from the root through its defaults.
        root.put(key, string);
        synchronized (propertyMap)
        {
            for (CachingProperties properties : propertyMap.values())
            {
                properties.evict(key);
            }
        }
    }

    @Override
    public void setBlockRichText(@NotNull String key, @NotNull BlockRichText text)
    {
        // Stores the block's toString() text under the key in root and caches the same block
        // object there.
        root.putBlock(key, text);
    }

    @Override
    public void removeKey(@NotNull String key)
    {
        root.remove(key);
    }

    @NotNull
    @Override
    public Properties getRoot()
    {
        // Returns the live root object, not a copy.
        return root;
    }

    @Override
    public void setRoot(@NotNull Properties root)
    {
        // Locks the same monitor that root's synchronized methods use, so a concurrent reader does
        // not see the set half cleared.
        synchronized (this.root)
        {
            this.root.clear();
            this.root.putAll(root);
        }
    }

    @Override
    public void store()
    {
        OutputStream os = null;

        try
        {
            // Only the root is written; per-locale files are never written here.
            os = namespace.storeResource(ROOT_NAME);
            this.root.store(os, null);
        }
        catch (IOException e)
        {
            // A write failure is only logged, and the caller is not told.
            LOG.warn("Error storing string bundle for namespace '"+namespace.getResolvablePath()+'\'', e);
        }
        finally
        {
            // closeQuietly also copes with os still being null when storeResource threw.
            IOUtils.closeQuietly(os);
        }
    }

    @Override
    public void reset()
    {
        synchronized (propertyMap)
        {
            // Dropping every cached locale makes later lookups re-read their files. The same root
            // object is cleared and refilled, so references obtained from getRoot stay valid.
            propertyMap.clear();
            root.clear();
            loadRoot();
        }
    }

    private void loadRoot()
    {
        // Registered before loading, so the root is in the map even when its file cannot be read.
        propertyMap.put(Locale.ROOT, root);
        InputStream is = null;
        try
        {
            is = namespace.getResourceStream(ROOT_NAME);
            // A missing or unreadable root file is ignored and leaves the root empty.
            root.load(is);
        }
        catch (IOException e)
        {
            // Ignore
        }
        finally
        {
            IOUtils.closeQuietly(is);
        }
    }

    @NotNull
    private CachingProperties getProperties(@NotNull Locale locale)
    {
        synchronized (propertyMap)
        {
            // The recursive call below takes this same lock again; Java monitors are reentrant, so
            // it does not block.
            CachingProperties properties = propertyMap.get(locale);

            if (properties == null)
            {

                // The parent is resolved, and cached, first so that it can serve as this locale's
                // defaults, e.g. ja_JP resolves ja, which resolves ROOT.
                CachingProperties parent = getProperties(getParentLocale(locale));
                InputStream is = null;
                // For Locale("fr", "CA") this reads strings_fr_CA.properties.
                try
                {
                    is = namespace.getResourceStream(BASE_NAME + '_' + locale + SUFFIX);
                    properties = new CachingProperties(parent);
                    properties.load(is);
                }
                catch (IOException e)
                {
                    // With no readable file, the locale reuses its parent's object, so lookups and
                    // evictions go straight to the parent.
                    properties = parent;
                }
                finally
                {
                    IOUtils.closeQuietly(is);
                }

                // A failed read is cached as well, so the file is not tried again until reset.
                propertyMap.put(locale, properties);
            }

            return properties;
        }
    }

    @NotNull
    static Locale getParentLocale(@NotNull Locale base)
    {
        // Walks one step up: language_country_variant becomes language_country; language_country
        // or language_variant becomes language; language alone becomes ROOT. For example,
        // de_DE_POSIX becomes de_DE, then de, then ROOT.
        String language = base.getLanguage();
        String country = base.getCountry();
        String variant = base.getVariant();

        int countryLength = country.length();
        int variantLength = variant.length();

        return countryLength == 0 && variantLength == 0
            ? Locale.ROOT
            : (countryLength == 0 || variantLength == 0
            ? new Locale(language)
            : new Locale(language, country));
    }

    /**
     * Wraps raw block text; its toString() returns that text unchanged, which is what putBlock
     * stores as the property value.
     */
    public static class BlockRichTextImpl implements BlockRichText
    {
        private final String string;

        public BlockRichTextImpl(@NotNull String string)
        {
            this.string = string;
        }

        @NotNull
        public Type getType()
        {
            return StandardType.BLOCK_RICH_TEXT;
        }

        @Override
        public String toString()
        {
            return string;
        }
    }

    /**
     * A Properties that memoizes a parsed Template and BlockRichText per key. Keys are held
     * strongly and values softly, so the garbage collector may drop parsed values, which are then
     * rebuilt on demand. Every put, remove and clear drops the affected cached entries.
     */
    static class CachingProperties extends Properties
    {
        private final Map<String, Template> templates = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT);
        private final Map<String, BlockRichText> blocks = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT);

        CachingProperties()
        {
        }

        CachingProperties(@NotNull Properties defaults)
        {
            super(defaults);
        }

        @Nullable
        Template getTemplate(@NotNull String key)
        {
            // Synchronizes on this, the same monitor as the synchronized put, remove and clear
            // overrides.
            synchronized (this)
            {
                Template result = templates.get(key);

                if (result == null)
                {
                    // getProperty also reads the defaults, so a child can cache a template parsed
                    // from a parent's value.
                    String value = getProperty(key);
                    if (value != null)
                    {
                        // Parsing happens only on a cache miss. An absent key is not cached and is
                        // looked up again on each call.
                        result = Template.parse(value);
                        templates.put(key, result);
                    }
                }

                return result;
            }
        }

        @Nullable
        BlockRichText getBlock(@NotNull String key)
        {
            synchronized (this)
            {
                BlockRichText result = blocks.get(key);

                if (result == null)
                {
                    String value = getProperty(key);
                    if (value != null)
                    {
                        result = new BlockRichTextImpl(value);
                        blocks.put(key, result);
                    }
                }

                return result;
            }
        }

        void putBlock(@NotNull String key, @NotNull BlockRichText block)
        {
            synchronized (this)
            {
                // put evicts the key before blocks.put caches the new block; in the other order,
                // the eviction would discard the block just cached.
                put(key, block.toString());
                blocks.put(key, block);
            }
        }

        @Override
        public synchronized Object remove(Object key)
        {
            templates.remove(key);
            blocks.remove(key);

            return super.remove(key);
        }

        @Override
        public synchronized Object put(Object key, Object value)
        {
            // Evicting first stops a value parsed from the old text from being returned for the
            // new one.
            evict(key);
            return super.put(key, value);
        }

        @Override
        public synchronized void clear()
        {
            templates.clear();
            blocks.clear();
            super.clear();
        }

        private synchronized void evict(Object key)
        {
            templates.remove(key);
            blocks.remove(key);
        }
    }

    /**
     * Mirrors every key in a TreeSet, so keySet() and keys() iterate in natural order. Keys must
     * be mutually comparable, such as Strings; otherwise TreeSet throws ClassCastException.
     */
    static class SortedProperties extends CachingProperties
    {
        private final SortedSet<Object> keys = new TreeSet<Object>();

        @Override
        public synchronized Object put(Object key, Object value)
        {
            keys.add(key);
            return super.put(key, value);
        }

        @Override
        public synchronized Object remove(Object key)
        {
            keys.remove(key);
            return super.remove(key);
        }

        @NotNull
        @Override
        public synchronized Set<Object> keySet()
        {
            // Returns the internal set itself, not a copy.
            return keys;
        }

        @Override
        public synchronized void clear()
        {
            super.clear();
            keys.clear();
        }

        @Override
        public synchronized Enumeration<Object> keys()
        {
            return Collections.enumeration(keys);
        }
    }
}
