/*
 * Base for tracker definitions with optional cancellation flags, a queue name and a queue type.
 * Defaults come from the declared defaults of the CustomizableTracker type's properties and are
 * loaded once when the class initialises. Each field stays null until set: the getters and getImpl
 * substitute those defaults, while isSet reports only values that were set explicitly. Subclasses
 * chain their own property handling onto isSet, getImpl and setImpl and fall through to this class
 * for these four properties.
 */
package com.raldaro.forge.ui.core.module.trackers;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.services.task.QueueType;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CustomizableTrackerDefinition extends TrackerDefinition
{
    protected static final Boolean USER_CANCELLABLE_DEFAULT;
    protected static final Boolean SYSTEM_CANCELLABLE_DEFAULT;
    protected static final Structure QUEUE_TYPE_DEFAULT;

    /**
     * The assertions run only when assertions are enabled; otherwise a missing property surfaces
     * as a NullPointerException at getDefaultValue during class initialisation.
     */
    static
    {
        final Type type = NamespaceLoader.getType("CustomizableTracker");

        final Property userCancellable = type.getProperty("userCancellable");
        assert userCancellable != null : "Property userCancellable not found";

        final Property systemCancellable = type.getProperty("systemCancellable");
        assert systemCancellable != null : "Property systemCancellable not found";

        final Property queueType = type.getProperty("queueType");
        assert queueType != null : "Property queueType not found";

        //noinspection ConstantConditions
        USER_CANCELLABLE_DEFAULT = (Boolean) userCancellable.getDefaultValue();

        //noinspection ConstantConditions
        SYSTEM_CANCELLABLE_DEFAULT = (Boolean) systemCancellable.getDefaultValue();

        //noinspection ConstantConditions
        QUEUE_TYPE_DEFAULT = (Structure) queueType.getDefaultValue();
    }

    /**
     * Null means unset; readers fall back to the class-wide defaults.
     */
    protected Boolean userCancellable;
    protected Boolean systemCancellable;
    protected String queueName;
    protected Structure queueType;

    protected CustomizableTrackerDefinition(@NotNull Type type)
    {
        super(type);
    }

    protected CustomizableTrackerDefinition(@NotNull Type type, @NotNull String name)
    {
        super(type, name);
    }

    /**
     * Returns value unless it is null, so an explicit setting overrides the class-wide default.
     */
    protected static <T> @NotNull T getWithDefault(@Nullable final T value, @NotNull final T defaultValue)
    {
        return (value == null) ? defaultValue : value;
    }

    public boolean isUserCancellable()
    {
        // The result is unboxed, so an unset field relies on a non-null declared default.
        return getWithDefault(userCancellable, USER_CANCELLABLE_DEFAULT);
    }

    public boolean isSystemCancellable()
    {
        return getWithDefault(systemCancellable, SYSTEM_CANCELLABLE_DEFAULT);
    }

    public @Nullable String getQueueName()
    {
        return queueName;
    }

    public @NotNull QueueType getQueueType()
    {
        // The queue type structure holds the enum constant's name under its value entry, which is
        // handed to QueueType.valueOf.
        final Structure value = getWithDefault(queueType, QUEUE_TYPE_DEFAULT);
        final String string = (String) value.get("value");
        assert string != null : "The value should not be null";
        return QueueType.valueOf(string);
    }

    @Override
    public boolean isSet(@NotNull final Property property)
    {
        final String propertyName = property.getName();

        if ("userCancellable".equals(propertyName))
        {
            // isSet reflects only explicit settings, while getImpl reports defaults, so a property
            // can read a value yet still count as unset.
            return userCancellable != null;
        }
        else if ("systemCancellable".equals(propertyName))
        {
            return systemCancellable != null;
        }
        else if ("queueName".equals(propertyName))
        {
            return queueName != null;
        }
        else if ("queueType".equals(propertyName))
        {
            return queueType != null;
        }
        else
        {
            return super.isSet(property);
        }
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale)
    {
        if ("userCancellable".equals(propertyName))
        {
            return getWithDefault(userCancellable, USER_CANCELLABLE_DEFAULT);
        }
        else if ("systemCancellable".equals(propertyName))
        {
            return getWithDefault(systemCancellable, SYSTEM_CANCELLABLE_DEFAULT);
        }
        else if ("queueName".equals(propertyName))
        {
            // The queue name has no default and reads as null until set.
            return queueName;
        }
        else if ("queueType".equals(propertyName))
        {
            return getWithDefault(queueType, QUEUE_TYPE_DEFAULT);
        }
        else
        {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value)
    {
        if ("userCancellable".equals(propertyName))
        {
            // Setting null clears the explicit value, so later reads fall back to the default.
            userCancellable = (Boolean) value;
        }
        else if ("systemCancellable".equals(propertyName))
        {
            systemCancellable = (Boolean) value;
        }
        else if ("queueName".equals(propertyName))
        {
            queueName = (String) value;
        }
        else if ("queueType".equals(propertyName))
        {
            queueType = (Structure) value;
        }
        else
        {
            super.setImpl(property, propertyName, value);
        }
    }
}
