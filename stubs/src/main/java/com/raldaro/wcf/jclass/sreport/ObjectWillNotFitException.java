// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): thrown when an object is larger than any frame could hold.
package com.raldaro.wcf.jclass.sreport;

public class ObjectWillNotFitException extends RuntimeException {
    public ObjectWillNotFitException(String message) {
        super(message);
    }
}
