package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.ContextEntry;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.collections.CaseInsensitiveLinkedMapImpl;
import com.raldaro.wcf.datasupport.util.PathException;
import com.raldaro.wcf.datasupport.util.PathUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.map.AbstractHashedMap;
import org.apache.commons.collections.map.AbstractLinkedMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Case-insensitive linked map holding {@link ContextEntry} instances.
 *
 */
public class ComponentEntityContext extends CaseInsensitiveLinkedMapImpl {

    /**
     * Create a new entry with the specified details and then check if the context needs to have its size increased
     * to accommodate this new entry.
     *
     * @param key  The key for the new entry.
     * @param value  The value for the new entry. <code>null</code> is allowed.
     * @param displayName  The display name for the entry. Can be <code>null</code>.
     * @param evaluatedOnce  Was the value was evaluated at entry creation time?
     *
     * @see #addEntry(HashEntry, int)
     * @see #checkCapacity()
     */
    public void addEntry(final Object key, final Object value, final String displayName, final boolean evaluatedOnce) {

        // The key is converted before it is hashed, so the stored key, its hash and its bucket all
        // match what a later lookup computes for the same key.
        Object convertedKey = convertKey(key);
        final int hashCode = hash(convertedKey);
        // The bucket index depends on data.length. That is why checkCapacity runs only after the
        // entry has been linked in.
        final int index = hashIndex(hashCode, data.length);
        // The current bucket head becomes the new entry's next link, so the new entry is chained
        // in front. No search for an existing entry with an equal key is made. Adding a key that
        // is already present chains a second entry for it.
        final AbstractHashedMap.HashEntry entry = data[index];
        // This counts as a structural change, so iterators that are already open fail fast.
        modCount++;
        addEntry(
                new ContextEntryImpl(entry, hashCode, convertedKey, value, displayName, evaluatedOnce),
                index);
        // The size must already include the new entry when checkCapacity compares it against the
        // threshold.
        size++;
        checkCapacity();
    }

    /**
     * Add the supplied entries to the context. If there are zero entries then this method does nothing.
     * Otherwise, resize the context if required before adding the new entries.
     *
     * @param entries  The complete collection of entries to add. Can be zero-length to indicate that
     * the context is empty..
     *
     * @see #addEntry(HashEntry, int)
     * @see #checkCapacity()
     * @see #ensureCapacity(int)
     * @see #calculateNewCapacity(int)
     */
    public void addEntries(final Collection<ContextEntry> entries) {
        final int entriesSize = entries.size();
        if (entriesSize == 0) {
            return;
        }

        // Pre-sizing for the combined total stops the table from doubling repeatedly inside the
        // loop. For example, size 10 plus 14 new entries at load factor 0.75 gives 24 / 0.75 + 1 =
        // 33. calculateNewCapacity then rounds this up to the next power of two, 64.
        final int newSize = (int) ((size + entriesSize) / loadFactor + 1);
        ensureCapacity(calculateNewCapacity(newSize));
        for (ContextEntry entry : entries) {
            // Each entry goes through the four-argument addEntry, so its key is converted and its
            // display name and evaluated flag are kept.
            addEntry(entry.getKey(), entry.getValue(), entry.getDisplayName(), entry.isEvaluatedOnce());
        }
    }

    /**
     * Create a new entry with the specified details.
     *
     * @param next  The next element in the linked list chain. Can be <code>null</code> if this is at
     * the end of the linked list representation (ie: no more elements are present).
     * @param hashCode  The hash code for the entry.
     * @param key  The key for the entry.
     * @param value  The value for the entry. Can be <code>null</code>.
     *
     * @return The newly created entry.
     *
     * @see ContextEntry
     * @see ContextEntryImpl
     */
    protected AbstractHashedMap.HashEntry createEntry(final AbstractHashedMap.HashEntry next, final int hashCode,
                                                      final Object key, final Object value) {
        // Entries created by the inherited map operations have no display name, and their
        // evaluatedOnce is false.
        return new ContextEntryImpl(next, hashCode, key, value, null, false);
    }

    /**
     * Implements {@link ContextEntry}.
     */
    private static class ContextEntryImpl extends AbstractLinkedMap.LinkEntry implements ContextEntry, DataObject {

        /**
         * This is resolved once, when the class is initialised, and shared by every entry.
         */
        public static final Type TYPE = Metadata2NamespaceLoader.getType("ContextEntry");

        /** The display name for the entry. Can be <code>null</code>. */
        private String displayName;

        /** Is the value already in evaluated form? */
        private boolean evaluatedOnce;

        /**
         * Create a new entry with the specified details.
         *
         * @param next  The next element in the linked list chain. Can be <code>null</code> if this is at
         * the end of the linked list representation (ie: no more elements are present).
         * @param hashCode  The hash code for the entry.
         * @param key  The key for the entry.
         * @param value  The value for the entry. Can be <code>null</code>.
         * @param displayName  The display name for the entry. Can be <code>null</code>.
         * @param evaluatedOnce  Has the supplied value been previously evaluated?
         */
        protected ContextEntryImpl(final AbstractHashedMap.HashEntry next,
                                   final int hashCode,
                                   final Object key,
                                   final Object value,
                                   final String displayName,
                                   final boolean evaluatedOnce) {

            super(next, hashCode, key, value);
            this.displayName = displayName;
            this.evaluatedOnce = evaluatedOnce;
        }

        /**
         * {@inheritDoc}
         */
        public String getKey() {
            // Every key must be a String. Any other key type fails here with a ClassCastException.
            return (String) super.getKey();
        }

        /**
         * {@inheritDoc}
         */
        @NotNull
        public String getDisplayName() {
            // A null display name is reported as an empty string, which keeps the @NotNull
            // contract. The marshaller then omits the attribute.
            return displayName == null ? "" : displayName;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isEvaluatedOnce() {
            return evaluatedOnce;
        }

        /**
         * Set whether the value has already been evaluated.
         */
        public void setEvaluatedOnce(final boolean evaluatedOnce) {
            this.evaluatedOnce = evaluatedOnce;
        }

        // DataObject implementation

        @NotNull
		public Type getType() {
            return TYPE;
        }

        @NotNull
		public String getUniqueId() {
            // The id is derived only from the key, so entries with the same key in different
            // contexts have equal ids.
            return "contextEntry|" + getKey();
        }

        /**
         * An entry has no container, containment property or earliest date. The data source values
         * are fixed constants.
         */
        public DataObject getContainer() {
            return null;
        }

        public Property getContainmentProperty() {
            return null;
        }

        public String getDataSourceId() {
            return "default";
        }

        public String getDataSourceType() {
            return "metadata2";
        }

        public Date getEarliestDate() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @NotNull
		public String getLabel(@NotNull final Locale locale, SpecificTimeRange timeRange) {
            return getKey();
        }

		/**
		 * Names of properties declared on TYPE are answered directly. Any other string is resolved
		 * as a path expression against this entry.
		 */
		public <T> T get(@NotNull final String path, SpecificTimeRange timeRange) {
            final T result;

            final Property property = TYPE.findProperty(path);
            if (property != null) {
                result = (T) get(property);
            } else {
                // A null locale means that no localisation is applied.
                result = (T) evaluatePath(path, null, timeRange);
            }

            return result;
        }

		public <T> T get(@NotNull final Property property, SpecificTimeRange timeRange) {
            // The time range is ignored, because an entry's properties do not vary with time.
            return (T) get(property);
        }

        /**
         * {@inheritDoc}
         */
		public <T> T getLocalizedValue(@NotNull final String path, @NotNull final Locale locale, SpecificTimeRange timeRange) {
            final T result;

            final Property property = TYPE.findProperty(path);
            if (property != null) {
                result = (T) get(property);
            } else {
                result = (T) evaluatePath(path, locale, timeRange);
            }

            return result;
        }

		public <T> T getLocalizedValue(@NotNull final Property property, @NotNull final Locale locale, SpecificTimeRange timeRange) {
            return (T) get(property);
        }

        @Deprecated
		public <T> List<T> getList(@NotNull final String path, SpecificTimeRange timeRange) {
            throw new UnsupportedOperationException("This method is deprecated");
        }

        @Deprecated
		public void set(@NotNull final String path, @Nullable final Object value, SpecificTimeRange timeRange) {
            throw new UnsupportedOperationException("This method is deprecated");
        }

        // Comparable implementation

        public int compareTo(DataObject o) {
            // Every entry compares as equal, so a stable sort leaves entries in their existing
            // order.
            return 0;
        }

        @Nullable
        private Object get(@NotNull final Property property) {

            final Object result;

            final String propertyName = property.getName();
            // Only uniqueId, key and value are served. Any other property throws, even if TYPE
            // declares it.
            if ("uniqueId".equals(propertyName)) {
                result = getUniqueId();
            } else if ("key".equals(propertyName)) {
                result = getKey();
            } else if ("value".equals(propertyName)) {
                result = getValue();
            } else {
                throw new IllegalArgumentException("The requested property is not valid: " + propertyName);
            }

            return result;
        }

        /**
         * Resolve the path expression against this entry.
         *
         * @param path  The path expression to evaluate. Must not be zero length.
         * @param locale  The target localized to work with.
         *                Can be <code>null</code> if there is no requirement for any localization.
         * @param timeRange  The time ranges to support for any operations that require it.
         *
         * @return The value to which the path expression resolves.
         */
        private Object evaluatePath(final String path, final Locale locale, final SpecificTimeRange timeRange) {

            // An empty path is rejected here, before it reaches PathUtils.
            if (path.length() == 0) {
                throw new IllegalArgumentException("The path must not be empty");
            }

            try {
                return PathUtils.resolvePath(
                        this, path, locale,
                        timeRange == null ?
                            SpecificTimeRange.getInstance() :
                            timeRange
                );
            } catch (final PathException error) {
                // The checked PathException is rethrown unchecked, so callers of get do not have
                // to handle it.
                throw new IllegalArgumentException("Error evaluating path", error);
            }
        }
    }
}
