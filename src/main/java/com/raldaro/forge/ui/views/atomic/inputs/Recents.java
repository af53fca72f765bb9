/*
 * Keeps a most-recently-used list in a user-level configuration object loaded under storageId,
 * holding the entries in its "objects" property. addRecent wraps the new item into a storable form
 * and puts it first. It then appends earlier non-null entries up to the cap, stores a deep clone
 * and makes that clone the cached storage. getRecent unwraps the stored entries and keeps only
 * those whose type targetType accepts. The read-only "recent" property exposes that list, and an
 * addition that alters it raises a change event.
 */
package com.raldaro.forge.ui.views.atomic.inputs;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.datasupport.util.ObjectFactory;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.views.persistence.KeyedObjectReference;
import com.raldaro.forge.ui.views.persistence.Reference;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Abstraction to handle the most recent access to selectors and other complex editors
*/
public class Recents extends BaseWritable {

    private static final Log LOG = LogFactory.getLog(Recents.class);

    private static final Type RECENTS_STORAGE_TYPE    = (Type)NameRegistry.getObject("forge.ui.views.ObjectsStorage");
    private static final Type RECENTS_PROVIDER_TYPE   = (Type)NameRegistry.getObject("forge.ui.views.RecentsProvider");
    /**
     * The list type for new "objects" values comes from the storage type's own declaration, so
     * writes match what the store declares.
     */
    private static final Type RECENTS_TYPE            = RECENTS_STORAGE_TYPE.getExpectedProperty("objects").getValueType();

    /**
     * Every provider from getGlobalRecentsProvider shares this id and so one stored list, each
     * seeing only entries that match its own targetType.
     */
    private static final String GLOBAL_RECENTS_ID     = "forge_ui_views_global_recents";
    /**
     * The cap counts all stored entries, whatever their type, since filtering happens only on
     * read.
     */
    private static final int NUMBER_OF_RECENTS        = 100;

    private Configuration storage;
    private String storageId;
    private final Type targetType;

    private Recents(@NotNull String storageId, @NotNull Type targetType) {
        super(RECENTS_PROVIDER_TYPE);
        this.storageId = storageId;
        this.targetType = targetType;
        // Cached copy read by getRecent, replaced only after a successful store in addRecent.
        this.storage = reloadStorage();
    }

    @NotNull
    private Configuration reloadStorage() {
        return (Configuration)ObjectFactory.loadUserObject(RECENTS_STORAGE_TYPE, storageId);
    }

    @NotNull
    public static Recents getRecentsProvider(@NotNull String storageId, @NotNull Type targetType) {
        return new Recents(storageId, targetType);
    }

    @NotNull
    public static Recents getGlobalRecentsProvider(@NotNull Type targetType) {
        return new Recents(GLOBAL_RECENTS_ID, targetType);
    }

    /**
     * No property of this provider is writable, so every set fails.
     */
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }

    @Nullable
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if("recent".equals(propertyName)) return getRecent();
        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public DataList<Object> getRecent() {
        final List<Object> recent = (List<Object>)storage.get("objects");
        final ArrayDataList<Object> result = new ArrayDataList<Object>(StandardType.OBJECT_LIST);
        if(recent != null) {
            for (Object o : recent) {
                // References written by wrapObjectToStore are resolved back to their objects
                // before the type check.
                o = unwrapObjectToStore(o);
                final Type t = TypeUtils.getType(o);
                if (targetType.isAssignableFrom(t)) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public void addRecent(@NotNull Object currentItem) {
        // Read from the cached storage before reloading, so the later comparison shows whether
        // this call changed what callers see.
        final List<?> originalRecents = getRecent();

        // The merge starts from a newly loaded copy, not the cached one.
        final Configuration tmp = reloadStorage();
        final List<Object> oldValue = (List<Object>)tmp.get("objects");

        final LinkedHashSet<Object> set = new LinkedHashSet<Object>();
        // The new item goes in first so it heads the list, and an older entry equal to its stored
        // form is then skipped by the set, so it moves to the front instead of repeating. Example:
        // with 100 stored entries and a new item, 99 old ones follow it and the last is dropped.
        set.add(wrapObjectToStore(currentItem));
        if(oldValue != null) {
            for (Object s : oldValue) {
                if (s == null) continue;
                if (set.size() < NUMBER_OF_RECENTS) {
                    set.add(s);
                } else {
                    break;
                }
            }
        }
        try {
            // The loaded copy is cloned before the set, so it stays untouched; if cloning fails
            // nothing is stored and the cached storage is kept.
            final Configuration clone = (Configuration)tmp.deepClone();
            clone.set("objects", new ArrayDataList<Object>(RECENTS_TYPE, set));
            clone.store();
            storage = clone;
        } catch (CloneException e) {
            LOG.warn("Error cloning configuration", e);
        }
        final List<?> freshRecents = getRecent();
        // Only a change in the filtered list, as this provider's targetType sees it, fires the
        // event.
        if (!freshRecents.equals(originalRecents)) {
            emitPropertyChanged("recent", freshRecents);
        }
    }

    @NotNull
    private static Object wrapObjectToStore(@NotNull Object currentItem) {
        // Resolvable and KeyedObject items are stored as references, which unwrapObjectToStore
        // reverses.
        if(currentItem instanceof Resolvable) {
            return new Reference((Resolvable)currentItem);
        } else if (currentItem instanceof KeyedObject){
            return new KeyedObjectReference((KeyedObject)currentItem);
        } else {
            return currentItem;
        }
    }

    private static Object unwrapObjectToStore(@NotNull Object currentItem) {
        if (currentItem instanceof Reference) {
            return ((Reference)currentItem).getObject();
        } else if (currentItem instanceof KeyedObjectReference) {
            return ((KeyedObjectReference)currentItem).getObject();
        } else {
            return currentItem;
        }
    }
}
