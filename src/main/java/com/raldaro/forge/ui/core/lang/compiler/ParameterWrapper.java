/*
 * Presents a compiled type argument as a Parameter, copying its type and nullability when
 * constructed and naming it by its position. Class overrides and property lookups are not
 * supported and throw UnsupportedOperationException.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseStructure;
import com.raldaro.forge.ui.core.data.StandardType;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ParameterWrapper extends BaseStructure implements Parameter
{
    private String name;
    private Type valueType;
    private boolean nullable;

    ParameterWrapper(int index, @NotNull TypeArgument argument)
    {
        super(StandardType.PARAMETER);

        // The name is the position as text, e.g. index 0 gives the name "0".
        this.name = String.valueOf(index);
        this.valueType = argument.getType();
        this.nullable = argument.isNullable();
    }

    @Override
    @NotNull
    public String getName()
    {
        return this.name;
    }

    @Override
    @NotNull
    public Type getValueType()
    {
        return this.valueType;
    }

    @Override
    public boolean isNullable()
    {
        return this.nullable;
    }

    @Override
    @Nullable
    public Class<?> getClassOverride(@NotNull ClassLoader classLoader)
    {
        // Class override lookups are not supported for these wrappers, and neither are property
        // reads through getImpl below.
        throw new UnsupportedOperationException();
    }

    @Nullable
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        throw new UnsupportedOperationException();
    }
}
