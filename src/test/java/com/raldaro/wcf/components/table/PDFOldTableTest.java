package com.raldaro.wcf.components.table;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The array table of the sample module (view 185): its column group and values on the page and in its PDF output.
 */
public class PDFOldTableTest {

    @Test
    public void theArrayTableHoldsItsValuesOnThePageAndInItsPdf() throws Exception {
        assertThat(PortalViews.page(PortalServer.signIn(), "system:sample.185"), containsString(">system<"));
        assertThat(PortalViews.export("/pdf/system:sample.185"), containsString("Modules\nModule\nsample\nsystem"));
    }
}
