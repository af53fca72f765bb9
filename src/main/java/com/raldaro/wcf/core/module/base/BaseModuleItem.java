/*
 * Holds the identity shared by module items, which is an item type plus a fully qualified id,
 * along with the owning module and a timestamp. It answers the generic property lookup for those
 * fields. Equality and hashing use only the item type and the qualified id. Property reloads are
 * bracketed by removing the item from the "moduleItems" index and then adding it back.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseModuleItem extends BaseDataObject implements ModuleItem {

    /**
     * One shared time range is passed to every index call.
     */
    protected static final SpecificTimeRange STR = SpecificTimeRange.getInstance();

    protected ModuleItemType itemType;
    protected String fullyQualifiedId;
    protected Module module;
    protected long timestamp;

    protected BaseModuleItem(@NotNull final ModuleItemType itemType, @NotNull final Type type) {
        // All module items use the same fixed storage arguments; the item type is the only
        // per-instance value set here.
        super(type, "metadata2", "default", null, null );
        this.itemType = itemType;
    }

    public Module getModule() {
        return module;
    }

    public String getFullyQualifiedId() {
        return fullyQualifiedId;
    }

    public ModuleItemType getItemType() {
        return itemType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NotNull
    public String getUniqueId() {
        // Example: item type query with id "m:q1" gives "query|m:q1"; a null id gives
        // "query|null".
        return itemType.name() + '|' + fullyQualifiedId;
    }

    protected Object get(@NotNull final Property property, @Nullable final Locale locale,
                         final SpecificTimeRange timeRange) {
        final String propertyName = property.getName();
        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        } else if ("itemType".equals(propertyName)) {
            return itemType.getDataObject();
        } else if ("qualifiedId".equals(propertyName)) {
            return fullyQualifiedId;
        } else if ("module".equals(propertyName)) {
            return module;
        } else if ("timestamp".equals(propertyName)) {
            // The timestamp is in epoch milliseconds, so 0 becomes the epoch.
            return new Date(timestamp);
        } else {
            // Subclasses handle their own property names and fall back here, so any name the chain
            // does not know ends in this exception.
            throw new IllegalArgumentException("Illegal property requested: " + propertyName + ", type: " + type.getQualifiedName());
        }
    }

    protected void preLoadProperties() {
        // Pairs with postLoadProperties: the item leaves the index before its properties are
        // reloaded and is added again afterwards.
        ModuleManager.INDEX_MANAGER.removeObject( "moduleItems", this, STR );
    }

    protected void postLoadProperties() {
        ModuleManager.INDEX_MANAGER.addObject( "moduleItems", this, STR );
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseModuleItem)) {
            return false;
        }

        final BaseModuleItem that = (BaseModuleItem) o;

        // Compares the id null-safely. hashCode uses the same two fields, so equal items hash
        // alike.
        return itemType == that.itemType
                && (fullyQualifiedId == null ? that.fullyQualifiedId == null : fullyQualifiedId.equals(that.fullyQualifiedId));
    }

    @Override
    public int hashCode() {
        int result;
        result = itemType.hashCode();
        result = 31 * result + (fullyQualifiedId != null ? fullyQualifiedId.hashCode() : 0);
        return result;
    }
}
