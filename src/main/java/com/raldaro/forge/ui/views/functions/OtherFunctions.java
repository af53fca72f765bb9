package com.raldaro.forge.ui.views.functions;

import com.raldaro.forge.ui.core.context.ContextManager;

/**
 * Other functions.
 */
public class OtherFunctions {


    /**
     * Private constructor for utility class.
     */
    private OtherFunctions() {
    }


    /**
     * Logs out the user in the current context.
     */
    public static void logout() {
        // Logs out whichever context ContextManager returns for the current caller.
        ContextManager.getContext().logout();
    }

}
