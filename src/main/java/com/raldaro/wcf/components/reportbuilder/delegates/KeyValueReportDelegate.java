package com.raldaro.wcf.components.reportbuilder.delegates;

import com.raldaro.wcf.components.keyvalue.KeyValueComponent;
import com.raldaro.wcf.portal.Container;

import org.jetbrains.annotations.NotNull;

/**
 * The delegate of a key-value view in the report builder, shown by the name of its view.
 */
public class KeyValueReportDelegate extends DefaultReportDelegate<KeyValueComponent> {

    public KeyValueReportDelegate(@NotNull KeyValueComponent viewComponent, @NotNull Container container) {
        super(viewComponent, container);
    }
}
