/*
 * Static functions, called with a FunctionHelper whose argument map holds named values, that read
 * and write options kept by CustomSettings: one returns a user's options, one reads the site
 * session timeout and one changes and persists it. The user getter and the setter both check a
 * permission through the shared AuthorizationService before doing anything.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.publicapi.code.FunctionHelper;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.JiBXException;

public class CustomSettingsFunctions {

    private static final Log LOG = LogFactory.getLog(CustomSettingsFunctions.class);
    /**
     * Looked up once from the Registry when the class loads and shared by every call.
     */
    private static final AuthorizationService AUTHORIZATION_SERVICE =
            Registry.getInstance(AuthorizationService.class);

    private CustomSettingsFunctions() {
        // cannot be instantiated
    }

    public static WritableDataObject getUserOptions(@NotNull FunctionHelper helper) {
        // The check runs before any argument is read, so a caller without the permission gets
        // IllegalStateException even when the user argument is missing.
        if (!AUTHORIZATION_SERVICE.checkPermission("getAllUserSettings")) {
            throw new IllegalStateException("This function requires the getAllUserSettings permission");
        }

        String user = (String) helper.getArguments().get("user");
        if (user == null) {
            throw new IllegalArgumentException("The user is required");
        }

        return CustomSettings.getUserSettings(IdUtils.getIdFromName(user)).getOptions();
    }

    public static Integer getSiteSessionTimeout(@NotNull FunctionHelper helper) {
        // Returns null when no sessionTimeout option is set, and the cast needs the stored value
        // to be an Integer.
        return (Integer) CustomSettings.getSiteSettings().getOptions().get("sessionTimeout");
    }

    public static Boolean setSiteSessionTimeout(@NotNull FunctionHelper helper) {
        if (!AUTHORIZATION_SERVICE.checkPermission("getAllUserSettings")) {
            throw new IllegalStateException("This function requires the getAllUserSettings permission");
        }

        Number timeout = (Number) helper.getArguments().get("timeout");
        CustomSettings siteSettings = CustomSettings.getSiteSettings();
        // The option is changed in memory before the store, so a failed store returns FALSE but
        // leaves the new value in the site options.
        siteSettings.getOptions().set("sessionTimeout", timeout);
        try {
            siteSettings.store();
            return Boolean.TRUE;
        } catch (IOException e) {
            LOG.warn("Error storing site settings", e);
        } catch (JiBXException e) {
            LOG.warn("Error storing site settings", e);
        }
        return Boolean.FALSE;
    }
}
