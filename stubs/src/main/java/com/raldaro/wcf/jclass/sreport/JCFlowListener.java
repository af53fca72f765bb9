// Stand-in for the report renderer library (com.raldaro.wcf.jclass, an outside renderer no registry
// serves): told as a flow begins and ends frames and pages.
package com.raldaro.wcf.jclass.sreport;

public interface JCFlowListener {
    void frameBegin(JCFlowEvent event);
    void frameEnd(JCFlowEvent event);
    void frameComplete(JCFlowEvent event);
    void pageBegin(JCFlowEvent event);
    void pageEnd(JCFlowEvent event);
    void pageComplete(JCFlowEvent event);
}
