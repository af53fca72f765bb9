// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the order in which a data set hands out its points.
package com.raldaro.wcf.jclass.chart.model;

public final class DataOrder {
    public static final DataOrder ASCENDING = new DataOrder("ascending");
    public static final DataOrder NONE = new DataOrder("none");

    private final String name;

    private DataOrder(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
