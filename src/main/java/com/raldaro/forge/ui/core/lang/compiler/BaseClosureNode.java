/*
 * Shared base for closure expression nodes that binds the written parameter names into a scope,
 * using the parameter types the context expects. addParameters returns the number of parameters
 * written, or null after logging an error.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.TypeArgument;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseClosureNode extends ExpressionNode {

    /**
     * A closure may declare fewer parameters than expected but not more. With two expected types
     * and three names written, it logs "Expecting at most 2 parameter(s), found 3".
     */
    @Nullable
    protected Integer addParameters(@NotNull Scope scope, @NotNull List<TypeArgument> parametersInfo, @NotNull Symbol parameters, @NotNull CompilationLog log) {
        List<Symbol> p = (List<Symbol>) parameters.value;
        int size = p.size();
        int expectedSize = parametersInfo.size();

        if (size > expectedSize) {
            log.error(parameters, "Expecting at most " + expectedSize + " parameter(s), found " + size);
            return null;
        }

        for (int i = 0; i < size; i++) {
            Symbol parameter = p.get(i);

            String name;
            // Identifier symbols carry the name as their value. A NameNode is accepted only when it
            // holds a single name.
            if (parameter.getId() == Parser.Terminals.ID)
                name = (String) parameter.value;
            else if (parameter instanceof NameNode) {
                List<Symbol> n = ((NameNode) parameter).getNames();
                if (n.size() == 1)
                    name = (String) n.get(0).value;
                else {
                    log.error(parameter, "Unexpected token");
                    return null;
                }
            } else {
                log.error(parameter, "Unexpected token");
                return null;
            }

            TypeArgument info = parametersInfo.get(i);
            // Parameters are added in order, so the i-th name takes the i-th expected type and
            // nullability, and the final true flag is passed for every parameter.
            scope.add(name, info.getType(), info.isNullable(), true);
        }

        return size;
    }

}
