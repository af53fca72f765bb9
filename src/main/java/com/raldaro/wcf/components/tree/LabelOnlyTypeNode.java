/*
 * Lets a tree node report the data object type it stands for.
 */
package com.raldaro.wcf.components.tree;

import com.raldaro.wcf.data.wcfdo.Type;

public interface LabelOnlyTypeNode {
    public Type getType();
}
