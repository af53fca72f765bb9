/*
 * Pairs an optional child name with a property expression as a read-only data object whose two
 * values are read through the generic properties "first" and "second". LIST_TYPE is the list type
 * for collections of these pairs.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyExpressionInfo extends BaseWritable {
    protected static final Type TYPE = (Type)Constants.NAMESPACE.getObject("PropertyExpressionInfo");
    protected static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));
    private final PropertyExpression expression;
    private final String childName;

    protected PropertyExpressionInfo(@Nullable String childName, @NotNull PropertyExpression expression) {
        super(TYPE);
        this.expression = expression;
        this.childName = childName;
    }

    public PropertyExpression getExpression() {
        return expression;
    }

    public String getChildName() {
        return childName;
    }

    /**
     * Writes are ignored, so both values stay as given to the constructor.
     */
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    }

    /**
     * "first" yields the child name, which may be null, and "second" the expression.
     */
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("first".equals(propertyName)) {
            return getChildName();
        } else if ("second".equals(propertyName)) {
            return getExpression();
        } else {
            // Any other property name is rejected, with the object's type path in the message.
            throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
        }
    }
}
