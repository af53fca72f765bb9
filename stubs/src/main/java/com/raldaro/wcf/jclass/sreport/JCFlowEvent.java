// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): a step of a flow, with the page it happens on.
package com.raldaro.wcf.jclass.sreport;

public class JCFlowEvent {
    private final JCFlow flow;
    private final JCPage page;

    JCFlowEvent(JCFlow flow, JCPage page) {
        this.flow = flow;
        this.page = page;
    }

    public JCFlow getFlow() {
        return flow;
    }

    public JCPage getCurrentPageArea() {
        return page;
    }
}
