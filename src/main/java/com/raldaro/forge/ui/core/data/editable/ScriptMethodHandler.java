/*
 * Runs a method whose body is script source. compile turns the method's script into a CodeBlock,
 * using the containing type's namespace, the given imports, and the method's parameters and return
 * type, and returns the log of problems found. invoke then runs that block against a target
 * object, so compile must have produced code first.
 */
package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.MethodHandler;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptMethodHandler implements MethodHandler, CodeContainer
{
    private final StandardMethod method;
    /**
     * Stays null until a compile has yielded a block; invoke refuses to run while it is null.
     */
    private CodeBlock code;


    public ScriptMethodHandler(@NotNull StandardMethod method)
    {
        this.method = method;
    }

    @NotNull
    public CompilationLog compile(@NotNull Map<String, Resolvable> imports)
    {
        CompilationLog log = new CompilationLog();

        String script = method.getScript();
        // The asserts check only when assertions are enabled with -ea.
        assert script != null : "The script should not be null";

        StandardType targetType = method.getContainer();
        assert targetType != null : "The container should not be null";
        // Passes this handler as the code container for the compiled statements.
        code = com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements(
            script,
            this,
            targetType.getNamespace(),
            targetType,
            imports,
            method.getParameters(),
            method.getReturnType(),
            method.isReturnNullable(),
            log);

        return log;
    }

    @Override
    public Object invoke(@Nullable Object object, List<Type> typeArguments, Object... arguments) throws InvocationException
    {
        // The typeArguments parameter is not passed on to the compiled code.
        if (code == null)
            throw new InvocationException("The method '"+method.getName()+"' has compilation errors");
        else if (object == null)
            throw new InvocationException("Error invoking method '"+method.getName()+"': the target is null");

        return code.invoke(object, arguments);
    }

    @Override
    public String toString()
    {
        return method.toString();
    }
}
