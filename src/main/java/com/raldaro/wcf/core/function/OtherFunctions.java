package com.raldaro.wcf.core.function;

import com.raldaro.wcf.core.component.ContextManager;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.publicapi.code.FunctionHelper;

import org.jetbrains.annotations.NotNull;

/**
 * The OtherFunctions class finds a number of simple functions that don't have a good home elsewhere.  This is
 * primarily because the expression language doesn't have a way for an expression to access WCF class instances,
 * which forces such functionality to be in functions.
 *
 */
public class OtherFunctions {
    private OtherFunctions() {
    }

    /**
     * Return whether HTML5 is supported by the client browser.
     *
     * @param helper standard function helper object
     * @return whether HTML5 is supported by the client browser.
     */
    @NotNull
    public static Boolean isHTML5Supported(@NotNull final FunctionHelper helper) {
        return ContextManager.getContext().getUserAgent().supports(UserAgent.Feature.html5);
    }
}
