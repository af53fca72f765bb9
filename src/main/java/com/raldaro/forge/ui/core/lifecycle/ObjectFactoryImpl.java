/*
 * Supplies the runtime's implementations for the ObjectFactory base class. initialize installs one
 * as the shared instance and shutdown clears it. Objects are built from their types by
 * ObjectReader, and lists and maps carry parameterized LIST or MAP types. User configurations are
 * looked up in the context's user namespace and created when absent. Session objects are cached as
 * session attributes, and site namespaces come from the storage service.
 */
package com.raldaro.forge.ui.core.lifecycle;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.ObjectFactory;
import com.raldaro.forge.ui.core.beans.BeanWrapper;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.context.RuntimeContext;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.HashDataMap;
import com.raldaro.forge.ui.core.data.SimpleWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.configurations.Configuration;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.services.StorageService;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ObjectFactoryImpl extends ObjectFactory {
    /**
     * Looked up once at class load, so the Registry must already provide a StorageService when
     * this class is first touched.
     */
    private static final StorageService STORAGE_SERVICE = Registry.getInstance(StorageService.class);
    /**
     * Resolved at class load and used only by the assertion in loadUserObjectImpl.
     */
    private static final StandardType CONFIGURATION = NamespaceLoader.getType("Configuration"); //$NON-NLS-1$

    public static void initialize() {
        instance = new ObjectFactoryImpl();
    }

    public static void shutdown() {
        instance = null;
    }

    /*
     * @inheritDoc
     */
    @NotNull
    protected <T> T createObjectImpl(@NotNull final Type type) {
        try {
            // Any exception from creation, checked or not, is rethrown as IllegalStateException
            // naming the type; the cast is unchecked, so a wrong T fails only at the caller.
            return (T) ObjectReader.createObject(type);
        } catch (final Exception exp) {
            throw new IllegalStateException("Error creating instance of " + type, exp); //$NON-NLS-1$
        }
    }

    @NotNull
    protected <E> DataList<E> createDataListImpl(@NotNull final Type itemType) {
        // The list's own type is LIST constructed with the item type as its single argument, so
        // the list carries its element type.
        return new ArrayDataList<E>(StandardType.LIST.construct(new TypeArgument(itemType)));
    }

    @NotNull
    protected <K, V> Map<K, V> createDataMapImpl(@NotNull final Type keyType, @NotNull final Type valueType) {
        // Arguments are passed key first, then value, matching MAP's two type parameters.
        return new HashDataMap<K, V>(StandardType.MAP.construct(new TypeArgument(keyType), new TypeArgument(valueType)));
    }

    /*
     * @inheritDoc
     */
    @NotNull
    @Override
    protected Configuration loadUserObjectImpl(@NotNull final Type type, @NotNull final String id) {
        // Checked only when assertions are enabled; otherwise any type passes and the cast below
        // may fail instead.
        assert CONFIGURATION.isAssignableFrom(type) : "The type '" + type + "' should extend '" + CONFIGURATION + '\''; //$NON-NLS-1$ //$NON-NLS-2$

        final Namespace userNamespace = ContextManager.getContext().getUserNamespace();
        // An object already stored under id is returned as is, whatever type was requested; a
        // non-Configuration there throws ClassCastException.
        Configuration object = (Configuration) userNamespace.getObject(id);

        if (object == null) {
            try {
                object = (Configuration) ObjectReader.createObject(type);
            } catch (final Exception exp) {
                throw new IllegalStateException("Error creating instance of '" + type + '\'', exp); //$NON-NLS-1$
            }

            // A new configuration gets its name and namespace set, but this method does not itself
            // add it to the user namespace.
            object.set("name", id); //NON-NLS
            object.set("namespace", userNamespace); //NON-NLS
        }

        return object;
    }

    /*
     * @inheritDoc
     */
    @NotNull
    protected Object loadSessionObjectImpl(@NotNull final Type type, @NotNull final String id) {
        final RuntimeContext context = ContextManager.getContext();
        Object object = context.getSessionAttribute(id);

        if (object == null) {
            // Structures are tested before lists, and the new object is stored so later calls with
            // the same id get this same instance whatever type they pass.
            if (StandardType.STRUCTURE.isAssignableFrom(type)) {
                object = new SimpleWritable(type);
                context.setSessionAttribute(id, object);
            } else if (StandardType.LIST.isAssignableFrom(type)) {
                object = new ArrayDataList<Object>(type);
                context.setSessionAttribute(id, object);
            } else {
                // Types that are neither structures nor lists are rejected and nothing is stored.
                throw new IllegalArgumentException("Unknown type: " + type); //$NON-NLS-1$
            }
        }

        return object;
    }

    /*
     * @inheritDoc
     */
    protected void removeSessionObjectImpl(@NotNull final String id) {
        ContextManager.getContext().removeSessionAttribute(id);
    }

    /*
     * @inheritDoc
     */
    @NotNull
    protected Namespace getSiteNamespaceImpl(@NotNull final String id) {
        return STORAGE_SERVICE.getSiteNamespace(id);
    }

    /*
     * @inheritDoc
     */
    @Nullable
    protected <T> T wrapJavaBeanImpl(@NotNull final Type type, @Nullable final Object javaBean) {
        // The cast is unchecked, so a mismatch between T and the wrapper surfaces only at the
        // caller.
        return (T) BeanWrapper.wrap(type, javaBean);
    }

}
