package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.FilterControllerModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of a tree of the paths to order by; choosing the root itself means no order, which setAllowNoSelection may turn off.
 */
public class SortableDataPropertyNode extends SchemaBrowserNode {

    public SortableDataPropertyNode(@Nullable SchemaBrowserNode parent, @Nullable Type dataType, @NotNull String text,
            @NotNull FilterControllerModel model, boolean reference, boolean list, @NotNull String uniqueId) {
        super(parent, dataType, text, model, reference, list, true, uniqueId);
    }
}
