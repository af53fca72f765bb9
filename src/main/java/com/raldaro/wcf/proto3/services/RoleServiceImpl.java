/*
 * Serves a fixed set of five roles and a per-user allow list, both held in static maps filled once
 * when the class is initialized. The allow list comes from roles.properties in the site directory.
 * Each key there is a user and each value a comma-separated list of role names; unknown names are
 * logged and skipped. Users without an entry may take any role, while users with an entry are
 * limited to the roles it names.
 */
package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.datasupport.util.LocaleBundle;
import com.raldaro.wcf.prototype.PersistenceManager;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * This implementation handles roles internally by keeping them in (static) members. The allowed roles
 * per user are read from <code>roles.properties</code> in the site directory.
 *
 */
public class RoleServiceImpl implements RoleService {

    private static final Log LOG = LogFactory.getLog(RoleServiceImpl.class);

    private static final LocaleBundle i18n = LocaleBundle.getInstance("com.raldaro.wcf.prototype", Thread.currentThread().getContextClassLoader());

    /**
     * LinkedHashMap keeps definition order, which is the order getRoles returns.
     */
    private static final Map<String, Role> ROLES = new LinkedHashMap<String, Role>();

    /**
     * Filled only in the static block and only read afterwards.
     */
    private static final Map<String, Map<String, Role>> USER_ROLES = new HashMap<String, Map<String, Role>>();

    static {
        // Define default roles
        ROLES.put("sysAdmin", new RoleImpl("sysAdmin"));
        ROLES.put("dbAdmin", new RoleImpl("dbAdmin"));
        ROLES.put("operator", new RoleImpl("operator"));
        // The two-argument form separates the map key and role name from the i18n key, giving
        // role.cartridgeDeveloper.name and role.cartridgeDeveloper.description.
        ROLES.put("Cartridge Developer", new RoleImpl("Cartridge Developer", "cartridgeDeveloper"));
        ROLES.put("Dashboard Designer", new RoleImpl("Dashboard Designer", "dashboardDesigner"));

        // Load allowed user roles
        InputStream is = null;
        // A missing file raises FileNotFoundException, caught below, which leaves USER_ROLES empty
        // so every user is allowed every role.
        try {
            is = new FileInputStream(new File(PersistenceManager.getDirectory("site"), "roles.properties"));
            Properties p = new Properties();
            p.load(is);
            for (Map.Entry<Object, Object> entry : p.entrySet()) {
                String user = (String) entry.getKey();
                // commons-lang split drops empty tokens but does not trim.
                // "alice=sysAdmin,operator" maps alice to two roles, while "sysAdmin, operator"
                // yields the unknown name " operator", which is logged and skipped.
                String[] roles = StringUtils.split((String) entry.getValue(), ',');
                Map<String, Role> map = new LinkedHashMap<String, Role>();
                for (String roleName : roles) {
                    Role role = ROLES.get(roleName);
                    if (role != null) {
                        map.put(roleName, role);
                    } else {
                        LOG.warn("Unknown role \"" + roleName + "\" specified for user \"" + user + '\"');
                    }
                }
                // A user whose listed names are all unknown still gets an entry with an empty map,
                // and so is allowed no role rather than all of them.
                USER_ROLES.put(user, map);
            }
        } catch (IOException e) {
            // Failures are only logged; class initialization continues with whatever users were
            // read before the error.
            LOG.warn("Error loading roles", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
        }
    }

    public static class RoleImpl implements Role {

        /**
         * Holds the display name; nameKey and descriptionKey are looked up in the shared bundle
         * per locale.
         */
        protected String name;
        private final String nameKey;
        private final String descriptionKey;

        public RoleImpl(String name) {
            this(name, name);
        }

        public RoleImpl(String name, String key) {
            this.name = name;
            this.nameKey = "role." + key + ".name";
            this.descriptionKey = "role." + key + ".description";
        }

        @NotNull
        public String getName() {
            return name;
        }

        @NotNull
        public String getLocalizedName(@NotNull Locale locale) {
            return i18n.getString(locale, nameKey);
        }

        @NotNull
        public String getLocalizedDescription(@NotNull Locale locale) {
            return i18n.getString(locale, descriptionKey);
        }
    }

    /**
     * Returns the list of roles defined in this service
     * {@inheritDoc}
     */
    @NotNull
    public Collection<Role> getRoles() {
        return ROLES.values();
    }

    /**
     * Returns a role defined in this service
     * {@inheritDoc}
     */
    @NotNull
    public Role getRole(@NotNull String roleName) throws RoleNotFoundException {
        Role role = ROLES.get(roleName);
        if (role == null) {
            throw new RoleNotFoundException("Role " + roleName + " not found");
        }
        return role;
    }

    /**
     * Returns the roles configured for the user, or all roles defined in this service
     * if none are configured
     * {@inheritDoc}
     */
    @NotNull
    public Collection<Role> getAllowedUserRoles(@NotNull String user) {
        final Map<String, Role> roles = USER_ROLES.get(user);
        // Falls back to every defined role when the user has no entry in roles.properties.
        return roles != null ? roles.values() : ROLES.values();
    }

    /**
     * Returns a collection of users with the specified role
     * {@inheritDoc}
     */
    @NotNull
    public Collection<String> getUsersWithRole(@NotNull String roleName) {
        List<String> users = new ArrayList<String>();
        // Scans only configured users, so users without an entry are never listed even though
        // getAllowedUserRoles lets them take any role.
        for (Map.Entry<String, Map<String, Role>> e : USER_ROLES.entrySet()) {
            if (e.getValue().containsKey(roleName)) {
                users.add(e.getKey());
            }
        }
        return users;
    }

    /**
     * {@inheritDoc}
     */
    public boolean userRoleIsAllowed(@NotNull String user, @NotNull String roleName) {
        final Map<String, Role> roles = USER_ROLES.get(user);
        // Same fallback as getAllowedUserRoles: with no entry, any defined role name is allowed.
        return roles != null ? roles.containsKey(roleName) : ROLES.containsKey(roleName);
    }
}
