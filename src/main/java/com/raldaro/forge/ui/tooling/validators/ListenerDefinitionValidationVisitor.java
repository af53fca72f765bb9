package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.module.entitydefinitions.EntityDefinition;
import com.raldaro.forge.ui.core.module.listeners.EventListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinitionVisitor;
import com.raldaro.forge.ui.core.module.listeners.PropertyChangeListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TimerListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerFailedListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validates and creates the messages for {@link ListenerDefinition listener definitions}.
 */
public class ListenerDefinitionValidationVisitor
    implements ListenerDefinitionVisitor<Void> {
    /**
     * The entity that is being processed.
     */
    protected final EntityDefinition entityDefinition;
    /**
     * The current location in the definition tree.
     */
    protected ArrayStack currentPath;
    /**
     * The needed locale.
     */
    protected final Locale locale;
    /**
     * The log to use to emit messages into.
     */
    protected final ValidationLog log;
    /**
     * The mappings for the imports.
     */
    protected final Map<String, Resolvable> resolvedImports;
    /**
     * Whether to use an aggregate message or not.
     */
    protected final boolean showAggregatedMessage;
    /**
     * Whether to show a summary portion.
     */
    protected final boolean showSummary;

    /**
     * The constructor.
     */
    ListenerDefinitionValidationVisitor(@NotNull final EntityDefinition entityDefinition,
                                        @NotNull final Locale locale,
                                        @NotNull final ValidationLog log,
                                        final boolean showAggregatedMessage,
                                        final boolean showSummary,
                                        @NotNull final Map<String, Resolvable> resolvedImports) {
        // All fields except currentPath are fixed here. setCurrentPath must be called before any
        // visit so that messages carry a location.
        this.entityDefinition = entityDefinition;
        this.locale = locale;
        this.log = log;
        this.showAggregatedMessage = showAggregatedMessage;
        this.showSummary = showSummary;
        this.resolvedImports = resolvedImports;
    }

    /**
     * Set the current validation location.
     * @param currentPath The new location.
     */
    public void setCurrentPath(@NotNull final ArrayStack currentPath) {
        // The stack is kept by reference, not copied, so the caller's later pushes and pops change
        // where later messages are placed.
        this.currentPath = currentPath;
    }

    /**
     * When a property name is given, the event is looked up on that property's value type.
     * Otherwise it is looked up on the entity definition itself. In the property case the script
     * is compiled even when the event is unknown. In the entity case it is compiled only when the
     * event exists.
     */
    @Override
    public Void visit(@NotNull final EventListenerDefinition listenerDefinition) {
        final String eventName = listenerDefinition.getEventName();
        // Event and property-change listeners collect their messages in a temporary log so they
        // can be merged under the listener's summary at the end. Timer and tracker listeners write
        // straight to the shared log.
        final ValidationLog tempLog = new ValidationLog(Constants.I18N);
        final String summary = listenerDefinition.getSummary(locale);
        if (StringUtils.isBlank(eventName)) {
            tempLog.error(Message.pushPathItem("eventName", currentPath), "eventListenerBlankEvent", summary);
        } else {
            final String propertyName = listenerDefinition.getPropertyName();
            if (propertyName != null) {
                final Property property = entityDefinition.getProperty(propertyName);
                if (property == null) {
                    tempLog.error(Message.pushPathItem("propertyName", currentPath), "listenerUnknownProperty", summary);
                } else {
                    final Type valueType = property.getValueType();
                    if (!checkEvent(eventName, valueType)) {
                        tempLog.error(Message.pushPathItem("eventName", currentPath), "eventListenerUnknownEvent", summary);
                    }
                    // A blank script is allowed for event listeners, which is why the last
                    // argument is false.
                    validateListenerScript(entityDefinition,
                                           listenerDefinition.get("script"),
                                           listenerDefinition,
                                           showSummary,
                                           resolvedImports,
                                           locale,
                                           tempLog,
                                           currentPath,
                                           false);
                }
            } else if (!checkEvent(eventName, entityDefinition)) {
                tempLog.error(Message.pushPathItem("eventName", currentPath), "eventListenerUnknownEvent", summary);
            } else {
                validateListenerScript(entityDefinition,
                                       listenerDefinition.get("script"),
                                       listenerDefinition,
                                       showSummary,
                                       resolvedImports,
                                       locale,
                                       tempLog,
                                       currentPath,
                                       false);
            }
        }
        // The temporary log is always merged, even when it is empty.
        EntityDefinitionValidator.logMessages(log, tempLog, summary, currentPath, showAggregatedMessage);
        return null;
    }

    @Override
    public Void visit(@NotNull final PropertyChangeListenerDefinition listenerDefinition) {
        final String propertyName = listenerDefinition.getPropertyName();
        final ValidationLog tempLog = new ValidationLog(Constants.I18N);
        final String summary = listenerDefinition.getSummary(locale);
        if (StringUtils.isBlank(propertyName)) {
            tempLog.error(Message.pushPathItem("propertyName", currentPath), "propertyChangeListenerBlankProperty", summary);
        } else {
            final Property property = entityDefinition.getProperty(propertyName);
            if (property == null) {
                tempLog.error(Message.pushPathItem("propertyName", currentPath), "propertyChangeListenerUnknownProperty", summary);
            } else {
                // The path is optional. When it is null or empty, only the property itself is
                // watched. Otherwise each segment is resolved starting from the property's value
                // type.
                final List<String> path = listenerDefinition.getPath();
                if (path != null && !path.isEmpty()) {
                    final Type valueType = property.getValueType();
                    validatePath(tempLog, locale, currentPath, property, path, valueType, listenerDefinition);
                }
                // Property-change listeners must have a script, so a blank one is an error, which
                // is why the last argument is true.
                validateListenerScript(entityDefinition,
                                       listenerDefinition.get("script"),
                                       listenerDefinition,
                                       showSummary,
                                       resolvedImports,
                                       locale,
                                       tempLog,
                                       currentPath,
                                       true);
            }
        }
        EntityDefinitionValidator.logMessages(log, tempLog, summary, currentPath, showAggregatedMessage);
        return null;
    }

    @Override
    public Void visit(@NotNull final TimerListenerDefinition listenerDefinition) {
        // Zero is accepted and only a negative interval is an error. The message goes straight to
        // the shared log with no summary aggregation.
        final int interval = listenerDefinition.getInterval();
        if (interval < 0) {
            log.error(Message.pushPathItem("interval", currentPath),
                      "timerListenerNegativeInterval",
                      listenerDefinition.getSummary(locale));
        }
        return null;
    }

    /**
     * Tracker and tracker-failed listeners are always rejected here. The message names the runtime
     * class of the entity definition.
     */
    @Override
    public Void visit(@NotNull final TrackerListenerDefinition listenerDefinition) {
        log.error(Message.pushPathItem("name", currentPath),
                  "trackerListenerNotApplicable",
                  entityDefinition.getClass().getSimpleName());
        return null;
    }

    @Override
    public Void visit(@NotNull final TrackerFailedListenerDefinition definition) {
        log.error(Message.pushPathItem("name", currentPath),
                  "trackerFailedListenerNotApplicable",
                  entityDefinition.getClass().getSimpleName());
        return null;
    }

    /**
     * Given definitions and options surrounding a script, validate the script.
     *
     * @param definition         The definition that needs validation.
     * @param script             The definition of the script to be validated.
     * @param listenerDefinition The listener definition being validated.
     * @param showSummary        Whether to show a summary on the messages generated.
     * @param resolvedImports    The mappings for the imports.
     * @param locale             The needed locale.
     * @param validationLog      The log to use to emit messages into.
     * @param path               The current location in the definition tree.
     * @param checkBlankScript   Whether or not a blank script signifies an error.
     */
    public static void validateListenerScript(@NotNull final EntityDefinition definition,
                                              @Nullable final String script,
                                              @Nullable final ListenerDefinition listenerDefinition,
                                              final boolean showSummary,
                                              @NotNull final Map<String, Resolvable> resolvedImports,
                                              @NotNull final Locale locale,
                                              @NotNull final ValidationLog validationLog,
                                              @NotNull final ArrayStack path,
                                              final boolean checkBlankScript) {
        // Messages logged below are placed under a "script" item pushed onto the given stack.
        path.push("script");
        // With no listener definition, the summary is empty and the script gets no parameters.
        final String summary = listenerDefinition == null ? "" : listenerDefinition.getSummary(locale);
        if (StringUtils.isBlank(script)) {
            if (checkBlankScript) {
                validationLog.error(path, "listenerNoScript", summary);
            }
        } else {
            final CompilationLog log = new CompilationLog();
            // isBlank is true for null, so script is non-null in this branch.
            assert script != null : "The script should not be null";
            // Unlike function scripts, no return type is passed and the result is marked not
            // nullable. The entity definition serves as the context type.
            com.raldaro.forge.ui.core.lang.compiler.Compiler.compileStatements(script,
                                       listenerDefinition,
                                       definition.getNamespace(),
                                       definition, resolvedImports,
                                       listenerDefinition == null ? Collections.emptyList() : listenerDefinition.getParameters(definition),
                                       null,
                                       false,
                                       log);
            EntityDefinitionValidator.convertLogs(summary, showSummary, validationLog, path, log);
        }
        path.pop();
    }

    /**
     * Validate that a specific path exists.
     *
     * @param log         The log to emit the error into.
     * @param locale      The locale to use for the messages.
     * @param messagePath The current location in the definition tree.
     * @param property    The property the path starts from.
     * @param path        The path to validate.
     * @param type        The value type of the starting property.
     * @param definition  The listener definition that we are validating the path for.
     */
    private static void validatePath(@NotNull final ValidationLog log,
                                     @NotNull final Locale locale, @NotNull final ArrayStack messagePath,
                                     @NotNull final Property property,
                                     @NotNull final List<String> path,
                                     @NotNull final Type type,
                                     @NotNull final ListenerDefinition definition) {
        // Walks the path one segment at a time, starting at the property's value type. For
        // example, property owner with path [address, city] looks up address on owner's type, then
        // city on address's type. The first missing segment or UNKNOWN type logs one error and
        // stops the walk. That error names the joined path, here address.city.
        Property currentProperty = property;
        Type currentType = type;

        for (int i = 0; i < path.size(); i++) {
            final String s = path.get(i);

            final Property p = currentType.getProperty(s);
            if (p == null) {
                log.error(Message.pushPathItem("path", messagePath),
                          "pathPropertyNotFound",
                          definition.getSummary(locale), currentType.getResolvablePath(), currentProperty.getName(), path.get(i),
                          StringUtils.join(path, '.'));
                return;
            }
            currentProperty = p;
            currentType = p.getValueType();

            // An UNKNOWN type cannot be walked any further. This is checked on the last segment
            // too, so a path that ends in an unresolved type is also an error.
            if (currentType == StandardType.UNKNOWN) {
                log.error(Message.pushPathItem("path", messagePath),
                          "pathPropertyTypeUnknown",
                          definition.getSummary(locale), p.getName(), StringUtils.join(path, '.'));
                return;
            }
        }
    }

    /**
     * Given the event name and type, determine if the event is applicable.
     *
     * @param eventName The name of the event.
     * @param type      The type that should have that event defined.
     * @return Whether the event is valid or not.
     */
    private static boolean checkEvent(@NotNull final String eventName, @NotNull final Type type) {
        // An event is valid when the type returns a definition for that name.
        return type.getEvent(eventName) != null;
    }
}
