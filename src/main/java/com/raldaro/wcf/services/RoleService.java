package com.raldaro.wcf.services;

import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Role lookups. getRole throws RoleNotFoundException for an unknown name instead of returning
 * null. The collection methods are declared not null, so callers need no null check.
 */
public interface RoleService {

    /**
     * Gets all the roles.
     *
     * @return All the roles.
     */
    @NotNull
    Collection<Role> getRoles();

    /**
     * Gets a specific role.
     *
     * @param roleName The name of the role.
     * @return The specific role.
     */
    @NotNull
    Role getRole(@NotNull String roleName) throws RoleNotFoundException;

    /**
     * Gets all the roles that the user is allowed to have.
     *
     * @param userName The name of the user.
     * @return All the roles that the user is allowed to have.
     */
    @NotNull
    Collection<Role> getAllowedUserRoles(@NotNull String userName);

    /**
     * Sees if a user is allowed to have a role.
     *
     * @param userName The name of the user.
     * @param roleName The name of the role.
     * @return true if the user is allowed to have that role, false otherwise.
     */
    boolean userRoleIsAllowed(@NotNull String userName, @NotNull String roleName);

    /**
     * Gets the users with a certain role.
     *
     * @param roleName The name of the role.
     * @return Gets the users with a certain role.
     */
    @NotNull
    Collection<String> getUsersWithRole(@NotNull String roleName);
}
