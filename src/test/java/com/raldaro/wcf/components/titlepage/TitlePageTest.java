package com.raldaro.wcf.components.titlepage;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;

import org.junit.Test;

/**
 * The title page of the sample module (view 184): its page decorations one under another, on the page and in its PDF.
 */
public class TitlePageTest {

    @Test
    public void theTitlePageShowsItsDecorationsOneUnderAnother() throws Exception {
        String page = PortalViews.page(PortalServer.signIn(), "system:sample.184");
        assertThat(page, containsString("new ColumnLayout('"));
        assertThat(page, containsString("<span>The module of the items</span>"));
        assertThat(PortalViews.export("/pdf/system:sample.184"), containsString("Items of the sample module\nThe module of the items"));
    }
}
