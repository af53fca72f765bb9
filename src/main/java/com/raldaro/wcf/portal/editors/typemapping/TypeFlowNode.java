/*
 * Wraps a TypeFlow as a reaction node for the flow tree, keeping the flow itself so that the tree
 * can later write the edited reaction back into it.
 */
package com.raldaro.wcf.portal.editors.typemapping;

import com.raldaro.wcf.core.module.TypeFlow;
import com.raldaro.wcf.portal.editors.models.flow.ReactionNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A flow of a type mapping in the flow tree, shown by its tag.
 */
public class TypeFlowNode extends ReactionNode {
    private final TypeFlow typeFlow;

    public TypeFlowNode(@NotNull String uniqueId, @NotNull TypeFlow typeFlow) {
        super(uniqueId, typeFlow.getTag(), typeFlow.getReaction());
        this.typeFlow = typeFlow;
    }

    @NotNull
    public TypeFlow getTypeFlow() {
        return typeFlow;
    }

    @Override
    @NotNull
    public String getText(@NotNull Locale locale) {
        // The tag is shown for every locale. The locale argument is not used.
        return typeFlow.getTag();
    }
}
