// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): thrown when content does not fit in what is left of a frame.
package com.raldaro.wcf.jclass.sreport;

public class EndOfFrameException extends Exception {
    public EndOfFrameException(String message) {
        super(message);
    }
}
