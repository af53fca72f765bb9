/*
 * Validates a code function definition in stages, recording problems in the inherited log rather
 * than throwing. The name check runs first and gates everything else. The inherited checks,
 * parameter names and count, return type and imports follow. The last step depends on the
 * function's concrete kind. Imports resolved here are kept in resolvedImports and passed to the
 * statement compiler for Anvil functions, so import resolution has to happen before the
 * kind-specific step. Java functions are checked by resolving their method. Groovy functions are
 * checked by comparing the script with a package-corrected copy.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.module.functions.AnvilFunction;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.core.module.functions.GroovyFunction;
import com.raldaro.forge.ui.core.module.functions.JavaFunction;
import com.raldaro.forge.ui.core.util.GroovyUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A validator that validates {@link CodeFunction functions}.
 */
public class FunctionValidator
        extends BaseDefinitionValidator<CodeFunction> {
    /**
     * The imports of the function, resolved during validation.
     */
    protected Map<String, Resolvable> resolvedImports;

/**
     * The constructor.
     * @param definition The definition to validate.
     * @param locale The locale to use for messages.
     */
    FunctionValidator(@NotNull final CodeFunction definition, @NotNull final Locale locale) {
        // Defaults to not showing the aggregated message; the false is autoboxed to the Boolean
        // parameter.
        this(definition, locale, false);
    }

    /**
     * The constructor.
     * @param definition The definition to validate.
     * @param locale The locale to use for messages.
     * @param showAggregatedMessage Whether to show the aggregated message whenever possible or not.
     */
    public FunctionValidator(@NotNull final CodeFunction definition,
                             @NotNull final Locale locale,
                             @NotNull final Boolean showAggregatedMessage) {
        super(definition, locale, showAggregatedMessage);
    }

    @Override
    public void validate() {
        validateNameIsPropertyLike();
        // log.hasErrors() looks at the whole log, so any error already present stops validation
        // here and none of the later checks run.
        if (log.hasErrors()) {
            return;
        }
        super.validate();
        validateParameterNames();
        // Index 1 of the function type's arguments is the return type, and index 0 holds the
        // parameter types. A return type still UNKNOWN at this point could not be resolved.
        if (definition.getType().getTypeArguments().get(1).getType() == StandardType.UNKNOWN) {
            log.error(Message.createPath("returnType"), "failedToResolveFunctionReturnType");
        }
        // Imports are checked only when the definition's type declares an "imports" property.
        // Otherwise resolvedImports keeps its prior value, null for a new validator, and that
        // value is what the Anvil step hands to the compiler.
        if (definition.getType().getProperty("imports") != null) {
            resolvedImports = validateImports(definition.getNamespace(),
                                              definition.get("imports"),
                                              log,
                                              showAggregatedMessage);
        }
        // At most one kind-specific check runs. A function of none of these three kinds gets no
        // further validation.
        if (definition instanceof JavaFunction) {
            validateJavaFunction((JavaFunction) definition);
        } else if (definition instanceof GroovyFunction) {
            validateGroovyFunction((GroovyFunction) definition);
        } else if (definition instanceof AnvilFunction) {
            validateAnvilFunction((AnvilFunction) definition);
        }
    }

    private void validateAnvilFunction(AnvilFunction anvil) {
        String script = anvil.getScript();
        // A missing or blank Anvil script is accepted without any message, unlike the Groovy
        // check, which warns.
        if (script == null || StringUtils.isBlank(script)) {
            return;
        }
        CompilationLog compilationLog = new CompilationLog();
        // The return type and its nullability let the compiler check values returned by the
        // script's statements.
        TypeArgument returnArgument = anvil.getType().getTypeArguments().get(1);
        // Diagnostics go into a separate CompilationLog first and are copied into the validator
        // log afterwards.
        com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements(script,
                                   anvil,
                                   anvil.getNamespace(),
                                   StandardType.OBJECT, resolvedImports, anvil.getTypeArgumentsAsParameters(),
                                   returnArgument.getType(),
                                   returnArgument.isNullable(),
                                   compilationLog);
        // The empty summary string and the fresh empty path stack mean the copied messages carry
        // no summary and no path prefix.
        convertLogs("",
                    false, // Don't show a summary.
                    log,
                    new ArrayStack(),
                    compilationLog);
    }

    protected void validateParameterNames() {
        List<TypeArgument> tParams = definition.getType().getTypeArguments().get(0).getType().getTypeArguments();
        List<String> params = definition.getParameters();
        // A count mismatch is logged once, for example two names against three parameter types.
        // The names are still checked one by one below.
        if (params.size() != tParams.size()) {
            log.error(Message.createPath("parameters"), "parameterNumberInvalid");
        }
        // Each invalid name gets its own error carrying that name.
        for (final String paramName : definition.getParameters()) {
            if (!validateStringIsPropertyLike(paramName)) {
                log.error(Message.createPath("parameters"), "parameterNameInvalid", paramName);
            }
        }
    }

    /**
     * Perform validation that is applicable to the classes of definitions that are the child classes of
     * {@link GroovyFunction}.
     * @param groovy The definition.
     */
    private void validateGroovyFunction(@NotNull final GroovyFunction groovy) {
        final String script = groovy.get("script");
        // A blank script only produces a warning, and the package comparison is skipped.
        if (script == null || StringUtils.isBlank(script)) {
            log.warn(Message.createPath("script"), "packageStringMissing");
            return;
        }
        // fixPackage yields the script with the package expected for this namespace. Any
        // difference means the script's package line does not match. That is reported as a
        // warning, and the stored script is left as it is.
        final String actual = GroovyUtils.fixPackage(script, GroovyFunction.getPackageName(groovy.getNamespace()));
        if (!script.equals(actual)) {
            log.warn(Message.createPath("script"), "packageBadFormat");
        }
    }

    /**
     * Perform validation that is applicable to the classes of definitions that are the child classes of
     * {@link JavaFunction}, most notably class and method name.
     * @param javaFunction The definition
     */
    private void validateJavaFunction(@NotNull final JavaFunction javaFunction) {
        // The resolved method is not used; the call only matters for whether it throws. Specific
        // exceptions are caught first, and the final catch uses toString() so the exception class
        // name appears even when it has no message.
        try {
            javaFunction.resolveMethod();
        } catch (final ClassNotFoundException cnfe) {
            log.error(Message.createPath("className"), "failedToResolveClass", cnfe.getMessage());
        } catch (final NoSuchMethodException nsme) {
            log.error(Message.createPath("methodName"), "failedToResolveMethod", nsme.getMessage());
        } catch (final InvocationException e) {
            log.error(Message.createPath("methodName"), "issueWithJavaFunction", e.getMessage());
        } catch (final Exception e) {
            log.error(Message.createPath("methodName"), "issueWithJavaFunction", e.toString());
        }
    }


}
