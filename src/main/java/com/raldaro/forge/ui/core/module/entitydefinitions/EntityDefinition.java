/*
 * Defines an editable entity type that carries two sets of property expressions, initial and
 * registered, each a script bound to a property name. The constructors or the data-layer setImpl
 * fill these as insertion-ordered maps keyed by property name, and the getters expose empty
 * collections or lists when a map is unset. compile resolves the imports once and compiles every
 * expression against this type, recording the worst outcome in the inherited state field. Errors
 * set ERROR, and warnings set WARNING unless the state is already ERROR. A recompile also
 * recompiles script-backed methods, and clearPropertyValues resets the compiled flag so the next
 * compile runs again.
 */
package com.raldaro.forge.ui.core.module.entitydefinitions;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.MethodHandler;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.data.editable.ObjectState;
import com.raldaro.forge.ui.core.data.editable.ScriptMethodHandler;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.compiler.ExpressionContainer;
import com.raldaro.forge.ui.core.module.listeners.ListenerDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityDefinition extends EditableType implements ExpressionContainer {

    /**
     * Volatile so that the unsynchronized first check in compile sees a write made inside the lock
     * by another thread.
     */
    private volatile boolean compiled;


    /**
     * Both maps stay null until set; the getters and isSet treat null and empty alike.
     */
    private Map<String, PropertyExpression> initialExpressions;
    private Map<String, PropertyExpression> registeredExpressions;

    public EntityDefinition(@NotNull String name, @NotNull Namespace module, @NotNull Type parentType) {
        super(name, module, parentType);
    }


    public EntityDefinition(@NotNull String name, @NotNull Namespace module, @NotNull Type parentType, boolean autoDefineProperties) {
        super(name, module, parentType, autoDefineProperties);
    }

    public EntityDefinition(
            @NotNull String name,
            @NotNull Namespace namespace,
            @Nullable DataList<? extends Type> typeParameters,
            @NotNull Type parentType,
            @Nullable String instanceClass
    ) {
        super(name, namespace, typeParameters, parentType, instanceClass);
    }

    public EntityDefinition(
            @NotNull String name,
            @NotNull Namespace namespace,
            @NotNull Type parentType,
            @Nullable List<String> imports,
            @Nullable List<StandardProperty> propertyDefinitions,
            @Nullable List<StandardMethod> methodDefinitions,
            @Nullable List<StandardEvent> eventDefinitions,
            @Nullable List<? extends PropertyExpression> initialExpressions,
            @Nullable List<? extends PropertyExpression> registeredExpressions
    ) {
        // The superclass is set up first, then the declared properties, methods, events and
        // expressions are added in that order.
        super(name, namespace, parentType);

        this.imports = imports;

        if (propertyDefinitions != null) {
            setProperties(propertyDefinitions);
        }

        if (methodDefinitions != null) {
            setMethods(methodDefinitions);
        }

        if (eventDefinitions != null) {
            setEvents(eventDefinitions);
        }

        if (initialExpressions != null) {
            this.initialExpressions = buildMap(initialExpressions);
        }

        if (registeredExpressions != null) {
            this.registeredExpressions = buildMap(registeredExpressions);
        }
    }


    @NotNull
    public Collection<? extends PropertyExpression> getInitialExpressions() {
        // Returns a view of the map's values in insertion order, not a copy, so later changes to
        // the map show through.
        return (initialExpressions == null) ? Collections.<PropertyExpression>emptyList() : initialExpressions.values();
    }

    @NotNull
    public Collection<? extends PropertyExpression> getRegisteredExpressions() {
        return (registeredExpressions == null) ? Collections.<PropertyExpression>emptyList() : registeredExpressions.values();
    }

    /**
     * Compiles the initial and registered expression scripts, unless previously compiled.
     */
    public void compile(@NotNull Log logger )
    {
        compile(logger, false);
    }

    public void compile(@NotNull Log log, boolean recompile)
    {
        // Double-checked: the outer test avoids locking once compiled, and the inner test stops a
        // thread that waited on the lock from compiling a second time. recompile=true passes both
        // tests and always compiles.
        if (!compiled || recompile)
        {
            synchronized (this)
            {
                if (!compiled || recompile)
                {
                    Map<String, Resolvable> resolvedImports = resolveImports( log );
                    compileScripts(resolvedImports, log, recompile);
                    // Set only after compileScripts returns, so an exception leaves compiled false
                    // and the next call tries again. Script problems reported through compilation
                    // logs only change state, so they still mark the type compiled.
                    compiled = true;
                }
            }
        }
    }

    @Nullable
    public PropertyExpression getInitialExpression(@Nullable String propertyName) {
        return (initialExpressions == null) ? null : initialExpressions.get(propertyName);
    }


    @Override
    public PropertyExpression getRegisteredExpression(@NotNull String propertyName) {
        return (registeredExpressions == null) ? null : registeredExpressions.get(propertyName);
    }

    @NotNull
    public Set<String> getDeclaredEventNames() {
        // Only the events declared on this type, as keys of the inherited events map; empty when
        // that map is null.
        return (events == null) ? Collections.<String>emptySet() : events.keySet();
    }

    @Override
    public boolean isSet(@NotNull Property property) {
        String propertyName = property.getName();
        // timestamp, state and both expression lists are held in fields here, so the superclass
        // never handles them.
        if ("timestamp".equals(propertyName)) {
            return timestamp != null;
        } else if ("state".equals(propertyName)) {
            return state != null;
        } else if ("initialExpressions".equals(propertyName)) {
            return (initialExpressions != null) && !initialExpressions.isEmpty();
        } else if ("registeredExpressions".equals(propertyName)) {
            return (registeredExpressions != null) && !registeredExpressions.isEmpty();
        } else {
            return super.isSet(property);
        }
    }

    @Override
    @Nullable
    protected Object getImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Locale locale) {
        if ("timestamp".equals(propertyName)) {
            return timestamp;
        } else if ("state".equals(propertyName)) {
            // state is returned in its data form; setImpl maps a null value to UNKNOWN rather than
            // storing null.
            return state.getDataObject();
        } else if ("initialExpressions".equals(propertyName)) {
            // Each read wraps the current values in a new typed list, or returns an empty list of
            // the same type when the map is unset.
            return (initialExpressions == null) ? DataListUtils.empty(
                    PropertyExpression.LIST_TYPE)
                    :
                    new ArrayDataList<>(
                            PropertyExpression.LIST_TYPE,
                            initialExpressions.values()
                    );
        } else if ("registeredExpressions".equals(propertyName)) {
            return (registeredExpressions == null) ? DataListUtils.empty(
                    PropertyExpression.LIST_TYPE)
                    : new ArrayDataList<>(
                    PropertyExpression.LIST_TYPE,
                    registeredExpressions.values()
            );
        } else {
            return super.getImpl(property, propertyName, locale);
        }
    }

    @Override
    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        if ("timestamp".equals(propertyName)) {
            setTimestamp((Date) value);
        } else if ("state".equals(propertyName)) {
            // The value is a structure whose "value" field names an ObjectState constant, so a
            // structure with value "WARNING" sets ObjectState.WARNING. A name with no matching
            // constant makes valueOf throw IllegalArgumentException.
            setState(value == null ? ObjectState.UNKNOWN : ObjectState.valueOf((String) ((Structure) value).get(
                    "value")));
        } else if ("initialExpressions".equals(propertyName)) {
            List<PropertyExpression> tmp = (List<PropertyExpression>) value;
            // A null list leaves the map null. Replacing the map does not reset compiled, so the
            // new expressions compile only on a recompile or after clearPropertyValues.
            initialExpressions = buildMap(tmp);
        } else if ("registeredExpressions".equals(propertyName)) {
            List<PropertyExpression> tmp = (List<PropertyExpression>) value;
            registeredExpressions = buildMap(tmp);
        } else {
            super.setImpl(property, propertyName, value);
        }
    }

    @Override
    protected void clearPropertyValues() {
        super.clearPropertyValues();
        // Resetting the flag makes the next compile(log) run again once the values are reloaded.
        compiled = false;
        initialExpressions = null;
        registeredExpressions = null;
    }


    private void setProperties(@NotNull List<StandardProperty> definitions) {
        for (StandardProperty propertyDef : definitions) {
            addProperty(propertyDef);
        }
    }

    private void setMethods(@NotNull List<StandardMethod> definitions) {
        for (StandardMethod method : definitions) {
            addMethod(method);
        }
    }


    private void setEvents(@NotNull List<StandardEvent> definitions) {
        for (StandardEvent eventDef : definitions) {
            addEvent(eventDef);
        }
    }


    protected void compileScripts(@NotNull Map<String, Resolvable> resolvedImports, @NotNull Log log, boolean recompile) {
        if (initialExpressions != null && !initialExpressions.isEmpty()) {
            // Expressions compile with this type as their base type, and only the first group is
            // marked initial.
            compileExpressions("initial", this, true, initialExpressions.values(), resolvedImports, log);
        }

        if (registeredExpressions != null && !registeredExpressions.isEmpty()) {
            compileExpressions("registered", this, false, registeredExpressions.values(), resolvedImports, log);
        }


        // Methods are compiled here only when recompile is requested; a plain compile leaves them
        // untouched.
        if (recompile && (methods != null) && !methods.isEmpty()) {
            for (StandardMethod method : methods.values()) {
                MethodHandler handler = method.getMethodHandler();
                // Only script-backed handlers are compiled; other handlers are skipped.
                if (handler instanceof ScriptMethodHandler) {
                    CompilationLog compileLog = ((ScriptMethodHandler) handler).compile(resolvedImports);
                    List<String> entries = compileLog.getEntries();
                    if (!entries.isEmpty()) {
                        if (compileLog.hasErrors()) {
                            // An ERROR state is never replaced by a later warning. Items with no
                            // entries leave state as it was. All entries, warnings included, are
                            // logged at error level.
                            state = ObjectState.ERROR;
                        } else if (compileLog.hasWarnings() && state != ObjectState.ERROR) {
                            state = ObjectState.WARNING;
                        }

                        log.error(
                                "Errors compiling method '" + method.getName() + "' in '" + getResolvablePath() + "':" +
                                        "\n\t" + StringUtils.join(
                                        entries,
                                        "\n\t"
                                )
                        );
                    }
                }
            }
        }
    }

    protected void compileExpressions(
            @NotNull String description,
            @NotNull Type baseType,
            boolean initial,
            @NotNull Collection<? extends PropertyExpression> expressions,
            @NotNull Map<String, Resolvable> resolvedImports,
            @NotNull Log log
    ) {
        // Each expression is compiled in turn. Problems are reported through each expression's
        // log, so one bad script does not stop the rest.
        for (PropertyExpression expr : expressions) {
            compileExpression(description, baseType, initial, expr, resolvedImports, log);
        }
    }

    void compileExpression(
            @NotNull String description,
            @NotNull Type baseType,
            boolean initial,
            @NotNull PropertyExpression expr,
            @NotNull Map<String, Resolvable> resolvedImports,
            @NotNull Log log
    ) {
        // The expression looks up its property on baseType and compiles with this type as the
        // container. A missing property comes back as a log entry.
        CompilationLog compileLog = expr.compile( namespace, this, baseType, resolvedImports);
        List<String> entries = compileLog.getEntries();
        // An empty log leaves state unchanged. Any entry, warning or error, is logged at error
        // level with the property name and this type's path.
        if (!entries.isEmpty()) {
            if (compileLog.hasErrors()) {
                state = ObjectState.ERROR;
            } else if (compileLog.hasWarnings() && state != ObjectState.ERROR) {
                state = ObjectState.WARNING;
            }

            log.error("Errors compiling " + description + " expression script for property '" + expr.getPropertyName() + "' in '" + getResolvablePath() + "':\n\t" +
                    StringUtils.join(
                            entries,
                            "\n\t"
                    ));
        }
    }

    protected void compileListener(@NotNull ListenerDefinition definition, @NotNull Map<String, Resolvable> resolvedImports, @NotNull Log log) {
        // The listener is attached to this type before its script is compiled.
        definition.setContainer(this);
        CompilationLog compileLog = definition.compile(resolvedImports);
        List<String> entries = compileLog.getEntries();
        if (!entries.isEmpty()) {
            // The same severity rule as for expressions applies: ERROR is never downgraded to
            // WARNING.
            if (compileLog.hasErrors()) {
                state = ObjectState.ERROR;
            } else if (compileLog.hasWarnings() && state != ObjectState.ERROR) {
                state = ObjectState.WARNING;
            }

            log.error("Errors compiling script for " + definition.getSummary(Locale.ROOT) + " in '" + getResolvablePath() + "':\n\t" + StringUtils.join(entries, "\n\t"));
        }
    }

    @Nullable
    private static Map<String, PropertyExpression> buildMap(@Nullable List<? extends PropertyExpression> list) {
        if (list == null) {
            return null;
        }

        // LinkedHashMap keeps list order. A repeated property name keeps its first position, but
        // the later expression replaces the earlier one, so [a:x, b:y, a:z] gives {a:z, b:y}.
        Map<String, PropertyExpression> map = new LinkedHashMap<>();
        for (PropertyExpression binding : list) {
            map.put(binding.getPropertyName(), binding);
        }

        return map;
    }


}
