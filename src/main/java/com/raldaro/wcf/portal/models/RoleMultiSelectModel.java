/*
 * Offers roles as a multi-select list, drawing candidates from the registry's role service: either
 * every role or only those allowed to a given user. Selections arrive as role names, are resolved
 * to Role objects and kept in insertion order, and getSelected turns them back into names. The
 * text shown for an empty selection comes from the fallback roles when set, otherwise from the
 * emptyIsAll flag.
 */
package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.multiselect.MultiSelectModel;
import com.raldaro.wcf.portal.util.ComponentUtils;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoleMultiSelectModel implements MultiSelectModel<Role> {

    private static final Log LOG = LogFactory.getLog(RoleMultiSelectModel.class);
    /**
     * Looked up once when the class loads and shared by all instances.
     */
    private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);

    /**
     * Only changes the empty-selection text, from none to all.
     */
    private final boolean emptyIsAll;
    private final String user;
    private final Set<Role> selected = new LinkedHashSet<Role>();

    /**
     * The set of roles to be used if the selected set is empty.
     */
    private Set<String> fallback;

    /**
     * An empty selection reads as none, and the candidates are every role.
     */
    public RoleMultiSelectModel() {
        this(false, null);
    }

    public RoleMultiSelectModel(boolean emptyIsAll) {
        this(emptyIsAll, null);
    }

    public RoleMultiSelectModel(boolean emptyIsAll, String user) {
        this.emptyIsAll = emptyIsAll;
        this.user = user;
    }

    /**
     * Sets the set of roles to be used if the selected set is empty.
     * @param fallback the set of default roles to use
     */
    public void setFallback(Set<String> fallback) {
        this.fallback = fallback;
    }


    /**
     * Returns the names in selection order as a new list, or an immutable empty set when nothing
     * is selected.
     */
    @NotNull
    public Collection<String> getSelected() {
        if (this.selected.isEmpty()) {
            return Collections.emptySet();
        } else {
            List<String> tmp = new ArrayList<>(this.selected.size());
            for (Role role : this.selected) {
                tmp.add(role.getName());
            }
            return tmp;
        }
    }

    @Override
    @NotNull
    public Collection<Role> getAllItems(@NotNull Locale locale) {
        // A null user means every role is a candidate.
        return user == null ? ROLE_SERVICE.getRoles() : ROLE_SERVICE.getAllowedUserRoles(user);
    }

    @Override
    @NotNull
    public Collection<Role> getSelectedItems() {
        return this.selected;
    }

    /**
     * Clears first, then resolves each name. Unknown roles are logged and skipped, so the
     * selection can be smaller than the input.
     */
    @Override
    public void setSelectedItems(@Nullable Collection<String> names) {
        this.selected.clear();
        if (names != null) {
            for (String name : names) {
                try {
                    this.selected.add(ROLE_SERVICE.getRole(name));
                } catch (RoleNotFoundException e) {
                    LOG.warn("Role not found: " + name);
                }
            }
        }
    }

    @Override
    @NotNull
    public String getName(@NotNull Role item) {
        return item.getName();
    }

    @Override
    @NotNull
    public String getLocalizedName(@NotNull Role item, @NotNull Locale locale) {
        return item.getLocalizedName(locale);
    }

    @Override
    public String getDescription(@NotNull Role item, @NotNull Locale locale) {
        return item.getLocalizedDescription(locale);
    }

    @Override
    @NotNull
    public String getEmptyMessage(@NotNull Locale locale) {

        String message;
        if (this.fallback != null && !this.fallback.isEmpty()) {
            StringBuilder sb = new StringBuilder(256);
            // If rendering throws IOException, the template still gets whatever text had been
            // built up to that point.
            try {
                ComponentUtils.renderRoles(sb, locale, false, this.fallback);
            } catch (IOException e) {
                // Ignore
            }
            message = Constants.I18N.getString(locale, "roleFallbackTemplate", sb.toString());
        } else {
            // Without fallback roles, the message says all or none depending on emptyIsAll.
            message = Constants.I18N.getString(locale, this.emptyIsAll ? "(all)" : "(none)");
        }
        return message;
    }
}
