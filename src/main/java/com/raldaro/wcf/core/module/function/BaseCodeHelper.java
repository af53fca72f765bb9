/*
 * Base for the helper objects given to module code, built around one component context of type T.
 * It answers user and locale questions from that context, looks up types and static instances in
 * TypeRegistry, and creates writable data objects through the registered factory. Subclasses run
 * functions and queries by fully qualified id through invokeFunctionInternal and
 * invokeQueryInternal. Both paths turn a null argument array into an empty list with
 * createArgsList before calling FunctionManager or QueryManager.
 */
package com.raldaro.wcf.core.module.function;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.data.factory.Storage;
import com.raldaro.wcf.core.data.factory.WritableDataObjectFactory;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.timerange.TimeRangeUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.datasupport.wcfdo.TypeWrapper;
import com.raldaro.wcf.publicapi.code.CodeHelper;
import com.raldaro.wcf.publicapi.code.FunctionInvocationException;
import com.raldaro.wcf.services.Registry;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCodeHelper<T extends ComponentContext> implements CodeHelper {

    private static final Log LOG = LogFactory.getLog(ModuleCodeHelper.class);

    /**
     * Fetched once from Registry when the class loads and shared by every helper.
     */
    private static final WritableDataObjectFactory FACTORY = Registry.getInstance(WritableDataObjectFactory.class);
    protected final T componentContext;

    protected BaseCodeHelper(@NotNull final T componentContext) {
        this.componentContext = componentContext;
    }

    @NotNull
    public Locale getLocale() {
        // getLocale requires a user, while getUserLocale below does no such check.
        if (hasUser()) {
            return componentContext.getLocale();
        } else {
            throw new IllegalStateException("Invocation of getLocale() method is not supported in this context");
        }
    }

    @NotNull
    public Locale getUserLocale() {
        return componentContext.getUserLocale();
    }

    @NotNull
    public String getUserModuleName() {
        return componentContext.getUserModuleName();
    }

    @NotNull
    public String getUser() {
        return componentContext.getUser();
    }

    protected boolean hasUser() {
        // Detects a user by calling getUser. An IllegalStateException from the context means there
        // is none; any other exception propagates.
        try {
            componentContext.getUser();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @NotNull
    public DataObject createTimeRange(@NotNull final String timeRange) throws ParseException {
        return TimeRangeUtils.decodeTimeRange(timeRange);
    }

    @Nullable
    public Type getType(@NotNull final String name) {
        return TypeRegistry.getType(name);
    }

    public boolean isAssignableFrom(@Nullable final Object superType, @Nullable final Object subType) {
        // A null in either argument gives false without any lookup. Each non-null argument is
        // turned into a Type by getTypeArgument, which throws for unsupported kinds.
        return superType != null && subType != null &&
                TypeSupport.isAssignableFrom(getTypeArgument("superType", superType),
                                             getTypeArgument("subType", subType));
    }

    @Nullable
    public DataObject getStaticInstance(@NotNull final String typeName, @NotNull final String keyString) {
        final Type type = TypeRegistry.getType(typeName);
        // An unknown type name gives null rather than an exception.
        return (type == null) ? null : type.getInstance(keyString);
    }

    public WritableDataObject createDataObject(final String typeName, final String storageName, final String keyString) {

        // A null type name, a null storage name and an unknown type name are each rejected with
        // IllegalArgumentException before the factory is called. keyString is passed on as given,
        // null included.
        if (typeName == null) {
            throw new IllegalArgumentException("The type name may not be null");
        }

        if (storageName == null) {
            throw new IllegalArgumentException("The storage may not be null");
        }

        final Type type = TypeRegistry.getType(typeName);

        if (type == null) {
            throw new IllegalArgumentException("Type not found: " + typeName);
        }

        return FACTORY.create(componentContext, type, Storage.valueOf(storageName), keyString);
    }

    public void checkIfCancelled() {
        componentContext.checkIfCancelled();
    }

    @NotNull
    protected static List<?> createArgsList(final Object[] arguments, final boolean function, final String id) {
        final List<?> argsList;
        // Varargs make two cases look alike. invoke(id) gives an empty array and a list of size
        // zero, while invoke(id, (Object[]) null) arrives here as null, is treated the same and is
        // also logged. new Object[]{null} gives a list holding one null.
        if (arguments == null) {
            LOG.warn("null argument received when invoking "
                    + (function ? "function" : "query") + " id=" + id +
                    ". Treating it to mean no arguments. The proper way to do this "
                    + "is to pass no arguments at all. To pass one null item, pass "
                    + "an array containing one null item.");
            argsList = Collections.emptyList();
        } else {
            // Arrays.asList returns a fixed-size view backed by the caller's array, not a copy.
            argsList = Arrays.asList(arguments);
        }
        return argsList;
    }

    @Nullable
    protected Object invokeFunctionInternal(@NotNull final String fullyQualifiedID,
                                            @Nullable final TimeRange timeRange,
                                            final Object... arguments) throws FunctionInvocationException {

        // A null id fails here with FunctionInvocationException, while invokeQueryInternal uses
        // IllegalArgumentException for the same case.
        if (fullyQualifiedID == null) {
            throw new FunctionInvocationException("fully qualified ID may not be null");
        }

        try {

            final Function function = ModuleManager.getFunction(fullyQualifiedID);
            final List<?> argsList = createArgsList(arguments, true, fullyQualifiedID);

            // timeRange may be null and is passed to FunctionManager as it is. No helper factory
            // is passed, unlike the background tracker's call.
            return FunctionManager.getResult(function, argsList, componentContext, timeRange);

        } catch (DefinitionNotFoundException e) {
            // Only a missing definition is wrapped, with the id in the message; other exceptions
            // from getResult propagate unchanged.
            final String msg = "Function not found:" + fullyQualifiedID;
            LOG.debug(msg, e);
            throw new FunctionInvocationException(msg, e);
        }
    }

    @Nullable
    protected List<?> invokeQueryInternal(@NotNull final String fullyQualifiedID,
                                          @NotNull final SpecificTimeRange specificTimeRange,
                                          final Object... arguments) throws DataSourceException {
        if (fullyQualifiedID == null) {
            throw new IllegalArgumentException("fully qualified ID may not be null");
        }

        // Unlike the function path, failures from getQuery and getResults are not caught or
        // wrapped here.
        final Query query = QueryManager.getQuery(fullyQualifiedID);

        final List<?> argsList = createArgsList(arguments, false, fullyQualifiedID);

        return QueryManager.getResults(componentContext, query, specificTimeRange, argsList);
    }

    @Nullable
    private static Type getTypeArgument(@NotNull final String name, @NotNull final Object value) {
        // A Type is accepted as it is, a TypeWrapper is unwrapped, and a String is looked up by
        // name, where an unknown name may yield null. An Integer such as 5 throws
        // IllegalArgumentException naming the parameter, for example 'superType'.
        if (value instanceof Type) {
            return (Type) value;
        } else if (value instanceof TypeWrapper) {
            return ((TypeWrapper) value).getWrappedType();
        } else if (value instanceof String) {
            return TypeRegistry.getType((String) value);
        } else {
            throw new IllegalArgumentException("The value for the parameter '" + name +
                    "' must be either a type, a type data object or a string");
        }
    }
}
