/*
 * Loads site settings and a saved state from XML resources beside this class, and converts a
 * version 3.3 settings text to check the format the converter writes. The first two tests start
 * the test home first; the conversion runs on a string alone.
 */
package com.raldaro.wcf.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Site settings and a saved state through the settings and state bindings
 * (JiBX_settingsFactory, JiBX_stateFactory), as CustomSettings and StateManager read them.
 */
public class SettingsBindingTest {

    @Test
    public void siteSettingsLoad() throws Exception {
        // The settings file is copied into the home's site folder before getSiteSettings reads it.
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
            // Loads under the id state-1, which the state must then report.
            SavedState state = (SavedState) new JiBXSerializer(SavedState.class).load("state-1", in);
            assertEquals("state-1", state.getId());
        } finally {
            in.close();
        }
    }

    @Test
    public void settingsOfVersion33WithAnEmptyOptionPropertyConvert() throws Exception {
        // Property a has no value, and portal.title holds a string.
        String old = "<settings version=\"3.3\"><config id=\"options\"><tree-config><property name=\"a\"/>"
                + "<property name=\"portal.title\"><string>Sample portal</string></property></tree-config></config></settings>";
        InputStream in = SettingsConverter.convert(new ByteArrayInputStream(old.getBytes("UTF-8")), "3.3");
        String converted = IOUtils.toString(in, "UTF-8");
        // Only portal.title becomes a set element; the empty property a leaves nothing inside
        // options.
        assertTrue(converted, converted.contains("<options><set property=\"portal.title\">Sample portal</set></options>"));
    }
}
