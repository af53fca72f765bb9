package com.raldaro.wcf.proto3.services;

import com.raldaro.wcf.services.AuditService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A null implementation of {@code AuditService}. Entries are logged using apache commons logging.
 * Replace with a real implementation.
 *
 */
public class AuditServiceImpl implements AuditService {

    private static final Log LOG = LogFactory.getLog(AuditServiceImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void audit(String user, String type, String fqId, String action) {
        LOG.info("Audit Entry : user = " + user + ", type = " + type + ", fqId = " + fqId + ", action = " + action);
    }

}
