/*
 * Runs a static Java method as a function, with the target class and method names stored as
 * properties. The first invoke turns them into a Method by mapping the function's declared type to
 * a parameter list and checking the return type and modifiers. The resolved Method is cached in a
 * field and reused by later calls until setImpl changes className or methodName, which clears the
 * cache. Failures while resolving or running the method surface as InvocationException, except
 * Errors thrown by the target method, which pass through unchanged.
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.LocalTypeParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TypeUtils;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Function that evaluates a return value based on the result of calling a Java
 * method.
 */
@ConstructorRequiresType
public class JavaFunction extends CodeFunction {

    public static final StandardType TYPE = NamespaceLoader.getType("JavaFunction");

    /**
     * Shared empty parameter list, used when the function has neither type parameters nor
     * parameters, so getMethod looks up a no-argument method.
     */
    private static final Class<?>[] NO_PARAMS = new Class<?>[0];

    private String className;
    private String methodName;
    /**
     * Cache of the resolved method; null means not yet resolved or cleared by a property change.
     * It is assigned only after every check in resolveMethod passes, so a failed resolution is
     * tried again on the next invoke.
     */
    private Method method;

    public JavaFunction(@NotNull final Type type) {
        super(type);
    }

    public JavaFunction(@NotNull final Type type, @NotNull final String name) {
        super(type, name);
    }

    public JavaFunction(@NotNull final Type type, @NotNull final String name, @NotNull final String className,
        @NotNull final String methodName) {

        super(type, name);
        this.className = className;
        this.methodName = methodName;
    }

    public JavaFunction(@NotNull final Type type, @NotNull final String name, @NotNull final String className,
        @NotNull final String methodName, final boolean returnNullable, @Nullable List<String> parameters) {
        super(type, name, returnNullable, parameters);
        this.className = className;
        this.methodName = methodName;
    }

    @Override
    public Object invoke(final Object... arguments) throws InvocationException {
        // Each kind of resolution failure becomes an InvocationException with its own message. An
        // InvocationException raised by resolveMethod's own checks is rethrown before the generic
        // Exception branch can wrap it a second time.
        if (method == null) {
            try {
                resolveMethod();
            } catch (final ClassNotFoundException e) {
                final String errorMessage =
                    "Error loading class \"" + className + "\" for Java Function definition: " + qualifiedName;
                throw new InvocationException(errorMessage, e);
            } catch (final NoSuchMethodException e) { // missing the method, report that
                final String errorMessage = "Method not found: " + e.getMessage();
                throw new InvocationException(errorMessage, e);
            } catch (final InvocationException e) { // just report the found problem
                throw e;
            } catch (final Exception e) {
                throw new InvocationException(e.getMessage(), e);
            }
        }

        try {
            // The receiver is null because resolveMethod accepts only static methods. Reflection
            // errors such as a wrong argument count or type land in the generic Exception branch
            // below.
            return method.invoke(null, arguments);
        } catch (final InvocationTargetException e) {
            // Errors are rethrown as is, other causes get wrapped
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw (Error)cause;
            }

            // If the target exception carries no cause, the InvocationTargetException itself
            // becomes the cause.
            cause = cause != null ? cause : e;
            final String errorMessage = "Error invoking method '" + getMethodName() + "' for Java Function definition: "
                + qualifiedName + " with arguments: " + arrayTypeToString(arguments);
            throw new InvocationException(errorMessage, cause);
        } catch (final Exception e) { // some other exception
            final String errorMessage = "Error invoking method '" + getMethodName()
                + "' for Java Function definition: " + qualifiedName + " with arguments: "
                + arrayTypeToString(arguments);

            throw new InvocationException(errorMessage, e);
        }
    }

    /**
     * Lists the runtime class of each argument for error messages, e.g. {"a", null, 3} gives
     * "[java.lang.String, null, java.lang.Integer]" and an empty array gives "[]".
     */
    @NotNull
    private static String arrayTypeToString(final Object[] arguments) {
        final StringBuilder sb = new StringBuilder(50);
        sb.append("[");
        for (int i = 0; i < arguments.length; i++) {
            final Object argument = arguments[i];
            sb.append(argument != null ? argument.getClass().getName() : "null");
            if (i != arguments.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public void resolveMethod() throws ClassNotFoundException, NoSuchMethodException, InvocationException {
        if (method == null) {
            // The class is loaded through the namespace class loader without being initialized, so
            // its static initializers run only when the method is first invoked.
            final Class<?> aClass = Class.forName(className, false, namespace.getClassLoader());

            final List<LocalTypeParameter> typeParameters = TypeUtils.extractTypeParameters(type);
            final List<TypeArgument> typeArguments = type.getTypeArguments();
            // The function type's first type argument is a type whose own type arguments list the
            // declared parameters; the second type argument, read further down, is the declared
            // return type.
            final List<TypeArgument> params = typeArguments.get(0).getType().getTypeArguments();

            final Class<?>[] parameterTypes; // process type parameters and parameters
            if (typeParameters.isEmpty() && params.isEmpty()) {
                parameterTypes = NO_PARAMS;
            } else {
                // process type parameters (all are Type instances)
                final int typeParametersCount = typeParameters.size();
                // Each type parameter becomes a leading Type argument, followed by the instance
                // class of each declared parameter, e.g. one type parameter and parameters whose
                // instance classes are String and Integer give (Type, String, Integer). getMethod
                // then finds only a public method with exactly that signature, inherited ones
                // included, and throws NoSuchMethodException otherwise.
                parameterTypes = new Class<?>[typeParametersCount + params.size()];
                Arrays.fill(parameterTypes, 0, typeParametersCount, Type.class);

                int index = typeParametersCount;
                // process parameters
                for (final TypeArgument param : params) {
                    parameterTypes[index++] = param.getType().getInstanceClass();
                }
            }

            // get and verify the method
            final Method m = aClass.getMethod(methodName, parameterTypes);

            // get the real return class
            final Class<?> methodReturnClass = m.getReturnType();

            // get the declaration return class
            final Type returnType = typeArguments.get(1).getType();
            final Class<?> functionReturnClass = returnType.getInstanceClass();

            // The method's return class must be assignable to the declared one, e.g. a method
            // returning Integer fits a declared Number but not the reverse. The checks run in this
            // order, so a wrong return type is reported before any modifier problem.
            if (!functionReturnClass.isAssignableFrom(methodReturnClass)) {
                throw new InvocationException("Java method " + getMethodName() + " returnClass "
                    + methodReturnClass.getName() + " and returnType declaration of this function "
                    + functionReturnClass.getName() + " do not match.");
            } else if (!Modifier.isStatic(m.getModifiers())) {
                throw new InvocationException("Method " + getMethodName() + " is not static");
            } else if (!Modifier.isPublic(m.getModifiers())) {
                throw new InvocationException("Method " + getMethodName() + " is not public");
            }

            this.method = m;
        }
    }

    @NotNull
    private String getMethodName() {
        return className + "." + methodName;
    }

    @Override
    protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
        // Changing either name discards the cached Method, so the next invoke resolves it again
        // with the new name.
        if ("className".equals(propertyName)) {
            className = (String)value;
            method = null;
        } else if ("methodName".equals(propertyName)) {
            methodName = (String)value;
            method = null;
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    public boolean isSet(@NotNull final Property property) {
        final String propertyName = property.getName();
        if ("className".equals(propertyName)) {
            // className counts as set whenever it is non-null, including an empty string.
            return className != null;
        } else if ("methodName".equals(propertyName)) {
            return methodName != null;
        } else {
            return super.isSet(property);
        }
    }

    @Override
    protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
        if ("className".equals(propertyName)) {
            return className;
        } else if ("methodName".equals(propertyName)) {
            return methodName;
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }
}
