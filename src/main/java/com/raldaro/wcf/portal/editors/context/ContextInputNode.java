package com.raldaro.wcf.portal.editors.context;

import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.portal.editors.models.TypedInputNode;

/**
 * A row of the context inputs editor, holding one context input; the add row holds none.
 */
public class ContextInputNode extends TypedInputNode<ContextInput> {
    public ContextInputNode(String uniqueId, boolean selectable) {
        super(uniqueId, selectable);
    }
}
