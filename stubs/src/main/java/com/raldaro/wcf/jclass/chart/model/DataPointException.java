// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): a data point that cannot be charted.
package com.raldaro.wcf.jclass.chart.model;

public class DataPointException extends RuntimeException {
    public DataPointException(String message) {
        super(message);
    }
}
