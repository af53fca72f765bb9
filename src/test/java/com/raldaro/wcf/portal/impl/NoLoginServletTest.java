/*
 * Requests the old /foglight_ext address without a cookie and checks the new address in the
 * answer.
 */
package com.raldaro.wcf.portal.impl;

import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;

/**
 * The retired /foglight_ext address answers without sign-in with the address that replaces it.
 */
public class NoLoginServletTest {

    @Test
    public void theOldAddressNamesTheConsoleOrRemoteAddressOfTheView() throws Exception {
        // With mode=console the address goes under /portal/noc/, and the colon of the view id is
        // percent-encoded as %3A.
        String console = new String(PortalServer.content(PortalServer.request("/foglight_ext/?mode=console&viewId=system:sample.1", null, null)), "UTF-8");
        assertThat(console, containsString("/portal/noc/system%3Asample.1?.authtoken=..."));
        // Without a mode it goes under /portal/remote/, and '<' is encoded as %3C.
        String remote = new String(PortalServer.content(PortalServer.request("/foglight_ext/?viewId=a<b", null, null)), "UTF-8");
        assertThat(remote, containsString("/portal/remote/a%3Cb?.authtoken=..."));
    }
}
