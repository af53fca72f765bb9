package com.raldaro.wcf.portal.frames;

import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.PortalViews;
import com.raldaro.wcf.portal.PortalServer;
import com.raldaro.wcf.portal.usersettings.UserSettingsFrameTest;
import com.raldaro.wcf.prototype.PersistenceManager;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The data source configuration frame (wcf.dataSources of META-INF/portal.xml): the home's metadata2 instance, and a
 * new instance saved into the type's instances.
 */
public class DataSourceConfigurationFrameTest {

    @Test
    public void theFrameShowsTheMetadata2InstanceAndSavesANewOne() throws Exception {
        String cookie = PortalServer.signIn();
        String frame = UserSettingsFrameTest.open(cookie, "wcf.dataSources");
        String page = PortalViews.fragment(cookie, "/page" + frame, null);
        // the types, metadata2 and the stand-in sample, each with its instances under it
        assertTrue(page, page.contains("<div nodeid=\"metadata2\" class=\"treeNode\">"));

        PortalViews.fragment(cookie, "/fragment" + frame, "_action=new&dataSourceType=metadata2");
        String answer = PortalViews.fragment(cookie, "/fragment" + frame, "_action=save&id=second");
        assertTrue(answer, answer.contains("<div nodeid=\"metadata2:default\" class=\"treeNode\">"));
        assertTrue(answer, answer.contains("<div nodeid=\"metadata2:second\" class=\"treeNode\">"));
        File instances = new File(PersistenceManager.getSiteDir().getParentFile(), "data/metadata2/instances.xml");
        assertTrue(FileUtils.readFileToString(instances, "UTF-8").contains("<instance id=\"second\"/>"));
    }
}
