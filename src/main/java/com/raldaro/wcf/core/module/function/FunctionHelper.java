/*
 * Abstract function helper that joins the time-range code helper to the public FunctionHelper
 * interface and is built from a module, a time range and an execution context.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public abstract class FunctionHelper extends TimeRangeCodeHelper implements com.raldaro.wcf.publicapi.code.FunctionHelper {
    private static final Log LOG = LogFactory.getLog(FunctionHelper.class);

    protected FunctionHelper(@NotNull final Module module,
                             @NotNull final TimeRange timeRange,
                             @NotNull final ComponentContext executionContext) {
        super(module, timeRange, executionContext);
    }

    /**
     *
     * @deprecated
     * Use {@link FunctionHelper#invokeFunction(java.lang.String, Object...)}
     */
    @Deprecated
    public Object invoke(@NotNull final String fullyQualifiedId, final Object... arguments) throws FunctionInvocationException {
        // Logs a warning carrying a fresh exception so that the log shows the caller's stack, then
        // delegates to invokeFunction with the same id and arguments.
        LOG.warn("deprecated method, invoke() was called. Use invokeFunction() instead", new UnsupportedOperationException().fillInStackTrace());
        return invokeFunction(fullyQualifiedId, arguments);
    }

}
