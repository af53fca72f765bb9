// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): an image could not be encoded.
package com.raldaro.wcf.jclass.util.swing.encode;

public class EncoderException extends Exception {
    public EncoderException(String message) {
        super(message);
    }

    public EncoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
