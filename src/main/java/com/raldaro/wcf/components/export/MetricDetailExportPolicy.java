package com.raldaro.wcf.components.export;

/**
 * Where the XML export writes the history samples of a metric column whose details are exported:
 * inside each metric element, or in separate metrics sections after the rows.
 */
public enum MetricDetailExportPolicy {
    inline,
    separate
}
