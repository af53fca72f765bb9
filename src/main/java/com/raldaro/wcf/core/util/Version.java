/*
 * Reads the product version once, at class initialisation, from /META-INF/wcf-version.properties
 * on the classpath, and exposes the parts through static getters. An IOException while reading
 * becomes an IllegalStateException, so the class fails to initialise.
 */
package com.raldaro.wcf.core.util;

import com.raldaro.wcf.publicapi.code.FunctionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provide a Java representation of the version of the Web Console Framework product.
 */
public class Version {
    public static final String PRODUCT_NAME = "Web Console Framework";

    private static final int MAJOR;
    private static final String VERSION;
    private static String DISPLAY_VERSION;
    private static final String BUILD;
    private static final String WCF_XML_VERSION;
    private static final boolean DEVELOPER_BUILD;

    static {
        try (InputStream is = Version.class.getResourceAsStream("/META-INF/wcf-version.properties")) {
            Properties p = new Properties();
            p.load(is);
            String major = p.getProperty("version.major");
            String minor = p.getProperty("version.minor");
            String micro = p.getProperty("version.micro");
            String nano = p.getProperty("version.nano");
            String xmlMicro = p.getProperty("wcf-xml-version.minor");

            MAJOR = Integer.parseInt(major);
            VERSION = major + '.' + minor + '.' + micro + '.' + nano;
            if (Integer.valueOf(nano) == 0)
            {DISPLAY_VERSION = major + '.' + minor + '.' + micro;}
            else
            {DISPLAY_VERSION = major + '.' + minor + '.' + micro + '.' + nano;}
            BUILD = p.getProperty("build.number");
            // Only the exact build number "DeveloperBuild" marks a developer build.
            DEVELOPER_BUILD = "DeveloperBuild".equals(BUILD);
            // Joins major and the wcf-xml-version.minor property with a dash; for example, 5 and 3
            // give "5-3".
            WCF_XML_VERSION = major + "-" + xmlMicro ;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + PRODUCT_NAME + " product version.", e);
        }
    }

    /**
     * Ignores the helper and returns the same value as getDisplayVersion().
     */
    public static String getDisplayVersion(FunctionHelper helper) {
        return DISPLAY_VERSION;
    }

    private Version() {
    }

    public static int getMajor() {
        return MAJOR;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getDisplayVersion() {
        return DISPLAY_VERSION;
    }

    public static String getBuild() {
        return BUILD;
    }

    public static boolean isDeveloperBuild() {
        return DEVELOPER_BUILD;
    }

    public static String getWcfXmlVersion() {
        return WCF_XML_VERSION;
    }
}
