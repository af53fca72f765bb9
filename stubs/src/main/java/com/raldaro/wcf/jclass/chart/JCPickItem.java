// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): what lies under a point of the chart: the component and the item in it.
package com.raldaro.wcf.jclass.chart;

import java.awt.Component;

public class JCPickItem {
    private final Component component;
    private final Object item;

    public JCPickItem(Component component, Object item) {
        this.component = component;
        this.item = item;
    }

    public Component getComponent() { return component; }
    public Object getItem() { return item; }
}
