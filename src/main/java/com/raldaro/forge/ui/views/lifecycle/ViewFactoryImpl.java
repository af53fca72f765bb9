/*
 * Builds view instances from type definitions and installs itself as the shared view factory
 * through setup and shutdown. createImpl resolves the entity definition, compiles it, and returns
 * an ErrorView if it is invalid. Otherwise it dispatches on the type's "factory" value: "native"
 * builds the type's own class by reflection, and the other names build one of the fixed custom
 * view classes. Reflected constructors are cached per resolvable path in a static map.
 */
package com.raldaro.forge.ui.views.lifecycle;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ConstructedType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.views.base.ErrorView;
import com.raldaro.forge.ui.views.custom.BaseCustomView;
import com.raldaro.forge.ui.views.custom.CollapsibleWidget;
import com.raldaro.forge.ui.views.custom.CustomWidget;
import com.raldaro.forge.ui.views.custom.DialogView;
import com.raldaro.forge.ui.views.custom.Toolbar;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * An implementation of the ViewFactory that instantiates the View instances from the View definitions.
 */
public class ViewFactoryImpl extends ViewFactory
{
    private static final Log LOG = LogFactory.getLog(ViewFactoryImpl.class);
    /**
     * Parameter types a native view class must declare as a public constructor, in this order. The
     * newInstance call below passes type, name and parent to match.
     */
    private static final Class<?>[] NATIVE_TYPES = new Class<?>[] { Type.class, String.class, Container.class };

    /**
     * Filled on the first native creation of each resolvable path. Nothing removes entries, so the
     * cache outlives shutdown.
     */
    private static final Map<String, Constructor<? extends View>> NATIVE_CONSTRUCTORS = new HashMap<>();

    /**
     * Installs a new factory instance.
     */
    public static void setup()
    {
        // Replaces any factory already installed.
        instance = new ViewFactoryImpl();
    }

    public static void shutdown()
    {
        // Only clears the installed factory; the constructor cache is kept.
        instance = null;
    }

    /**
     * @see com.raldaro.forge.ui.core.runtime.ViewFactory#createImpl(java.lang.String, com.raldaro.forge.ui.core.entities.Container, com.raldaro.forge.data.Type)
     */
    @NotNull
    protected View createImpl(@NotNull final String name, @NotNull final Container parent,
        @NotNull final Type type)
    {
        // Get the UI definition that is meant for this view.
        final EntityDefinition entityDefinition = type instanceof ConstructedType
            ? (EntityDefinition) type.getSuperType()
            : (EntityDefinition) type;
        // Checked only when assertions are enabled. A definition of the wrong class already fails
        // at the casts above with a ClassCastException.
        assert entityDefinition != null : "The view definition should not be null";
        // Compiled on every creation, before its validity is read.
        entityDefinition.compile(LOG);

        if (!entityDefinition.isValid())
            return new ErrorView(name, parent);

        // Create the view.
        final String resolvablePath = type.getResolvablePath();
        final String factory = (String) type.get("factory");
        // The string comes first, so a missing factory value falls through to the final else and
        // throws with "null" in the message.
        if ("native".equals(factory))
        {
            try
            {
                Constructor<? extends View> nativeConstructor = NATIVE_CONSTRUCTORS.get(resolvablePath);
                if (nativeConstructor == null)
                {
                    // asSubclass and getConstructor throw if the class is not a View or lacks the
                    // constructor. The catch turns that into an ErrorView, and nothing is cached,
                    // so the lookup is retried on each creation.
                    final Class<? extends View> viewClass = type.getInstanceClass().asSubclass(View.class);
                    nativeConstructor = viewClass.getConstructor(NATIVE_TYPES);
                    NATIVE_CONSTRUCTORS.put(resolvablePath, nativeConstructor);
                }

                return nativeConstructor.newInstance(type, name, parent);
            }
            catch (final Exception e)
            {
                LOG.warn("Error creating instance of " + resolvablePath, e);
            }
            return new ErrorView(name, parent);
        }
        else if ("custom".equals(factory))
        {
            return new CustomWidget(type, name, parent);
        }
        else if ("dialog".equals(factory))
        {
            return new DialogView(type, name, parent);
        }
        else if ("extensible".equals(factory))
        {
            // Extensible and collapsible views need initialize() called after construction, before
            // they are returned.
            final BaseCustomView view = new BaseCustomView(type, name, parent);
            view.initialize();
            return view;
        }
        else if ("collapsible".equals(factory))
        {
            final CollapsibleWidget collapsibleWidget = new CollapsibleWidget(type, name, parent);
            collapsibleWidget.initialize();
            return collapsibleWidget;
        }
        else if ("toolbar".equals(factory))
        {
            return new Toolbar(type, name, parent);
        }
        else
            throw new IllegalStateException("Unknown factory name: " + factory);
    }
}
