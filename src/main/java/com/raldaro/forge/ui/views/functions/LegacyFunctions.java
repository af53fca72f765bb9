/*
 * Forwards requests to show a legacy view to a LegacyBridge that is looked up once, when the class
 * is initialised, in the registry context. Only a single registered bridge is used; with none or
 * several, BRIDGE stays null and showWCFView just logs a warning.
 */
package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.wcf.LegacyBridge;

import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Legacy functions.
 */
public class LegacyFunctions {

    /**
     * The logger.
     */
    private static final Log LOG = LogFactory.getLog(LegacyFunctions.class);

    /**
     * The bridge.
     */
    private static final LegacyBridge BRIDGE;

    static {
        // Runs once at class initialisation, so a bridge registered after this class is first used
        // is not picked up.
        Set<LegacyBridge> bridges = Registry.getContext().getAll(LegacyBridge.class);
        // Exactly one bridge is required; zero or more than one leaves BRIDGE null rather than
        // choosing among them.
        BRIDGE = bridges.size() == 1 ? bridges.iterator().next() : null;
    }


    /**
     * Private constructor for utility class.
     */
    private LegacyFunctions() {
    }


    /**
     * The values map is handed to the bridge unchanged and may be null.
     */
    public static void showWCFView(@NotNull View view, @NotNull String wcfViewId, @Nullable Map<String, Object> values) {
        if (BRIDGE != null) {
            BRIDGE.showView(view, wcfViewId, values);
        } else {
            LOG.warn("The legacy bridge is not available");
        }
    }

}
