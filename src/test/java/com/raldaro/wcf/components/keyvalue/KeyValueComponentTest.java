package com.raldaro.wcf.components.keyvalue;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's key-value view (system:sample.47) shows each item's label beside the value it reads of the sample module.
 */
public class KeyValueComponentTest {

    @Test
    public void theItemsShowTheirLabelsBesideTheModulesValues() throws Exception {
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.47");
        assertTrue(page, page.contains("<tr><td><div>Module</div></td><td>Sample</td></tr><tr><td><div>Id</div></td><td>system:sample</td></tr>"));
    }
}
