/*
 * Defines a string bundle table row that holds its key as the node object and an editable string
 * value. The table reads the key through "object" and the text through "value".
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringBundleNode extends BaseTableNode<String> {
    protected static final Type TYPE = (Type)Constants.NAMESPACE.getObject("StringBundleNode");
    private String value;

    public StringBundleNode(@NotNull String key, @NotNull String value) {
        super(TYPE, key);
        this.value = value;
    }

    public void setValue(@NotNull String value) {
        this.value = value;
    }

    @NotNull
    public String getValue() {
        return value;
    }
    
    @Override
    @Nullable
    protected Object getPropertyValue(@NotNull String property, @NotNull Locale locale) {
        // Any property other than "object" yields the value text.
        if ("object".equals(property)) {
            return object;
        }
        return getValue();
    }
    
    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale locale) {
        // "value" is answered here and every other property name is left to the base node.
        if ("value".equals(pName)) {
            return getValue();
        }
        return super.getImpl(property, pName, locale);
    }
}
