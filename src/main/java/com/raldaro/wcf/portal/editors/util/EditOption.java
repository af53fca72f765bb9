package com.raldaro.wcf.portal.editors.util;

import org.jetbrains.annotations.NotNull;

/**
 * One choice of an edit menu: the text shown and the edit mode it sends. Two options with the
 * same edit mode are the same option.
 */
public class EditOption {
    private final String label;
    private final String value;

    public EditOption(@NotNull String label, @NotNull String value) {
        this.label = label;
        this.value = value;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditOption && value.equals(((EditOption) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
