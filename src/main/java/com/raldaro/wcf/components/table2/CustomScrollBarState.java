package com.raldaro.wcf.components.table2;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.portal.components.table.largedata.LargeDataTableState;
import com.raldaro.wcf.portal.components.table.largedata.ScrollBarState;

import org.jetbrains.annotations.NotNull;

/**
 * The scroll bar state of a configured table: the view's configuration says whether the table
 * pages its rows through the custom scroll bar ("largeData"), how many rows it shows at most and
 * how tall a row is. refreshConfiguration reads it again when the view changes.
 */
public class CustomScrollBarState extends ScrollBarState {
    private final BaseRowTable viewComponent;

    public CustomScrollBarState(@NotNull BaseRowTable viewComponent, @NotNull LargeDataTableState tableState) {
        super(tableState);
        this.viewComponent = viewComponent;
        refreshConfiguration();
    }

    public void refreshConfiguration() {
        ConfigDataObject config = viewComponent.getConfiguration();
        if (config == null) {
            return;
        }
        if (config.getType().hasProperty("largeData")) {
            setUseCustomScrollBar(config.getBoolean("largeData"));
        }
        if (config.getType().hasProperty("largeDataVisibleRowLimit") && config.isSet("largeDataVisibleRowLimit")) {
            setLargeDataVisibleRowLimit(config.getInt("largeDataVisibleRowLimit"));
        }
        if (config.getType().hasProperty("largeDataRowHeight") && config.isSet("largeDataRowHeight")) {
            Length height = (Length) config.get("largeDataRowHeight");
            setLargeDataRowHeight(Double.valueOf(height.getValue()), height.getUnit());
        }
        if (config.getType().hasProperty("largeDataNaturalWidthLegacy")) {
            naturalWidthLegacy = config.getBoolean("largeDataNaturalWidthLegacy");
        }
    }
}
