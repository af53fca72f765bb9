package com.raldaro.forge.ui.core.data.editable;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.core.lang.statements.CodeBlock;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation for a property-accessor.
 *
 */
public class AccessorImpl implements Accessor, TypedObject, CodeContainer {

    private static final Log LOG = LogFactory.getLog(AccessorImpl.class);

    private final StandardProperty property;
    private final String script;
    private final boolean setter;
    /**
     * Stays null until compile runs; invoke treats null as failed compilation, logging a warning
     * and returning null.
     */
    private CodeBlock code;

    /**
     * Constructor.
     * @param property The property.
     * @param script A string containing the script for this accessor.
     * @param setter true if this accessor is a setter, and false if it is a getter.
     */
    public AccessorImpl(@NotNull StandardProperty property, @NotNull String script, boolean setter) {
        this.property = property;
        this.script = script;
        this.setter = setter;
    }

    /**
     * Returns the property implemented by this accessor.
     * @return the property implemented by this accessor.
     */
    @NotNull
    public StandardProperty getProperty() {
        return property;
    }

    /**
     * Returns a string containing the script for the accessor.
     * @return the script for the accessor.
     */
    @NotNull
    public String getScript() {
        return script;
    }

    /**
     * Indicates whether this accessor is a setter.
     * @return true if this accessor is a setter, and false if it is a getter.
     */
    public boolean isSetter() {
        return setter;
    }

    /**
     * Compiles the accessor.
     * This method requires a list of imported objects saved in a map with the local name of the imported objects as keys.
     * The compilation generates the equivalent run-time representation. This representation will be executed by calling
     * the {@link #invoke} method.
     * @param imports A map containing the imported objects. The keys of each entry in this map will be the local name given to this
     * objects represented by the entries' values.
     * @return A {@link CompilationLog} object containing the messages logged with the compilation of the accessor.
     */
    @NotNull
    @SuppressWarnings({"ConstantConditions", "AssertWithSideEffects"})
    public CompilationLog compile(@NotNull Map<String,Resolvable> imports) {
        CompilationLog log = new CompilationLog();
        StandardType targetType = property.getContainer();
        // Assertions run only under -ea; otherwise a null container is caught later, when
        // compileStatements reads its namespace.
        assert targetType != null : "The container should not be null";
        // Each call replaces the previous block, so a compile that yields no block leaves invoke
        // returning null again.
        code = compileStatements(log,
                                 this,
                                 targetType,
                                 property,
                                 setter,
                                 script,
                                 imports);
        return log;
    }

    /**
     * @return The type of this object.
     * The type of this object is {@link StandardType#PROPERTY_ACCESSOR}.
     */
    @Override
    @NotNull
    public Type getType() {
        return StandardType.PROPERTY_ACCESSOR;
    }

    /**
     * Invokes this accessor object.
     * This method executes this accessor with given target and arguments.
     * Target is a run-time object instance of this accessor's target's type.
     * @param object Target for this accessor.
     * @return The output of this accessor's invocation.
     */
    @Override
    @Nullable
    public Object invoke(@NotNull Object object, Object... arguments) {
        // Callers cannot tell this null from a getter that legitimately returned null.
        if (code == null) {
            LOG.warn("The " + (setter ? 's' : 'g') + "etter for '" + property + "' has compilation errors");
            return null;
        }
        try {
            return code.invoke(object, arguments);
        } catch (InvocationException e) {
            // Checked invocation failures are rethrown unchecked, so callers of invoke need no
            // throws clause.
            throw new IllegalStateException("Error executing " + (setter ? 's' : 'g') + "etter for '" + property + '\'', e);
        }
    }

    @Override
    public String toString() {
        // A char plus a String concatenates, giving "setter" or "getter".
        return (setter ? 's' : 'g') + "etter for '" + property + '\'';
    }

    /**
     * Static so a script can be compiled without an AccessorImpl; codeContainer may then be null.
     */
    public static CodeBlock compileStatements(@NotNull CompilationLog log,
                                              @Nullable CodeContainer codeContainer,
                                              @NotNull StandardType containerType,
                                              @NotNull Property property,
                                              @NotNull Boolean setter,
                                              @NotNull String script,
                                              @NotNull Map<String,Resolvable> resolvedImports) {
        Type valueType = property.getValueType();
        List<StandardParameter> parameters;
        Type expectedType;
        boolean expectedNullable;
        // A setter takes one parameter named "value" of the property's type and must produce void,
        // so nullability of its result does not matter. A getter takes none and must return the
        // property's type with the property's nullability.
        if (setter) {
            parameters = Collections.singletonList(new StandardParameter("value", valueType));
            expectedType = StandardType.VOID;
            expectedNullable = true;
        } else {
            parameters = Collections.emptyList();
            expectedType = valueType;
            expectedNullable = property.isNullable();
        }
        // Fully qualified because the bare name Compiler would resolve to java.lang.Compiler.
        return com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements(script,
                                          codeContainer,
                                          containerType.getNamespace(),
                                          containerType,
                                          resolvedImports,
                                          parameters,
                                          expectedType,
                                          expectedNullable,
                                          log);
    }

}
