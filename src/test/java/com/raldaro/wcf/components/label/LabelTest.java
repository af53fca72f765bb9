package com.raldaro.wcf.components.label;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The sample's label (system:sample.147) shows on its page the text of its label property: metadata2's name of the
 * sample module.
 */
public class LabelTest {

    @Test
    public void theLabelShowsItsText() throws Exception {
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.147");
        assertTrue(page, page.contains("<div class=\"label\">Sample</div>"));
    }
}
