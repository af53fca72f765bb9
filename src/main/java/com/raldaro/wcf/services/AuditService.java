/*
 * Declares one callback that records an event with its view, user and data.
 */
package com.raldaro.wcf.services;

public interface AuditService {

    void audit(String event, String view, String user, String data);
}
