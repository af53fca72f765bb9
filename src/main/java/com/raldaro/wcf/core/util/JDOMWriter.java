package com.raldaro.wcf.core.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

/**
 * A custom {@link BufferedWriter} used for decorating the {@link OutputStream}
 * inorder to format specific results from the JDOM writing process: an empty
 * element close written as " />" is written as "/>".
 *
 */
public class JDOMWriter extends BufferedWriter {

    /**
     * Always encodes as UTF-8, whatever the platform default.
     */
    public JDOMWriter(@NotNull final OutputStream out) throws UnsupportedEncodingException {
        super(new OutputStreamWriter(out, "UTF-8"));
    }

    @Override
    public void write(String str) throws IOException {
        // Rewritten only when " />" arrives as one whole write(String) call. The same text inside
        // a longer string passes unchanged.
        if (" />".equals(str)) {
            str = "/>";
        }
        super.write(str);
    }
}
