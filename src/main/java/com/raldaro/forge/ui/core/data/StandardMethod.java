/*
 * Describes a method member of a type: its return type, nullability, type parameters, parameters
 * and an optional script, all readable and writable as properties. Invocation goes to a
 * MethodHandler. It uses one set through setMethodHandler, or else picks one on the first invoke:
 * a handler that throws when the "abstract" property is Boolean.TRUE, and otherwise one that calls
 * a public Java method found by reflection on the container's instance class. Type arguments are
 * passed ahead of the regular arguments, and each matches a Type slot in the reflected signature.
 */
package com.raldaro.forge.ui.core.data;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardMethod extends BaseTypeMember implements Method {
  private static final DataList<StandardParameter> EMPTY_PARAM_LIST =
    DataListUtils.empty(StandardType.PARAMETER_LIST);

  protected Type returnType;
  protected boolean returnNullable;
  protected DataList<? extends Type> typeParameters;
  protected DataList<StandardParameter> parameters;
  private String script;
  private MethodHandler methodHandler;

  public StandardMethod(@NotNull Type type) {
    super(type);
  }

  public StandardMethod(
    @NotNull String name, @NotNull Type returnType, boolean returnNullable, StandardParameter... parameters
  ) {
    this(name, returnType, returnNullable, StandardType.EMPTY_TYPE_LIST, parameters);
  }

  public StandardMethod(
    @NotNull String name, @NotNull Type returnType, boolean returnNullable,
    @NotNull DataList<? extends Type> typeParameters, StandardParameter... parameters
  ) {
    // Delegates with METHOD as the type and no script.
    this(StandardType.METHOD, name, returnType, returnNullable, typeParameters,
      DataListUtils.fromArray(StandardType.PARAMETER_LIST, parameters), null);
  }

  public StandardMethod(
    @NotNull Type type, @NotNull String name, @NotNull Type returnType, boolean returnNullable,
    @Nullable DataList<? extends Type> typeParameters,
    @Nullable DataList<StandardParameter> parameters,
    @Nullable String script
  ) {
    super(type, name);

    assert StandardType.METHOD.isAssignableFrom(type) : "The type must extend Method";
    // This is checked only when assertions are enabled.
    assert returnType.getTypeParameters().isEmpty() : "The return type cannot be generic";

    this.returnType = returnType;
    this.returnNullable = returnNullable;
    this.typeParameters = typeParameters;
    this.parameters = parameters;
    this.script = script;
  }

  @Nullable
  public String getScript() {
    return script;
  }

  @Nullable
  public MethodHandler getMethodHandler() {
    return methodHandler;
  }

  public void setMethodHandler(@Nullable MethodHandler methodHandler) {
    this.methodHandler = methodHandler;
  }

  @NotNull @Override
  public Type getReturnType() {
    return returnType;
  }

  @Override
  public boolean isReturnNullable() {
    return returnNullable;
  }

  @NotNull
  @Override
  public DataList<? extends Type> getTypeParameters() {
    return typeParameters != null ? typeParameters : StandardType.EMPTY_TYPE_LIST;
  }

  @NotNull @Override
  public DataList<StandardParameter> getParameters() {
    return parameters != null ? parameters : EMPTY_PARAM_LIST;
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public Object invoke(@Nullable Object object, @Nullable List<Type> typeArguments, Object... arguments)
    throws InvocationException
  {
    // Type arguments are required exactly when the method has type parameters, and the counts must
    // match; for example, two type parameters need a list of two, and none need null.
    assert typeParameters == null || typeParameters.isEmpty()
      ? typeArguments == null : typeArguments != null && typeParameters.size() == typeArguments.size() : "Mismatch in type arguments";

    if (methodHandler == null) {
      // The chosen handler is kept in the field, so changing "abstract" after the first call has
      // no effect until setMethodHandler replaces it.
      methodHandler = get("abstract") == Boolean.TRUE ? new AbstractMethodHandler() : new JavaMethodHandler();
    }

    return methodHandler.invoke(object, typeArguments, arguments);
  }

  @Override public boolean isSet(@NotNull Property property) {
    String propertyName = property.getName();
    if ("returnType".equals(propertyName)) {
      return returnType != null;
    }
    if ("returnNullable".equals(propertyName)) {
      // isSet reports the flag itself, so a false flag reads as unset.
      return returnNullable;
    }
    if ("typeParameters".equals(propertyName)) {
      return typeParameters != null && !typeParameters.isEmpty();
    }
    if ("parameters".equals(propertyName)) {
      return parameters != null && !parameters.isEmpty();
    }
    if ("script".equals(propertyName)) {
      return script != null;
    }
    return super.isSet(property);
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("returnType".equals(propertyName)) {
      return returnType;
    }
    if ("returnNullable".equals(propertyName)) {
      return returnNullable;
    }
    if ("typeParameters".equals(propertyName)) {
      // Unlike "parameters", this never returns null, because getTypeParameters substitutes the
      // empty type list.
      return getTypeParameters();
    }
    if ("parameters".equals(propertyName)) {
      return parameters;
    }
    if ("script".equals(propertyName)) {
      return script;
    }
    return super.getImpl(property, propertyName, locale);
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("returnType".equals(propertyName)) {
      returnType = (Type) value;
    } else if ("returnNullable".equals(propertyName)) {
      // Only Boolean.TRUE sets the flag; null or any other value clears it.
      returnNullable = value == Boolean.TRUE;
    } else if ("typeParameters".equals(propertyName)) {
      DataList<TypeParameter> tmp = (DataList<TypeParameter>) value;
      typeParameters = tmp;
    } else if ("parameters".equals(propertyName)) {
      DataList<StandardParameter> tmp = (DataList<StandardParameter>) value;
      parameters = tmp;
    } else if ("script".equals(propertyName)) {
      script = (String) value;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @NotNull
  @Override
  protected String getStringKey() {
    return "method";
  }

  private final class JavaMethodHandler implements MethodHandler {
    /**
     * Resolved on the first invoke and reused afterwards; if resolution throws, the field stays
     * null and the next invoke tries again.
     */
    private java.lang.reflect.Method method;

    @Override public Object invoke(@Nullable Object object, List<Type> typeArguments,
                                   Object... arguments)
      throws InvocationException
    {
      if (method == null) {
        method = resolveMethod();
      }

      // Type arguments are passed to the Java method ahead of the regular arguments
      if (typeArguments != null) {
        // For example, type arguments [T1] with arguments (a, b) produce the array [T1, a, b].
        int n = typeArguments.size();
        int l = arguments.length;
        Object[] tmp = new Object[n + l];
        typeArguments.toArray(tmp);
        System.arraycopy(arguments, 0, tmp, n, l);
        arguments = tmp;
      }

      try {
        // Reflection ignores the target object for static methods; any exception, including one
        // thrown by the called method, is wrapped with the method name.
        return method.invoke(object, arguments);
      } catch (Exception e) {
        throw new InvocationException("Error invoking method: " + name, e);
      }
    }

    @NotNull private java.lang.reflect.Method resolveMethod() throws InvocationException {
      Class<?> instanceClass = container.getInstanceClass();
      // The signature is one Type.class slot per type parameter, followed by one class per
      // parameter, in order.
      int typeParametersSize = typeParameters == null ? 0 : typeParameters.size();
      int parametersSize = parameters == null ? 0 : parameters.size();
      Class<?>[] parameterTypes = new Class<?>[typeParametersSize + parametersSize];
      int index = 0;
      while (index < typeParametersSize) {
        parameterTypes[index++] = Type.class;
      }
      if (parameters != null) {
        for (Parameter parameter : parameters) {
          ClassLoader classLoader = instanceClass.getClassLoader();
          // A parameter's class override is used when the instance class has a class loader;
          // classes loaded by the bootstrap loader report null, and then the value type's instance
          // class is used.
          Class<?> parameterClass = classLoader == null ? null : parameter.getClassOverride(classLoader);
          if (parameterClass == null) {
            Type valueType = parameter.getValueType();
            parameterClass = valueType.getInstanceClass();
          }
          parameterTypes[index++] = parameterClass;
        }
      }

      try {
        // getMethod finds only public methods, including inherited ones, and the parameter classes
        // must match exactly.
        return instanceClass.getMethod(name, parameterTypes);
      } catch (NoSuchMethodException e) {
        throw new InvocationException("Method not found: " + e.getMessage(), e);
      }
    }
  }

  private class AbstractMethodHandler implements MethodHandler {
    @Nullable
    @Override public Object invoke(@Nullable Object object, List<Type> typeArguments,
                                   Object... arguments)
      throws InvocationException
    {
      // This throws IllegalStateException rather than InvocationException, so callers that catch
      // only InvocationException do not catch it.
      throw new IllegalStateException("Invocation of abstract method: " + StandardMethod.this.toString());
    }
  }
}
