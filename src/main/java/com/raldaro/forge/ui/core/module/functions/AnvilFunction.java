/*
 * Holds an Anvil script with its import list and parameter names, and compiles them into a
 * CodeBlock the first time invoke runs. The parameter types come from the first type argument of
 * the function's type and the return type from the second. FunctionUtils pairs those types with
 * the stored parameter names. Setting the imports or script property through setImpl discards the
 * compiled block, so the next invoke recompiles. Other properties pass through to CodeFunction.
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.serializers.ConstructorRequiresType;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Function whose code is created by compiling an Anvil script.
 */
@ConstructorRequiresType
public class AnvilFunction extends CodeFunction implements CodeContainer {

  public static final StandardType TYPE = NamespaceLoader.getType("AnvilFunction");

  /**
   * May be null; compileScript accepts a null import list.
   */
  private List<String> imports;
  private String script;
  /**
   * Cached result of compileScript; null means it has not been compiled yet or was cleared by a
   * change to imports or script.
   */
  private CodeBlock code;

  public AnvilFunction(@NotNull Type type) {
    super(type);
  }

  public AnvilFunction(@NotNull Type type,
                       @NotNull String name,
                       @Nullable List<String> parameters,
                       @Nullable List<String> imports,
                       @NotNull String script) {
    super(type, name, parameters);

    this.imports = imports;
    this.script = script;
  }

  @Nullable
  public List<String> getImports() {
    return this.imports;
  }

  @Nullable
  public String getScript() {
    return this.script;
  }

  /**
   * Pairs each name in parameters with the matching type argument of the parameter-list type. For
   * example, names [a, b] with parameter types (String, Integer) give a: String and b: Integer. If
   * there are no names or the counts differ, the result is an empty list.
   */
  @NotNull
  public List<Parameter> getTypeArgumentsAsParameters() {
    return FunctionUtils.typeArgumentsAsParameters(this.type, this.parameters);
  }

  @Override
  @Nullable
  public Object invoke(Object... arguments) throws InvocationException {

    // Compiles once per script and imports value. compileScript substitutes CodeBlock.EMPTY for a
    // failed compile, so a script with errors is cached as an empty block and its errors are only
    // logged.
    if (this.code == null) {
      this.code = FunctionUtils.compileScript(this.script,
                                              this,
                                              this.namespace,
                                              this.imports,
                                              getTypeArgumentsAsParameters(),
                                              this.type.getTypeArguments().get(1));
    }

    // The function itself is passed as the invocation context alongside the arguments.
    return this.code.invoke(this, arguments);
  }


  @Override
  public String toString() {
    return getResolvablePath();
  }

  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("imports".equals(propertyName)) {

      @SuppressWarnings("unchecked")
      List<String> tmp = (List<String>) value;
      this.imports = tmp;
      // Clearing the cache makes the next invoke compile against the new imports.
      this.code = null;
    } else if ("script".equals(propertyName)) {
      this.script = (String) value;
      this.code = null;
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  @Override
  public boolean isSet(@NotNull Property property) {
    if ("imports".equals(property.getName())) {
      // An empty import list counts as unset, the same as null.
      return this.imports != null && !this.imports.isEmpty();
    } else if ("script".equals(property.getName())) {
      return this.script != null;
    }

    return super.isSet(property);
  }

  @Override
  protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
    if ("imports".equals(propertyName)) {
      return this.imports;
    } else if ("script".equals(propertyName)) {
      return this.script;
    } else {
      return super.getImpl(property, propertyName, locale);
    }
  }
}
