package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the configuration tree: the root holds the edited configuration, and each node hands
 * out the numbers that keep the ids of added instance nodes apart.
 */
public class ConfigurationTreeNode extends SimpleTreeTableNode {
    @Nullable
    private final ConfigDataObject config;
    private int nextChildIndex;

    public ConfigurationTreeNode(@Nullable ConfigDataObject config, @NotNull String uniqueId, @NotNull String text,
                                 boolean selectable) {
        super(uniqueId, text, selectable);
        this.config = config;
    }

    @Nullable
    public ConfigDataObject getConfig() {
        return config;
    }

    /**
     * Returns the next number for a child id, then advances it, so ids never repeat under one
     * parent.
     */
    public int getNextChildIndex() {
        return nextChildIndex++;
    }
}
