/*
 * Describes a listener bound to a named event, raised either by the target type itself or by the
 * value type of one of its properties. The constructors store the event name and an optional
 * property name. getSummary and toString render both names, and getImpl/setImpl expose them as the
 * "eventName" and "propertyName" properties while every other name goes to the base class.
 * getParameters resolves the event against a target type, and the base class's compile step passes
 * that result to the compiler as the script's parameters.
 */
package com.raldaro.forge.ui.core.module.listeners;

import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.Constants;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventListenerDefinition extends ListenerDefinition
{
    /** the type */
    public static final Type TYPE = NamespaceLoader.getType("EventListener");

    private String eventName;
    /**
     * When null, the event is looked up on the target type itself rather than on a property's
     * value type.
     */
    private String propertyName;

    public EventListenerDefinition()
    {
        super(TYPE);
    }

    public EventListenerDefinition(@NotNull String eventName, @Nullable String propertyName, @Nullable String script)
    {
        super(TYPE, script);
        this.eventName = eventName;
        this.propertyName = propertyName;
    }

    public EventListenerDefinition(@NotNull String eventName, @Nullable String propertyName, @NotNull CodeBlock code)
    {
        super(TYPE, code);
        this.eventName = eventName;
        this.propertyName = propertyName;
    }

    public @NotNull String getEventName()
    {
        return eventName;
    }

    public @Nullable String getPropertyName()
    {
        return propertyName;
    }

    @Override
    public @NotNull String getSummary(@NotNull Locale locale)
    {
        // A null property name selects the shorter message key, which takes only the event name as
        // its argument.
        if (propertyName == null)
        {
            return Constants.I18N.getString(locale, "eventListenerSummary", eventName);
        }
        return Constants.I18N.getString(locale, "eventListenerSummaryWithProperty", eventName, propertyName);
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
        // The container is set only through setContainer, so before that the text has no type path
        // prefix; for example, property "model" and event "changed" give
        // "eventListener(model.changed)".
        if (container != null)
            sb.append(container.getResolvablePath()).append('.');
        sb.append("eventListener(");
        if (propertyName != null)
            sb.append(propertyName).append('.');
        sb.append(eventName).append(')');
        return sb.toString();
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale)
    {
        if ("eventName".equals(name))
            return eventName;
        else if ("propertyName".equals(name))
            return propertyName;
        return super.getImpl(property, name, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value)
    {
        // Values are cast to String, so a value of another type throws ClassCastException, while
        // null is accepted and clears the field.
        if ("eventName".equals(name))
            eventName = (String)value;
        else if ("propertyName".equals(name))
            propertyName = (String)value;
        else
            super.setImpl(property, name, value);
    }

    @Override
    public @NotNull List<? extends Parameter> getParameters(@NotNull Type targetType)
    {
        Event event;
        // Each link in the lookup can fail: no such property, a property without a value type, or
        // no such event. Any of these yields an empty list instead of an exception.
        if (propertyName == null)
            event = targetType.getEvent(eventName);
        else
        {
            Property property = targetType.getProperty(propertyName);
            Type valueType = property == null ? null : property.getValueType();
            event = valueType == null ? null : valueType.getEvent(eventName);
        }

        return event == null ? Collections.<Parameter>emptyList() : event.getParameters();
    }
}
