/*
 * Static helpers shared by the Anvil-based functions. One turns a function type's parameter-type
 * arguments and a list of names into typed Parameter objects. The other resolves imports and
 * compiles a script into a CodeBlock, logging compiler messages instead of throwing. Callers build
 * the parameters first, then pass them with the return type argument to compileScript.
 */
package com.raldaro.forge.ui.core.module.functions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionUtils {

  private static final Log LOG = LogFactory.getLog(FunctionUtils.class);

  private FunctionUtils() {
  }

  /**
   * The type is expected to carry the parameter-list type as its first type argument; that type's
   * own arguments give each parameter's type and nullability, matched to names by position.
   */
  @NotNull
  public static DataList<Parameter> typeArgumentsAsParameters(@NotNull Type type, @Nullable List<String> parameters) {
    DataList<Parameter> result = null;

    if (parameters != null && !parameters.isEmpty()) {
      int size = parameters.size();
      final List<TypeArgument> parameterArguments = type.getTypeArguments().get(0).getType().getTypeArguments();
      // A count mismatch is not an error: the result falls back to the empty list, just as it does
      // for a null or empty name list.
      if (size == parameterArguments.size()) {
        result = new ArrayDataList<Parameter>(StandardType.PARAMETER_LIST, size);
        for (int i = 0; i < size; i++) {
          TypeArgument argument = parameterArguments.get(i);
          result.add(new StandardParameter(parameters.get(i), argument.getType(), argument.isNullable()));
        }
      }
    }

    return result == null ? DataListUtils.empty(StandardType.PARAMETER_LIST) : result;
  }

  @NotNull
  public static CodeBlock compileScript(@NotNull String script,
                                        @NotNull CodeContainer container,
                                        @NotNull Namespace namespace,
                                        @Nullable List<String> imports,
                                        @NotNull List<Parameter> parameters,
                                        @NotNull TypeArgument returnArgument) {

    // Imports are resolved against the namespace before compiling, with this class's logger handed
    // to the resolver.
    Map<String, Resolvable> resolvedImports =
        com.raldaro.forge.ui.core.lang.compiler.Compiler.resolveImports(LOG, imports, namespace);
    // Collects compiler messages; any entries are logged together as one warning, one per indented
    // line, and never thrown.
    CompilationLog log = new CompilationLog();

    CodeBlock code = com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements(script,
                                                container,
                                                namespace,
                                                StandardType.OBJECT,
                                                resolvedImports,
                                                parameters,
                                                returnArgument.getType(),
                                                returnArgument.isNullable(),
                                                log);
    List<String> entries = log.getEntries();
    if (!entries.isEmpty()) {
      LOG.warn("Errors compiling function '" + container + "':\n\t" + StringUtils.join(entries, "\n\t"));
    }

    // A failed compile yields CodeBlock.EMPTY rather than null, so callers can cache and invoke
    // the result without a check.
    if (code == null) {
      code = CodeBlock.EMPTY;
    }

    return code;
  }
}
