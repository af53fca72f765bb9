// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a tab stop of a text style. Only the members the project calls.
package com.raldaro.wcf.jclass.sreport;

public class JCTab {
    private final JCUnit.Measure position;
    private int tabAlignment;

    public JCTab(JCUnit.Measure position) {
        this.position = (JCUnit.Measure) position.clone();
    }

    public void setTabAlignment(int alignment) {
        tabAlignment = alignment;
    }

    double positionPoints() {
        return position.getAs(JCUnit.POINTS);
    }
}
