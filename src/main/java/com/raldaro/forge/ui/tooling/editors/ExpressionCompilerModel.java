/*
 * Exposes a working expression compiler, its namespace and its validation messages as readable
 * properties for an editor. It can also compile the expression's script to collect problems. The
 * constructor either creates a new compiler for the given expression type or clones the one passed
 * in, and in both cases binds it to the namespace. Property writes are accepted but ignored.
 * Validation rebuilds the message list from scratch on each call.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.compiler.ExpressionCompiler;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.validators.BaseDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.EntityDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base model for the expression compiler.
 */
public class ExpressionCompilerModel extends BaseWritable {
    /**
     * The model's own type is looked up by name in the tooling namespace when the class loads.
     */
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ExpressionCompilerModel");
    private static final Log LOG = LogFactory.getLog(ExpressionCompilerModel.class);

    /**
     * The expression that the model is based on.
     */
    protected ExpressionCompiler expression;

    /**
     * The current locale.
     */
    protected Locale locale;

    /**
     * The current validation messages.
     */
    protected DataList<Message> validationMessages = DataListUtils.empty(Message.LIST_TYPE);

    /**
     * Base constructor.
     *
     * @param expression     The expression that the model is based on.
     * @param expressionType The type of the expression.
     * @param namespace      The current namespace.
     * @param locale         The current locale.
     */
    protected ExpressionCompilerModel(@Nullable ExpressionCompiler expression, @NotNull Type expressionType, @NotNull Namespace namespace, @NotNull Locale locale) {
        // The locale is stored before the expression is set up, so it is available to the getters.
        super(TYPE);
        this.locale = locale;

        if (expression == null) {
            this.expression = new ExpressionCompiler(expressionType);
            this.expression.setup(namespace);
        } else {
            try {
                // The editor works on a copy made with ObjectReader.deepClone instead of on the
                // compiler passed in. The copy is then set up against the current namespace, the
                // same as a newly created one.
                this.expression = ObjectReader.deepClone(expression);
                this.expression.setup(namespace);
            } catch (CloneException e) {
                // On a clone failure only a warning is logged, and the exception is not rethrown.
                LOG.warn("Error cloning expression");
            }
        }
    }

    /**
     * Gets the input object for the current expression compiler.
     *
     * @return The input object.
     */
    @NotNull
    public Structure getInputObject() {
        // The expression compiler itself serves as the input object.
        return expression;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("expression".equals(propertyName)) {
            return expression;
        }
        
        if ("namespace".equals(propertyName)) {
            return expression.getNamespace();
        }

        if ("inputObject".equals(propertyName)) {
            return getInputObject();
        }

        if ("validationMessages".equals(propertyName)) {
            return validationMessages;
        }

        throw new IllegalArgumentException("Unknown property requested: " + propertyName + ", type: " + type.getResolvablePath());
    }

    @SuppressWarnings({"RefusedBequest", "EmptyMethod", "UnusedDeclaration"})
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    }

    /**
     * Validates the current expression compiler.
     */
    public void validateExpressionCompiler() {
        // The path starts empty and only gains "script" when there is a script to compile, so
        // compiler messages are placed under that segment.
        ArrayStack path = new ArrayStack();
        ValidationLog validationLog = new ValidationLog(Constants.I18N);

        Namespace namespace = expression.getNamespace();

        // Import problems are logged first, and the resolved imports are then used to compile the
        // script.
        Map<String, Resolvable> imports = BaseDefinitionValidator.validateImports(namespace, expression.getImports(), validationLog, false);

        String script = (String) expression.get("script");
        // A null, empty or whitespace-only script skips compilation, so only import messages can
        // appear.
        if (!StringUtils.isBlank(script)) {
            assert script != null : "The script should not be null";

            path.push("script");
            CompilationLog cLog = new CompilationLog();
            // The expected result type is the first type argument of the expression's type. For
            // example, an expression typed with one argument String makes the script compile
            // against String.
            com.raldaro.forge.ui.core.lang.compiler.Compiler.compileExpression(script, namespace, StandardType.OBJECT, expression.getType().getTypeArguments().get(0), cLog, imports);
            // Compiler log entries are converted into validation messages under the current path.
            EntityDefinitionValidator.convertLogs("", true, validationLog, path, cLog);
        }

        this.validationMessages = new ArrayDataList(Message.LIST_TYPE, validationLog.getMessages());
    }
}
