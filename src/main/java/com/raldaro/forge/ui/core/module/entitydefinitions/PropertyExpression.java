/*
 * Pairs a property name with a script that compiles into a function giving that property's value
 * for an object. compile must succeed before getValue, which calls the function with the object as
 * its one argument. The data layer reads and writes only propertyName and script; the compiled
 * function is not exposed as a property.
 */
package com.raldaro.forge.ui.core.module.entitydefinitions;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.statements.PropertyBinding;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyExpression extends BaseWritable implements PropertyBinding {
    public static final Type TYPE = NamespaceLoader.getType("PropertyExpression");
    /**
     * Built from TYPE, which is declared above it, because static fields initialize in textual
     * order.
     */
    public static final Type LIST_TYPE = StandardType.LIST.construct(new TypeArgument(PropertyExpression.TYPE));


    private String propertyName;
    private String script;

    /**
     * Set only by a compile that found the property on the base type; otherwise it keeps its
     * previous value.
     */
    private Function expression;

    public PropertyExpression() {
        super(TYPE);
    }

    public PropertyExpression(@NotNull String propertyName, @NotNull String script) {
        super(TYPE);
        this.propertyName = propertyName;
        this.script = script;
    }

    @NotNull
    public String getPropertyName() {
        return propertyName;
    }


    @Override
    public Object getValue(@NotNull Object self) throws InvocationException {
        // The object is passed as the function's single argument.
        return expression.invoke(new Object[]{self});
    }

    @NotNull
    CompilationLog compile(@NotNull Namespace module, @NotNull Type containerType, @NotNull Type baseType, @NotNull Map<String, Resolvable> imports) {
        CompilationLog log = new CompilationLog();
        // The property is looked up by name on the base type, not the container type. A missing
        // property becomes an error entry, and the function is left as it was.
        Property property = baseType.getProperty(propertyName);
        if (property != null) {
            expression = com.raldaro.forge.ui.core.lang.compiler.Compiler.compileExpression(script, module, containerType, property, log, imports);
        } else {
            log.error(
                    "Property '" + propertyName + "' not found in '" + baseType.getResolvablePath() + '\'');
        }

        return log;
    }

    protected Object getImpl(@NotNull Property property, @NotNull String name, @Nullable Locale locale) {
        if ("propertyName".equals(name)) {
            return propertyName;
        } else if ("script".equals(name)) {
            return script;
        }

        // Any other property name is rejected, with the type path in the message.
        throw new IllegalArgumentException(
                "Unknown property requested: " + name + ", type: " + type.getResolvablePath());
    }

    protected void setImpl(@NotNull Property property, @NotNull String name, @Nullable Object value) {
        // Unlike getImpl, unknown names are ignored here without error. The value is cast, so a
        // non-String value throws ClassCastException.
        if ("propertyName".equals(name)) {
            propertyName = (String) value;
        } else if ("script".equals(name)) {
            script = (String) value;
        }
    }
}
