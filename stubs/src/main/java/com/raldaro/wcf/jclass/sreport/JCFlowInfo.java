// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): where a frame's text flow stands: the live insertion point and the metrics of
// the current line.
package com.raldaro.wcf.jclass.sreport;

public class JCFlowInfo {
    public JCUnit.Point insertion = new JCUnit.Point(JCUnit.POINTS);
    public boolean firstLine = true;
    public JCUnit.Measure height = new JCUnit.Measure(JCUnit.POINTS);
    public JCUnit.Measure lineSpacing = new JCUnit.Measure(JCUnit.POINTS);
    public JCUnit.Measure topOfFirstLine = new JCUnit.Measure(JCUnit.POINTS);
    public JCUnit.Measure rightOfColumn = new JCUnit.Measure(JCUnit.POINTS);
    public JCTextStyle currentTextStyle;

    JCFlowInfo copy() {
        JCFlowInfo c = new JCFlowInfo();
        c.insertion = (JCUnit.Point) insertion.clone();
        c.firstLine = firstLine;
        c.height = (JCUnit.Measure) height.clone();
        c.lineSpacing = (JCUnit.Measure) lineSpacing.clone();
        c.topOfFirstLine = (JCUnit.Measure) topOfFirstLine.clone();
        c.rightOfColumn = (JCUnit.Measure) rightOfColumn.clone();
        c.currentTextStyle = currentTextStyle;
        return c;
    }
}
