/*
 * Root node of a parsed script; it turns the top-level statements into one CodeBlock, or returns
 * null when compiling them fails.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compilation unit.
 *
 */
class CompilationUnit extends ASTNode {

    private static final Symbol NULL_SYMBOL = new Symbol("");

    private final List<Symbol> statements;

    public CompilationUnit(@NotNull final List<Symbol> statements) {
        this.statements = statements;
    }

    @Nullable
    public CodeBlock compile(@Nullable final TypeArgument expectedInfo, @NotNull final Namespace namespace,
                             @NotNull final Scope scope, @NotNull final CompilationLog log) {
        // An empty script skips compilation and reuses the shared empty block.
        if (statements.isEmpty()) {
            return CodeBlock.EMPTY;
        }
        // NULL_SYMBOL stands in as the type symbol, and no return info is passed for the top
        // level.
        final List<Statement> result = compileStatements(namespace, scope, log, NULL_SYMBOL, expectedInfo, null, statements);
        // scope.size() is read after compiling, so the block's variable count includes every
        // variable the statements declared.
        return result == null ? null : new CodeBlock(scope.size(), result);
    }
}
