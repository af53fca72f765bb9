package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.AuthorizationService;

/**
 * A null implementation of the {@code AuthorizationService}. All permission checks return true. Replace
 * with a real implementation.
 *
 */
public class AuthorizationServiceImpl implements AuthorizationService {

    public boolean checkPermission(String permission) {
        return true;
    }
}
