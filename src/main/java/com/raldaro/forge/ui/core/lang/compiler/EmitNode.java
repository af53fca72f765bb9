/*
 * Compiles an emit statement, which raises a named event of the current object's type with
 * arguments. The event is looked up on the type of this, and its parameters drive argument
 * compilation. The resulting Emit records the container, the source line, the int value paired
 * with this in the scope, the event name and the compiled arguments.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.lang.expressions.Expression;
import com.raldaro.forge.ui.core.lang.statements.Emit;
import com.raldaro.forge.ui.core.lang.statements.Statement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event emitter statement.
 *
 */
class EmitNode extends StatementNode {

    private final Symbol name;

    private final Symbol arguments;

    public EmitNode(@NotNull final Symbol name, @NotNull final Symbol arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    /** {@inheritDoc} */
    @Nullable
    public Statement compile(@NotNull final Namespace namespace, @NotNull final Scope scope,
                             @NotNull final CompilationLog log, final Symbol typeSymbol,
                             @Nullable final TypeArgument expectedInfo,
                             @Nullable final StatementReturnInfo returnInfo) {
        // getThis pairs the type argument of this with a number; only the first part decides which
        // events exist.
        final Type type = scope.getThis().getFirst().getType();
        final String eventName = (String)name.value;
        final Event event = type.getEvent(eventName);
        if (event == null) {
            log.error(name.getStart(), name.getEnd(), "The type '" + type.getResolvablePath()
                    + "' doesn't emit an event '" + eventName + '\'');
            return null;
        }
        // A deprecated event still compiles; the warning is logged at the event name.
        if (event.get("deprecated") == Boolean.TRUE) {
            log.warn(name, "The event '" + eventName + "' is deprecated");
        }
        // Arguments are matched only against the event's declared parameters, with both extra
        // lists empty. A null result means an argument failed to compile, and it is passed on as
        // null.
        final List<Expression> compiledArguments = compileArguments(namespace, scope, log, name, event.getParameters(),
                                                             Collections.emptyList(),
                                                             Collections.emptyList(), arguments);
        if (compiledArguments == null) {
            return null;
        }
        return new Emit(scope.getContainer(), Symbol.getLine(start), scope.getThis().getSecond().intValue(),
                        eventName, compiledArguments);
    }
}
