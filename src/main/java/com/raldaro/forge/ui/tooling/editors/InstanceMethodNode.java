/*
 * Table node that wraps a Method; deepClone creates a new node of this kind around the same
 * wrapped method object, which is shared rather than copied.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import org.jetbrains.annotations.NotNull;

public class InstanceMethodNode extends TypeMethodNode {
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("InstanceMethodNode");

    public InstanceMethodNode(@NotNull Method method) {
        super(TYPE, method);
    }

    public InstanceMethodNode deepClone() {
        return new InstanceMethodNode(object);
    }
}
