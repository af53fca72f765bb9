/*
 * Immutable holder for an Anvil script together with its type, namespace, parameter names and
 * imports. It compiles on the first invoke through the same FunctionUtils calls that AnvilFunction
 * uses. The compiled block is its only mutable state and is never cleared, so the script is
 * compiled at most once. containerName serves only as the string form, which compileScript puts
 * into its error warning.
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InlineFunction implements Function, CodeContainer, TypedObject {

  private final Type type;
  private final Namespace namespace;
  private final String containerName;

  private final List<String> parameters;
  private final List<String> imports;
  private final String script;

  /**
   * Null until the first invoke; after that it holds the compiled block, or CodeBlock.EMPTY if
   * compilation failed.
   */
  private CodeBlock code;

  public InlineFunction(@NotNull Type type,
                        @NotNull Namespace namespace,
                        @NotNull String containerName,
                        @Nullable List<String> parameters,
                        @Nullable List<String> imports,
                        @NotNull String script) {
    this.type = type;
    this.namespace = namespace;
    this.containerName = containerName;

    this.parameters = parameters;
    this.imports = imports;
    this.script = script;
  }

  @Nullable
  public List<String> getParameters() {
    return this.parameters;
  }

  @Nullable
  public List<String> getImports() {
    return this.imports;
  }

  @NotNull
  public String getScript() {
    return this.script;
  }

  @NotNull
  public Namespace getNamespace() {
    return this.namespace;
  }

  @Override
  @NotNull
  public Type getType() {
    return this.type;
  }

  @Override
  @Nullable
  public Object invoke(Object... arguments) throws InvocationException {

    if (this.code == null) {
      // Parameter types come from the first type argument of type, paired with the names by
      // position; if the counts differ, the script compiles with no parameters.
      this.code = FunctionUtils.compileScript(this.script,
                                              this,
                                              this.namespace,
                                              this.imports,
                                              FunctionUtils.typeArgumentsAsParameters(this.type, this.parameters),
                                              this.type.getTypeArguments().get(1));
    }

    // Passes itself as the invocation context alongside the arguments.
    return this.code.invoke(this, arguments);
  }

  @Override
  public String toString() {
    return this.containerName;
  }
}
