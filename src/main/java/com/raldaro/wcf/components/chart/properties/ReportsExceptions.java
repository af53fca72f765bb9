package com.raldaro.wcf.components.chart.properties;

/** A chart that gathers the errors met while its properties are applied, to show them later. */
public interface ReportsExceptions {
    void addException(Throwable t);
}
