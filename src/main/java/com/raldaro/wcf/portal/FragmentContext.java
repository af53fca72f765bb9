/*
 * Render context for fragment responses, which Component.renderFragment receives. It lets the
 * renderer set the content type, extra headers and a timestamp. It can also emit binary data with
 * a file extension, or send a warning built from an I18n bundle, a code and arguments.
 */
package com.raldaro.wcf.portal;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;

import java.io.IOException;
import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public interface FragmentContext extends RenderContext {
    void setContentType(String contentType);

    void addHeader(String key, String value);

    void setTimestamp(@NotNull Calendar timeStamp);

    void renderBinary(String ext, byte[] data) throws IOException;

    void sendWarning(I18n i18n, String code, Object... args) throws IOException;
}
