/*
 * Describes a listener identified by a name whose script receives exactly one parameter,
 * "exception", of the standard throwable type. The name is exposed as the "name" property through
 * getImpl/setImpl and shown by getSummary and toString. getParameters returns one shared list that
 * does not depend on the target type.
 */
package com.raldaro.forge.ui.core.module.listeners;

import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.Constants;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerFailedListenerDefinition extends ListenerDefinition
{
    /** the type */
    public static final Type TYPE = NamespaceLoader.getType("TrackerFailedListener");

    /**
     * Built once and shared by every instance; Collections.singletonList returns an immutable
     * list, so callers of getParameters cannot change it.
     */
    private static final List<StandardParameter> PARAMETERS =
        Collections.singletonList(new StandardParameter("exception", StandardType.THROWABLE, true));

    /**
     * This is null after the no-argument constructor until setImpl assigns it; the constructor
     * taking a name does not check that name for null.
     */
    private String name;

    public TrackerFailedListenerDefinition()
    {
        super(TYPE);
    }

    public TrackerFailedListenerDefinition(@NotNull String name, @Nullable String script)
    {
        super(TYPE, script);
        this.name = name;
    }

    public @NotNull String getName()
    {
        return name;
    }

    @Override
    public @NotNull String getSummary(@NotNull Locale locale)
    {
        return Constants.I18N.getString(locale, "trackerFailedListenerSummary", name);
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
        // For example, the name "load" with no container gives "trackerFailedListener(load)".
        return sb.append("trackerFailedListener(").append(name).append(')').toString();
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        if ("name".equals(propertyName))
        {
            return name;
        }
        return super.getImpl(property, propertyName, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        if ("name".equals(propertyName))
        {
            // Rejecting null through the property path keeps the field consistent with getName's
            // non-null contract once a value has been set here.
            if (value == null)
            {
                throw new IllegalArgumentException("name is required and may not be null");
            }
            name = (String)value;
        }
        else
        {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public @NotNull List<? extends Parameter> getParameters(@NotNull Type targetType)
    {
        // The same list object is returned whatever the target type.
        return PARAMETERS;
    }
}
