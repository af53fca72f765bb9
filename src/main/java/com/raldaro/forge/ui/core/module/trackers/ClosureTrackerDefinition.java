/*
 * Tracker definition whose value type is a tracker of a one-element tuple holding a function from
 * a tuple to the result type. The result type defaults to the generic object type when unset. The
 * value type is computed on first request and cached, and setting resultType through setImpl
 * clears the cache so that it follows the new result type.
 */
package com.raldaro.forge.ui.core.module.trackers;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClosureTrackerDefinition extends CustomizableTrackerDefinition
{
    public static final Type TYPE = NamespaceLoader.getType("ClosureTracker");

    private Type resultType;
    /**
     * Cached value type, built lazily from resultType and cleared whenever resultType is set.
     */
    private Type valueType;

    public ClosureTrackerDefinition()
    {
        super(TYPE);
    }

    public ClosureTrackerDefinition(@NotNull final String name, @NotNull final Type resultType)
    {
        super(TYPE, name);
        // valueType stays null here and is built on the first getValueType call.
        this.resultType = resultType;
    }

    @Override
    public <T> T accept(@NotNull final TrackerDefinitionVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public @NotNull Type getResultType()
    {
        return (resultType == null) ? StandardType.OBJECT : resultType;
    }

    @Override
    public @NotNull Type getValueType()
    {
        if (valueType == null)
        {
            // Uses the same object default as getResultType, so both getters agree when no result
            // type is set.
            final Type result = (resultType == null) ? StandardType.OBJECT : resultType;
            valueType = TRACKER_TYPE.construct(new TypeArgument(new TupleType(new TypeArgument(StandardType.FUNCTION.construct(new TypeArgument(StandardType.TUPLE), new TypeArgument(result)))))); // Tracker<Tuple<Function<Tuple, result>>>
        }

        return valueType;
    }

    @Override
    public boolean isSet(@NotNull final Property property)
    {
        if ("resultType".equals(property.getName()))
        {
            return resultType != null;
        }
        else
        {
            return super.isSet(property);
        }
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale)
    {
        if ("resultType".equals(propertyName))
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
        if ("resultType".equals(propertyName))
        {
            resultType = (Type) value;
            // Clearing the cache makes the next getValueType rebuild with the new result type;
            // without it the old type would persist.
            valueType = null;
        }
        else
        {
            super.setImpl(property, propertyName, value);
        }
    }
}
