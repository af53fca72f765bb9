package com.raldaro.wcf.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import org.junit.Test;

/**
 * Site settings and a saved state through the settings and state bindings
 * (JiBX_settingsFactory, JiBX_stateFactory), as CustomSettings and StateManager read them.
 */
public class SettingsBindingTest {

    @Test
    public void siteSettingsLoad() throws Exception {
        File site = new File(TestHome.start(), "site");
        site.mkdirs();
        InputStream in = getClass().getResourceAsStream("wcf-settings.xml");
        try {
            Files.copy(in, new File(site, "wcf-settings.xml").toPath());
        } finally {
            in.close();
        }
        CustomSettings settings = CustomSettings.getSiteSettings();
        assertEquals("Sample portal", settings.getOption("portal.title"));
        assertTrue(settings.getRoles().contains("Administrator"));
    }

    @Test
    public void stateFileLoads() throws Exception {
        TestHome.start();
        InputStream in = getClass().getResourceAsStream("state.xml");
        try {
            SavedState state = (SavedState) new JiBXSerializer(SavedState.class).load("state-1", in);
            assertEquals("state-1", state.getId());
        } finally {
            in.close();
        }
    }
}
