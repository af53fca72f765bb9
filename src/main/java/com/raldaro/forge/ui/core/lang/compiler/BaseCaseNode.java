/*
 * Compiles one case block into a StatementBlock inside its own scope block. A case is rejected
 * unless it ends in a break or a return.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.statements.Statement;
import com.raldaro.forge.ui.core.lang.statements.StatementBlock;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BaseCaseNode extends StatementNode {

    protected final List<Symbol> statements;
    /**
     * Either this flag or a trailing return satisfies the rule checked at the end of compile.
     */
    protected final boolean hasBreak;

    public BaseCaseNode(@NotNull List<Symbol> statements, boolean hasBreak) {
        this.hasBreak = hasBreak;
        this.statements = statements;
    }

    @Override
    public Statement compile(@NotNull Namespace namespace, @NotNull Scope scope, @NotNull CompilationLog log, @Nullable Symbol typeSymbol,
            @Nullable TypeArgument expectedInfo, @Nullable StatementReturnInfo returnInfo) {

        // The statements compile inside a fresh block, and endBlock runs before the null check so
        // the scope stays balanced even when compilation fails.
        scope.startBlock();
        List<Statement> list = compileStatements(namespace, scope, log, typeSymbol, expectedInfo, returnInfo, statements);
        // The size is read while the case's block is still open and is handed to StatementBlock.
        int size = scope.size();
        scope.endBlock();

        if (list == null)
            return null;

        // A case whose last statement is, for example, an assignment and that has no break is
        // rejected even though it compiled.
        if (!(hasBreak || isReturn())) {
            log.error(this, "The last statement in a case block must be either a break or a return");
            return null;
        }

        return new StatementBlock(size, list);
    }

    @Override
    public boolean isReturn() {
        // Delegates to isLastReturn over this case's own statements.
        return isLastReturn(statements);
    }

}
