/*
 * Tracker definition backed by a code function, a list of parameters and a result type. Its value
 * type is a tracker of a tuple with one element per parameter, or a tracker of a plain tuple when
 * there are none. The value type is rebuilt whenever parameters are set, by constructor or by
 * setImpl, and does not depend on resultType. Missing parameters and result type are reported
 * through defaults by the public getters.
 */
package com.raldaro.forge.ui.core.module.trackers;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomTrackerDefinition extends TrackerDefinition
{
    public static final Type TYPE = NamespaceLoader.getType("CustomTracker");
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));

    /**
     * Shared empty list handed out by getParameters when no parameters are set.
     */
    private static final DataList<StandardParameter> EMPTY_PARAM_LIST = DataListUtils.<StandardParameter>empty(StandardType.PARAMETER_LIST);
    /**
     * Value type used whenever the parameter list is null or empty.
     */
    private static final Type DEFAULT_VALUE_TYPE = TRACKER_TYPE.construct(new TypeArgument(StandardType.TUPLE)); // Tracker<Tuple>

    private CodeFunction function;
    private List<StandardParameter> parameters;
    private Type resultType;

    /**
     * Kept in step with parameters by buildValueType, never left null.
     */
    private Type valueType;

    public CustomTrackerDefinition()
    {
        super(TYPE);
        // With no parameters yet, the default value type applies until parameters are set.
        this.valueType = DEFAULT_VALUE_TYPE;
    }

    public CustomTrackerDefinition(@NotNull final String name, @NotNull final CodeFunction function, @NotNull final StandardType resultType)
    {
        // Delegates with an empty list, which buildValueType maps to the default value type.
        this(name, function, Collections.<StandardParameter>emptyList(), resultType);
    }

    public CustomTrackerDefinition(@NotNull final String name, @NotNull final CodeFunction function, @NotNull final List<StandardParameter> parameters, @NotNull final Type resultType)
    {
        super(TYPE);
        this.name = name;
        this.function = function;
        this.parameters = parameters;
        this.resultType = resultType;
        buildValueType();
    }

    public @Nullable CodeFunction getFunction()
    {
        return function;
    }

    public @NotNull List<StandardParameter> getParameters()
    {
        // Unset parameters read as the shared empty list, whereas getImpl returns the raw field,
        // which may be null.
        return (parameters == null) ? EMPTY_PARAM_LIST : parameters;
    }

    @Override
    public <T> T accept(@NotNull final TrackerDefinitionVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public @NotNull Type getResultType()
    {
        return resultType == null ? StandardType.OBJECT : resultType;
    }

    @Override
    public @NotNull Type getValueType()
    {
        return valueType;
    }

    @Override
    public boolean isSet(@NotNull final Property property)
    {
        final String propertyName = property.getName();

        if ("function".equals(propertyName))
        {
            return function != null;
        }
        else if ("parameters".equals(propertyName))
        {
            // An empty list counts as unset, matching buildValueType, which treats empty like
            // null.
            return parameters != null && !parameters.isEmpty();
        }
        else if ("resultType".equals(property.getName()))
        {
            return resultType != null;
        }
        else
        {
            return super.isSet(property);
        }
    }

    @Override
    protected @Nullable Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale)
    {
        if ("function".equals(propertyName))
        {
            return function;
        }
        else if ("parameters".equals(propertyName))
        {
            return parameters;
        }
        else if ("resultType".equals(propertyName))
        {
            return resultType;
        }
        else
        {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value)
    {
        if ("function".equals(propertyName))
        {
            function = (CodeFunction) value;
        }
        else if ("parameters".equals(propertyName))
        {
            // The cast is unchecked, so the list's elements are taken to be StandardParameter
            // without inspection.
            final List<StandardParameter> tmp = (List<StandardParameter>) value;
            parameters = tmp;
            // Rebuilding here keeps valueType matched to the new parameters.
            buildValueType();
        }
        else if ("resultType".equals(propertyName))
        {
            // The value type is built from parameters only, so it is not rebuilt here.
            resultType = (Type) value;
        }
        else
        {
            super.setImpl(property, propertyName, value);
        }
    }

    private void buildValueType()
    {
        // Null and empty lists both fall back to the default, so a tracker with no parameters is a
        // tracker of a plain tuple.
        if ((parameters == null) || parameters.isEmpty())
        {
            valueType = DEFAULT_VALUE_TYPE;
        }
        else
        {
            final int size = parameters.size();
            final TypeArgument[] arguments = new TypeArgument[size];

            for (int i = 0; i < size; ++i)
            {
                final StandardParameter parameter = parameters.get(i);
                // Each parameter becomes one tuple element carrying its value type and
                // nullability. For example, two parameters give a two-element tuple whose second
                // element is nullable exactly when the second parameter is.
                arguments[i] = new TypeArgument(parameter.getValueType(), parameter.isNullable());
            }

            valueType = TRACKER_TYPE.construct(new TypeArgument(new TupleType(arguments)));
        }
    }
}
