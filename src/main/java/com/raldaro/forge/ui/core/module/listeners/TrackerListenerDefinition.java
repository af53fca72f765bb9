/*
 * Describes a listener tied to a named property of the target type, together with a second child
 * name. Both names are required properties exposed through getImpl/setImpl, and setImpl rejects
 * null for either one. getParameters looks the name up among the target type's properties and
 * declares a single "data" parameter. That parameter's type is the property's result type when the
 * property is a TrackerDefinition, and the standard object type otherwise.
 */
package com.raldaro.forge.ui.core.module.listeners;

import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.Constants;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerListenerDefinition extends ListenerDefinition
{
    /** the type */
    public static final Type TYPE = NamespaceLoader.getType("TrackerListener");

    private String name;
    /**
     * Carried into the summary and the property accessors, but not into toString or getParameters.
     */
    private String childName;

    public TrackerListenerDefinition()
    {
        super(TYPE);
    }

    public TrackerListenerDefinition(@NotNull String name, @NotNull String childName, @Nullable String script)
    {
        super(TYPE, script);
        this.name = name;
        this.childName = childName;
    }

    public TrackerListenerDefinition(@NotNull String name, @NotNull String childName, @NotNull CodeBlock code)
    {
        super(TYPE, code);
        this.name = name;
        this.childName = childName;
    }

    public @NotNull String getName()
    {
        return name;
    }

    public @NotNull String getChildName()
    {
        return childName;
    }

    @Override
    public @NotNull String getSummary(@NotNull Locale locale)
    {
        return Constants.I18N.getString(locale, "trackerListenerSummary", name, childName);
    }

    @Override
    public <T> T accept(@NotNull ListenerDefinitionVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(80);
        if (container != null)
            sb.append(container.getResolvablePath()).append('.');
        // Only the name is printed, so two listeners that differ only in child name have the same
        // text; for example, "orders" gives "trackerListener(orders)".
        return sb.append("trackerListener(").append(name).append(')').toString();
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        if ("name".equals(propertyName))
        {
            return name;
        }
        // The previous branch returns, so a plain if here behaves like an else-if.
        if ("childName".equals(propertyName))
        {
            return childName;
        }
        return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        if ("name".equals(propertyName))
        {
            if (value == null)
            {
                throw new IllegalArgumentException("name is required and may not be null");
            }
            name = (String)value;
        }
        else if ("childName".equals(propertyName))
        {
            // The same null rule applies as for the name, keeping both getters' non-null contracts
            // once values are set through properties.
            if (value == null)
            {
                throw new IllegalArgumentException("childName is required and may not be null");
            }
            childName = (String)value;
        }
        else
        {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public @NotNull List<? extends Parameter> getParameters(@NotNull Type targetType)
    {
        // If the target type has no property with this name, the instanceof test fails on null and
        // the parameter falls back to the standard object type.
        Property property = targetType.getProperty(name);
        Type trackerType = property instanceof TrackerDefinition ?
            ((TrackerDefinition)property).getResultType() :
            StandardType.OBJECT;
        // A new immutable one-element list is built on each call, so its type follows the current
        // property lookup.
        return Collections.singletonList(new StandardParameter("data", trackerType, true));
    }
}
