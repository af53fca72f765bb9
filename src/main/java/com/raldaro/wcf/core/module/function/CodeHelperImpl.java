/*
 * Gives compiled user code the CodeHelper services by forwarding to a component context and an
 * optional module. Locale, user and cancellation calls go straight to the context. The resource
 * bundle is loaded from the module on first use and then cached. Type and instance lookups use
 * TypeRegistry, and new data objects come from a factory shared by every instance. Subclasses run
 * functions and queries through invokeFunctionInternal and invokeQueryInternal, which resolve the
 * definition by fully qualified ID, turn the argument array into a list with createArgsList and
 * evaluate it against the same context.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.data.factory.Storage;
import com.raldaro.wcf.core.data.factory.WritableDataObjectFactory;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.publicapi.code.CodeHelper;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.services.Registry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allow an implementation of {@link com.raldaro.wcf.publicapi.code.CodeHelper} to
 * be used in compiled code.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class CodeHelperImpl<T extends ComponentContext> implements CodeHelper {
    private static final Log LOG = LogFactory.getLog(CodeHelperImpl.class);

    /**
     * May be null; getResourceBundle is the only reader and checks for that.
     */
    private final Module module;
    protected final T componentContext;

    /**
     * Lazily filled cache; null until getResourceBundle succeeds, and subclasses can see it
     * directly.
     */
    protected ResourceBundle resourceBundle;

    /**
     * Resolved from Registry once, when the class is initialised, and shared by all instances.
     */
    private static final WritableDataObjectFactory FACTORY =
        Registry.getInstance(WritableDataObjectFactory.class);


    protected CodeHelperImpl(@Nullable final Module module, @NotNull final T componentContext) {
        this.module = module;
        this.componentContext = componentContext;
    }


    /**
     * Retrieve the locale of the server.
     *
     * @return A Locale object representing the locale of the server.
     */
    @NotNull
    @Override
    public Locale getLocale() {
        return this.componentContext.getLocale();
    }


    /**
     * This method will return the Locale for the Current user.
     *
     * @return a Locale object representing the locale of the current user
     */
    @NotNull
    @Override
    public Locale getUserLocale() {
        return this.componentContext.getUserLocale();
    }


    /**
     * @return The user-code friendly name of the module that defines the context
     * user.
     */
    @NotNull
    @Override
    public String getUserModuleName() {
        return this.componentContext.getUserModuleName();
    }


    @NotNull
    @Override
    public String getUser() {
        return this.componentContext.getUser();
    }


    @Nullable
    @Override
    public ResourceBundle getResourceBundle() {
        // Only a non-null bundle is kept, so if the module returns null the lookup is tried again
        // on the next call.
        if (this.resourceBundle == null) {
            if (this.module == null) {
                // Without a module there is nothing to load from, so every call returns null and
                // logs this warning.
                LOG.warn("unable to load resource bundle because current module is not set yet on function, " + "try saving the function first");
                return null;
            }
            // Uses the context's server locale, not the user locale, and whichever bundle is
            // loaded first is reused afterwards.
            this.resourceBundle = this.module.getPublicResourceBundle(this.componentContext.getLocale());
        }
        return this.resourceBundle;
    }


    @Nullable
    @Override
    public Type getType(@NotNull final String externalValueString) {
        return TypeRegistry.getType(externalValueString);
    }


    @Nullable
    @Override
    public DataObject getStaticInstance(@NotNull final String typeExternalValueString, @NotNull final String dataObjectExternalValueString) {
        final Type type = TypeRegistry.getType(typeExternalValueString);
        // Yields null for an unknown type name; otherwise the instance lookup is left to the type.
        return type == null ? null : type.getInstance(dataObjectExternalValueString);
    }


    @Override
    public WritableDataObject createDataObject(final String typeExternalValueString, final String storage, final String externalValueString) {
        // Both checks reject null inputs with a clear message before any registry or factory work
        // is done.
        if (typeExternalValueString == null) {
            throw new IllegalArgumentException("The type name may not be null");
        }

        if (storage == null) {
            throw new IllegalArgumentException("The storage may not be null");
        }

        final Type type = TypeRegistry.getType(typeExternalValueString);

        // An unknown type name is reported as an argument error and is not passed to the factory.
        if (type == null) {
            throw new IllegalArgumentException("Type not found: " + typeExternalValueString);
        }

        // The storage name is converted with Storage.valueOf; externalValueString is passed on
        // unchecked and may be null.
        return FACTORY.create(this.componentContext, type, Storage.valueOf(storage), externalValueString);
    }


    /**
     * Checks whether the execution of the invoking component is to be cancelled.
     */
    @Override
    public void checkIfCancelled() {
        this.componentContext.checkIfCancelled();
    }


    /**
     * Turns the invocation arguments into a list; a null array is treated as no arguments.
     */
    @NotNull
    protected static List<?> createArgsList(final Object[] arguments, final boolean isFunction, final String fqId) {
        final List<?> argList;
        // Calling with no varargs yields an empty array and an empty list, but passing (Object[])
        // null lands here; passing (Object) null yields an array holding one null, which becomes a
        // one-item list.
        if (arguments == null) {
            LOG.warn(new StringBuilder().append("null argument received when invoking ")
                .append(isFunction ? "function" : "query").append(" id=").append(fqId)
                .append(". Treating it to mean no arguments. The proper way to do this ")
                .append("is to pass no arguments at all. To pass one null item, pass ")
                .append("an array containing one null item.").toString());
            argList = Collections.emptyList();
        } else {
            // Arrays.asList is a fixed-size view over the caller's array, not a copy.
            argList = Arrays.asList(arguments);
        }
        return argList;
    }


    protected Object invokeFunctionInternal(@NotNull final String fqId, @Nullable final TimeRange timeRange, final Object... arguments) throws FunctionInvocationException {
        // A null ID is rejected with the checked exception callers already handle.
        if (fqId == null) {
            throw new FunctionInvocationException("fully qualified ID may not be null");
        }

        // A DefinitionNotFoundException from the lookup or the call is rethrown as
        // FunctionInvocationException, keeping it as the cause.
        try {
            final Function function = ModuleManager.getFunction(fqId);
            final List<?> argsList = createArgsList(arguments, true, fqId);
            // timeRange may be null and is passed to FunctionManager as it is.
            return FunctionManager.getResult(function, argsList, this.componentContext, timeRange);
        } catch (final DefinitionNotFoundException e) {
            throw new FunctionInvocationException("Function not found", e);
        }
    }


    protected List<?> invokeQueryInternal(@NotNull final String fqId, @NotNull final SpecificTimeRange specificTimeRange, final Object... arguments) throws DataSourceException {
        // Unlike the function path, a null query ID raises IllegalArgumentException.
        if (fqId == null) {
            throw new IllegalArgumentException("fully qualified ID may not be null");
        }

        // No exception is caught here, so DataSourceException from the lookup or from getResults
        // reaches the caller unchanged.
        final Query query = QueryManager.getQuery(fqId);
        final List<?> argsList = createArgsList(arguments, false, fqId);
        return QueryManager.getResults(this.componentContext, query, specificTimeRange, argsList);
    }

}
