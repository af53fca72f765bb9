package com.raldaro.wcf.core.module;

import java.util.List;

/** Callback interface for "filtering" {@link ComponentEntity ComponentEntities} as they are being constructed.
 */
public interface ComponentEntityFilter extends ContextManagingEntityFilter<ComponentEntity> {
    public boolean isRequestIsManyIndex();
    /**
     * Receives the index list of the sub-graph currently being constructed.
     */
    public void setIsManyIndex(List<Integer> currentSubGraphIndex);
}
