/*
 * A StringValue subtype with no state of its own, adding only forwarding constructors and a clone
 * typed as this class.
 */
package com.raldaro.wcf.core.filter;

import com.raldaro.wcf.data.wcfdo.Property;

import org.jetbrains.annotations.Nullable;

public class DataObjectValue  extends StringValue {

    public DataObjectValue() {
    }

    public DataObjectValue(@Nullable Property property) {
        super(property);
    }

    @Override
    public DataObjectValue clone() throws CloneNotSupportedException {
        return (DataObjectValue) super.clone();
    }
}
