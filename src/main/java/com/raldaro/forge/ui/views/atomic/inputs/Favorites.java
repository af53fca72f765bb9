/*
 * Exposes the user's stored favorites, filtered to one target type, as a read-only favorites
 * property. The list lives under "objects" in a per-user configuration loaded by fixed id.
 * Resolvable and KeyedObject items are stored as references and unwrapped again on read. toggle
 * reloads the configuration, adds or removes the item, and stores a modified deep clone. It emits
 * a favorites property change only when the filtered list differs from its state before the
 * toggle.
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

public class Favorites extends BaseWritable {
    private static final Log LOG = LogFactory.getLog(Recents.class);
    private static final Type SELECTION_STORAGE_TYPE = (Type) NameRegistry.getObject("forge.ui.views.ObjectsStorage");
    private static final Type FAVORITES_PROVIDER_TYPE = (Type) NameRegistry.getObject("forge.ui.views.FavoritesProvider");
    private static final String FAVORITES_STORAGE_ID = "forge_ui_views_global_favorites";

    /**
     * Replaced by toggle with either the reloaded configuration or the newly stored clone.
     */
    private Configuration storage;
    /**
     * Only favorites whose type is assignable to this type are returned.
     */
    private final Type targetType;

    private Favorites(@NotNull Type targetType) {
        super(FAVORITES_PROVIDER_TYPE);
        this.targetType = targetType;
        storage = reloadStorage();
    }

    @NotNull
    private static Configuration reloadStorage() {
        return (Configuration) ObjectFactory.loadUserObject(SELECTION_STORAGE_TYPE, FAVORITES_STORAGE_ID);
    }

    @NotNull
    public static Favorites getFavoritesProvider(@NotNull Type type) {
        // Each call builds a new provider that loads storage itself, so separate providers do not
        // share a configuration instance.
        return new Favorites(type);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        // No property is writable; every set fails.
        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }

    @Override
    @Nullable
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("favorites".equals(propertyName)) {
            return getFavorites();
        }
        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }

    @NotNull
    public DataList<Object> getFavorites() {
        List<Object> favorites = (List<Object>) storage.get("objects");
        ArrayDataList<Object> result = new ArrayDataList<Object>(StandardType.OBJECT_LIST);
        if (favorites != null) {
            for (Object o : favorites) {
                // Stored references are unwrapped before the type check, so the filter applies to
                // the real objects.
                o = unwrapObjectToStore(o);
                Type t = TypeUtils.getType(o);
                if (targetType.isAssignableFrom(t)) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    @NotNull
    public Boolean isFavorite(@NotNull Object currentItem) {
        List<Object> favorites = (List<Object>) storage.get("objects");
        if (favorites != null) {
            // Matches by the list's contains against the wrapped form, the same form toggle
            // stores.
            return favorites.contains(wrapObjectToStore(currentItem));
        }
        return false;
    }

    @NotNull
    public Boolean toggle(@NotNull Object currentItem) {
        // Snapshot taken before reloading, used later to decide whether to emit a change.
        List<?> originalFavorites = getFavorites();
        // Reloads so the toggle builds on the latest stored list rather than on this instance's
        // copy.
        storage = reloadStorage();
        List<Object> oldValue = (List<Object>) storage.get("objects");
        // Keeps insertion order and drops duplicates already present in storage.
        LinkedHashSet<Object> set = new LinkedHashSet<Object>();
        if (oldValue != null) {
            set.addAll(oldValue);
        }
        Boolean result;
        // Checked against the just reloaded storage, so the decision matches the set being edited.
        if (isFavorite(currentItem)) {
            set.remove(wrapObjectToStore(currentItem));
            result = false;
        } else {
            set.add(wrapObjectToStore(currentItem));
            result = true;
        }
        try {
            // A freshly reloaded configuration is cloned, changed and stored; storage is swapped
            // only if cloning succeeds.
            Configuration clone = (Configuration) reloadStorage().deepClone();
            clone.set("objects", new ArrayDataList(StandardType.OBJECT_LIST, set));
            clone.store();
            storage = clone;
        } catch (CloneException e) {
            // On a clone failure nothing is stored, storage stays as reloaded, and the result
            // still reports the toggled state.
            LOG.warn("Error cloning configuration", e);
        }
        List<?> freshFavorites = getFavorites();
        // Comparing filtered lists means a toggle of an item outside the target type emits no
        // change.
        if (!freshFavorites.equals(originalFavorites)) {
            emitPropertyChanged("favorites", freshFavorites);
        }
        return result;
    }

    @NotNull
    private static Object wrapObjectToStore(@NotNull Object currentItem) {
        // Resolvable is tested first, so an object that is both Resolvable and KeyedObject is
        // stored as a Reference.
        if (currentItem instanceof Resolvable) {
            return new Reference((Resolvable) currentItem);
        } else if (currentItem instanceof KeyedObject) {
            return new KeyedObjectReference((KeyedObject) currentItem);
        }
        return currentItem;
    }

    private static Object unwrapObjectToStore(@NotNull Object currentItem) {
        if (currentItem instanceof Reference) {
            return ((Reference) currentItem).getObject();
        } else if (currentItem instanceof KeyedObjectReference) {
            return ((KeyedObjectReference) currentItem).getObject();
        }
        return currentItem;
    }
}
