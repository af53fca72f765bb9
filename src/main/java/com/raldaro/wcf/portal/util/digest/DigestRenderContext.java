package com.raldaro.wcf.portal.util.digest;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.component.DerivedRenderContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A render context that renders into buffers, so that the output can be compared with an earlier rendering through its checksum
 * before it is sent.
 */
public class DigestRenderContext extends DerivedRenderContext {

    /** Set to <code>true</code> when the script output counts in the checksum. */
    private final boolean digestScript;

    /**
     * Constructs the context; the markup, the styles and the script count in the checksum.
     *
     * @param renderContext The context of the request.
     */
    public DigestRenderContext(@NotNull RenderContext renderContext) {
        this(renderContext, true);
    }

    /**
     * Constructs the context.
     *
     * @param renderContext The context of the request.
     * @param digestScript Set to <code>true</code> when the script output counts in the checksum.
     */
    public DigestRenderContext(@NotNull RenderContext renderContext, boolean digestScript) {
        super(renderContext);
        this.digestScript = digestScript;
    }

    /**
     * Returns the checksum of what was rendered.
     *
     * @return The MD5 checksum of the output, or <code>null</code> when it cannot be computed.
     */
    @Nullable
    public byte[] getChecksum() {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(getOut().toString().getBytes(StandardCharsets.UTF_8));
            digest.update(getStylesOut().toString().getBytes(StandardCharsets.UTF_8));
            if (digestScript) {
                digest.update(getScriptOut().toString().getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
