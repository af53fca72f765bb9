package com.raldaro.forge.ui.core.module.listeners;

import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for listeners declared on a type. It holds either script source to compile or a ready code
 * block, plus the type the listener is attached to.
 */
public abstract class ListenerDefinition extends BaseWritable implements CodeContainer
{
    /** the type for listeners */
    public static final Type LISTENER_TYPE = NamespaceLoader.getType("Listener");
    /** the list type for listeners */
    public static final Type LISTENER_LIST_TYPE = StandardType.LIST.construct(new TypeArgument(LISTENER_TYPE));

    private String script;
    /** the code */
    protected CodeBlock code;

    /**
     * Set through setContainer. It stays null until then, and toString in the subclasses leaves
     * out the path prefix while it is null.
     */
    protected Type container;

    protected ListenerDefinition(@NotNull Type type)
    {
        super(type);
    }

    protected ListenerDefinition(@NotNull Type type, @Nullable String script)
    {
        super(type);
        this.script = script;
    }

    protected ListenerDefinition(@NotNull Type type, @NotNull CodeBlock code)
    {
        super(type);
        this.code = code;
    }

    /**
     * Sets the container for the listener.
     *
     * @param container the container
     */
    public void setContainer(@NotNull Type container)
    {
        this.container = container;
    }

    /**
     * Compiles the script in the container's namespace, with the parameters the subclass gives for
     * that container. When a script is present, setContainer must be called first. With no script,
     * code is left as it is and the log comes back empty. Each call replaces code.
     */
    public @NotNull CompilationLog compile(@NotNull Map<String, Resolvable> imports)
    {
        CompilationLog log = new CompilationLog();
        if (script != null)
        {
            code = com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements(script, this, container.getNamespace(),
                                              container, imports, getParameters(container), null, false, log);
        }
        return log;
    }

    public @NotNull CodeBlock getCode()
    {
        // Filled either by the code-block constructor or by compile.
        return code;
    }

    /**
     * Gets the script.
     *
     * @return the script
     */
    public @Nullable String getScript()
    {
        return script;
    }

    /**
     * Gets the summary text for the listener that is suitable for display.
     *
     * @param locale the locale in which to display the summary
     * @return the localized summary
     */
    public abstract @NotNull String getSummary(@NotNull Locale locale);

    /**
     * Visits this entity.
     *
     * @param visitor the visitor to invoke
     * @param <T> the type of result returned by the visitor
     * @return the result of visiting this instance
     */
    public abstract <T> T accept(@NotNull ListenerDefinitionVisitor<T> visitor);

    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale)
    {
        if ("script".equals(propertyName))
            return script;
        // Reached for any name that no subclass handled. Subclasses must therefore check their own
        // names first and pass everything else here.
        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }

    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
    {
        // Names other than script are ignored here without any error.
        if ("script".equals(propertyName))
            script = (String)value;
    }

    /**
     * Gets the parameters for the listener, if applicable.
     *
     * @param targetType the type of the target
     * @return the list of parameters
     */
    public abstract @NotNull List<? extends Parameter> getParameters(@NotNull Type targetType);
}
