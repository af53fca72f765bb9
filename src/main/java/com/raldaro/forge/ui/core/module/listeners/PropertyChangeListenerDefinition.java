/*
 * Describes a listener for changes of one named property, optionally narrowed by a path of further
 * names below it. getSummary and toString join the property name and path with dots, and isSet,
 * getImpl and setImpl expose both values as properties. getParameters ignores the target type and
 * always returns the parameters of the standard writable type's "propertyChanged" event, so every
 * listener of this kind compiles against the same parameters.
 */
package com.raldaro.forge.ui.core.module.listeners;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.Constants;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyChangeListenerDefinition extends ListenerDefinition
{
    /** the type */
    public static final Type TYPE = NamespaceLoader.getType("PropertyChangeListener");
    /** the list type */
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(TYPE));

    private String propertyName;
    /**
     * A null path and an empty path are treated the same throughout: each gives the no-path
     * summary, isSet reports the path as unset, and toString appends nothing.
     */
    private DataList<String> path;

    public PropertyChangeListenerDefinition()
    {
        super(TYPE);
    }

    public PropertyChangeListenerDefinition(@NotNull String propertyName, @Nullable DataList<String> path,
                                            @Nullable String script)
    {
        super(TYPE, script);
        this.propertyName = propertyName;
        this.path = path;
    }

    public PropertyChangeListenerDefinition(@NotNull String propertyName, @Nullable DataList<String> path,
                                            @NotNull CodeBlock code)
    {
        super(TYPE, code);
        this.propertyName = propertyName;
        this.path = path;
    }

    public @NotNull String getPropertyName()
    {
        return propertyName;
    }

    public @Nullable DataList<String> getPath()
    {
        return path;
    }

    @Override
    public @NotNull String getSummary(@NotNull Locale locale)
    {
        // With property "x" and path ["a", "b"], the summary receives "x" and "a.b"; with no path
        // it receives only "x", under a different key.
        if (path == null || path.isEmpty())
        {
            return Constants.I18N.getString(locale, "propertyChangeListenerSummaryNoPath", propertyName);
        }
        return Constants.I18N.getString(locale, "propertyChangeListenerSummary", propertyName, StringUtils.join(path, '.'));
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
        // Using the same example, with no container this builds "changeListener(x.a.b)".
        sb.append("changeListener(").append(propertyName);
        if (path != null)
        {
            for (String item: path)
            {
                sb.append('.').append(item);
            }
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public boolean isSet(@NotNull Property property)
    {
        // An empty list counts as unset here, not just null; every other property falls through to
        // the base implementation.
        if ("path".equals(property.getName()))
        {
            return path != null && !path.isEmpty();
        }
        return super.isSet(property);
    }

    @Override
    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale)
    {
        if ("propertyName".equals(name))
            return propertyName;
        else if ("path".equals(name))
            return path;
        return super.getImpl(property, name, locale);
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value)
    {
        if ("propertyName".equals(name))
            propertyName = (String)value;
        else if ("path".equals(name))
        {
            // The cast is unchecked, so the element type of the incoming list is not verified at
            // this point.
            DataList<String> tmp = (DataList<String>)value;
            path = tmp;
        }
        else
            super.setImpl(property, name, value);
    }

    @Override
    public @NotNull List<? extends Parameter> getParameters(@NotNull Type targetType)
    {
        // The assert runs only when assertions are enabled; without them a missing event would
        // surface as a NullPointerException on the next line.
        Event event = StandardType.WRITABLE.getEvent("propertyChanged");
        assert event != null : "propertyChanged event not found";
        return event.getParameters();
    }
}
