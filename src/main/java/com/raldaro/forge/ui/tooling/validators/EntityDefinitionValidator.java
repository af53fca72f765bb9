package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.entitydefinitions.PropertyExpression;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper for definition compilation: this class validates the behavior of a definition by simulating
 * scripts compilation.
 */
public class EntityDefinitionValidator<T extends EntityDefinition> extends TypeValidator<T>
{
    @SuppressWarnings({"JavaDoc", "JavaDoc"})
    protected EntityDefinitionValidator(@NotNull final T definition, @NotNull final Locale locale, @NotNull final Boolean showAggregatedMessage)
    {
        super(definition, locale, showAggregatedMessage);
    }

    @Override
    public void validate()
    {
        // Type-level checks run first. Then every initial and registered expression of the
        // definition is compiled.
        super.validate();

        // The definition serves both as the owner of the properties and as the root entity the
        // scripts compile against.
        validateExpressions(Constants.I18N.getString(this.locale, "initialExpression"),
            null, //No child spec for a given definition, this is only for views.
            this.definition,
            this.definition,
            new ArrayStack(),
            this.definition.getInitialExpressions());

        validateExpressions(Constants.I18N.getString(this.locale, "registeredExpression"),
            null, //No child spec for a given definition, this is only for views.
            this.definition,
            this.definition,
            new ArrayStack(),
            this.definition.getRegisteredExpressions());
    }

    protected void validateListeners(@NotNull final ArrayStack path, @NotNull final List<? extends ListenerDefinition> listeners, @NotNull final ListenerDefinitionValidationVisitor visitor)
    {
        final ArrayStack localPath = Message.pushPathItem("listeners", path);

        // The current path is set on the visitor before each accept, so messages from listener i
        // carry index i.
        for (int i = 0; i < listeners.size(); i++)
        {
            visitor.setCurrentPath(Message.pushPathItem(i, localPath));

            final ListenerDefinition listener = listeners.get(i);
            listener.accept(visitor);
        }
    }

    protected void validateExpressions(@NotNull final String description, @Nullable final String childSpecName, @NotNull final Type rootDefinition, @NotNull final Type rootEntity, @NotNull final ArrayStack path, @NotNull final Collection<? extends PropertyExpression> expressions)
    {
        for (final PropertyExpression expression : expressions)
        {
            final String propertyName = expression.getPropertyName();
            final Property property = rootDefinition.getProperty(propertyName);

            // Unknown properties are reported at the collection path, since no property item
            // exists to push.
            if (property == null)
            {
                if (childSpecName != null)
                {
                    this.log.error(path, "expressionUnknownPropertyForChild", description, propertyName, childSpecName);
                }
                else
                {
                    this.log.error(path, "expressionUnknownProperty", description, propertyName);
                }
            }
            else
            {
                final ArrayStack localPath = Message.pushPathItem(propertyName, path);
                // Compiler messages go to a temporary log first, then are merged into the main log
                // under the summary.
                final ValidationLog tempLog = new ValidationLog(Constants.I18N);

                String summary = description.concat(" ")
                        .concat(Constants.I18N.getString(this.locale, "forProperty",
                            new Object[]{propertyName}));

                if ((childSpecName != null))
                {
                    summary = summary.concat(" ").concat(Constants.I18N.getString(this.locale, "forChild", new Object[]{childSpecName}));
                }

                // Deprecated properties only warn, and their scripts are still compiled.
                if (property.get("deprecated") == Boolean.TRUE)
                {
                    this.log.warn(localPath, "deprecatedProperty", propertyName);
                }

                validateExpressionScript(summary, rootEntity, (String) expression.get("script"),
                    property, true, this.resolvedImports, tempLog, localPath);

                logMessages(this.log, tempLog, summary, localPath, this.showAggregatedMessage);
            }
        }
    }

    /**
     * Validates a script based on its definition and property.
     *
     * @param summary           The script summary name
     * @param definition        The definition on which this validation is applied
     * @param script            The script text
     * @param property          The property the script is compiled for
     * @param showSummary       Whether to show the summary of this validation in the messages
     * @param resolvedImports   The imports that have already been resolved
     * @param validationLog     The validation logs (encapsulated compilation logs)
     * @param path              The path used to write in the logs
     */
    public static void validateExpressionScript(@NotNull final String summary, @NotNull final Type definition,
                                          @Nullable final String script, @NotNull final Property property,
                                          final boolean showSummary, @NotNull final Map<String, Resolvable> resolvedImports,
                                          @NotNull final ValidationLog validationLog, @NotNull final ArrayStack path)
    {
        // Null, empty or whitespace-only scripts are skipped and produce no messages.
        if (StringUtils.isNotBlank(script))
        {
            final CompilationLog log = new CompilationLog();
            assert (script != null) : "The script should not be null";
            // Compiled in the definition's namespace, reusing imports that are already resolved.
            com.raldaro.forge.ui.core.lang.compiler.Compiler.compileExpression(script, definition.getNamespace(),
                                                definition, property,
                                                log, resolvedImports);

            convertLogs(summary, showSummary, validationLog, Message.pushPathItem("script", path), log);
        }
    }
}
