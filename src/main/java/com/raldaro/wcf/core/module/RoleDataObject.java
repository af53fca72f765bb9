/*
 * Read-only data object of metadata type Role that wraps a Role and answers only the uniqueId,
 * name and description property reads from it.
 */
package com.raldaro.wcf.core.module;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;
import com.raldaro.wcf.services.role.Role;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Role DataObject immutable representation.
 * 
 */
public class RoleDataObject extends BaseDataObject {

    public static final Type TYPE = Metadata2NamespaceLoader.getType("Role");

    private final Role role;

    public RoleDataObject(@NotNull Role role, @Nullable DataObject container, @Nullable Property containmentProperty) {
        super(TYPE, "metadata2", "default", container, containmentProperty);
        this.role = role;
    }

    @NotNull
    @Override
    public String getUniqueId() {
        // Role "admin" gives "role|admin"; a read of the uniqueId property returns this same
        // value.
        return "role|" + role.getName();
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange specificTimeRange) {
        String name = property.getName();
        if ("uniqueId".equals(name)) {
            return getUniqueId();
        }
        if ("name".equals(name)) {
            // A null locale returns the raw role name rather than a localized one.
            return locale == null ? role.getName() : role.getLocalizedName(locale);
        }
        if ("description".equals(name)) {
            // Unlike name, description has no raw form, so a null locale falls back to the
            // Locale.ROOT text.
            return locale == null ? role.getLocalizedDescription(Locale.ROOT) : role.getLocalizedDescription(locale);
        }
        // Any other property name is rejected with IllegalArgumentException.
        throw new IllegalArgumentException("Illegal property requested: " + name);
    }
}
