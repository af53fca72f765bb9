// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): reading or writing properties failed.
package com.raldaro.wcf.jclass.util.io;

public class JCIOException extends Exception {
    public JCIOException(String message) {
        super(message);
    }
}
