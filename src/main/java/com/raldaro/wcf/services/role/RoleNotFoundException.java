package com.raldaro.wcf.services.role;

/**
 * Thrown by RoleService.getRole for a role name that it doesn't know.
 */
public class RoleNotFoundException extends Exception {

    public RoleNotFoundException(String message) {
        super(message);
    }
}
