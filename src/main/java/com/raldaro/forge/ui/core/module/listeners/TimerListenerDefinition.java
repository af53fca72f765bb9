/*
 * Describes a listener driven by a timer and configured by one integer interval. The interval is
 * exposed as the "interval" property through getImpl/setImpl and shown by getSummary and toString.
 * getParameters always returns an empty list, so a script compiled for this listener gets no
 * declared parameters.
 */
package com.raldaro.forge.ui.core.module.listeners;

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

public class TimerListenerDefinition extends ListenerDefinition
{
    /** the type */
    public static final Type TYPE = NamespaceLoader.getType("TimerListener");

    /**
     * This stays 0 after the no-argument constructor until setImpl assigns it.
     */
    private int interval;

    public TimerListenerDefinition()
    {
        super(TYPE);
    }

    public TimerListenerDefinition(int interval, @NotNull String script)
    {
        super(TYPE, script);
        this.interval = interval;
    }

    public TimerListenerDefinition(int interval, @NotNull CodeBlock code)
    {
        super(TYPE, code);
        this.interval = interval;
    }

    public int getInterval()
    {
        return interval;
    }

    @Override
    public @NotNull String getSummary(@NotNull Locale locale)
    {
        return Constants.I18N.getString(locale, "timerListenerSummary", interval);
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
        // For example, an interval of 500 with no container gives "timerListener(500)".
        return sb.append("timerListener(").append(interval).append(')').toString();
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        if ("interval".equals(propertyName))
        {
            // The primitive is autoboxed to an Integer, because getImpl returns Object.
            return interval;
        }
        return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        if ("interval".equals(propertyName))
        {
            // The field is a primitive int, so null has to be rejected explicitly; unboxing null
            // in the cast below would otherwise throw a NullPointerException.
            if (value == null)
            {
                throw new IllegalArgumentException("interval is required and may not be null");
            }
            // A value that is not an Integer throws ClassCastException here.
            interval = (Integer)value;
        }
        else
        {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public @NotNull List<? extends Parameter> getParameters(@NotNull Type targetType)
    {
        return Collections.emptyList();
    }
}
