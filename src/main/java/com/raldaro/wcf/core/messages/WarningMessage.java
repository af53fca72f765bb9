/*
 * Deprecated subclass that behaves exactly like the data-layer WarningMessage, except that each
 * construction logs a warning with a captured stack trace, which shows the callers that still use
 * this class.
 */
package com.raldaro.wcf.core.messages;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * @deprecated Use {@link com.raldaro.wcf.data.messages.WarningMessage com.raldaro.wcf.data.messages.WarningMessage} instead of this class.
 */
@Deprecated
public class WarningMessage extends com.raldaro.wcf.data.messages.WarningMessage {
    private static final Log LOG = LogFactory.getLog(WarningMessage.class);

    public WarningMessage(@NotNull String text) {
        super(text);
        LOG.warn("This class is deprecated, please use com.raldaro.wcf.data.messages.WarningMessage", new UnsupportedOperationException().fillInStackTrace());
    }
}
