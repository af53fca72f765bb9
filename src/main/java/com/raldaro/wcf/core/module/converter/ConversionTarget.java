package com.raldaro.wcf.core.module.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where a module being converted is read from and written to: its definition (wcf.xml), its
 * strings and the script files of its functions.
 */
public interface ConversionTarget {

    String getModuleId();

    OutputStream getScriptFileOutputStream(String functionId) throws IOException;

    InputStream getXmlInputStream() throws IOException;

    OutputStream getXmlOutputStream() throws IOException;

    /**
     * @return the strings of the module, or null when it has none.
     */
    InputStream getStringsInputStream() throws IOException;

    OutputStream getStringsOutputStream() throws IOException;
}
