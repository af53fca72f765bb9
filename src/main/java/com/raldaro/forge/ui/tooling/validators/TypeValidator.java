/*
 * Checks an editable type definition and records each problem as a Message in the shared
 * validation log. The run goes in a fixed order. The name is checked first and ends the run if it
 * fails. Next come the base-definition checks, then the static instances and the instance class.
 * Imports are then resolved into a map that the property, event and method checks reuse. Each
 * check builds its own path from a fresh stack, so entries such as "property/<name>/getter/script"
 * identify the spot at fault. The static accessor helpers take the log and imports as parameters,
 * so they work without a validator instance.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.data.Accessor;
import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Event;
import com.raldaro.forge.data.Method;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.AccessorImpl;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.core.lang.compiler.CompilationLog;
import com.raldaro.forge.ui.core.lang.expressions.CodeContainer;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeValidator<T extends EditableType> extends BaseDefinitionValidator<T>
{
    /**
     * Filled during validate() before any property, event or method check runs. Those checks pass
     * this map to script compilation, so it must hold the current imports by then.
     */
    protected Map<String, Resolvable> resolvedImports = new LinkedHashMap<String, Resolvable>();

    /**
     * Property-like kinds used for duplicate-name checks. Each maps to an i18n key whose localized
     * text names the kind.
     */
    enum TypePropertyLike implements BaseDefinitionValidator.PropertyLike
    {

        PROPERTY("declaredProperty"),
        EVENT("declaredEvent"),
        METHOD("declaredMethod");

        private final String i18nKey;

        TypePropertyLike(String i18nKey)
        {
            this.i18nKey = i18nKey;
        }


        @Override
        public String getLocalizedName(Locale loc)
        {
            return Constants.I18N.getString(loc, i18nKey);
        }
    }


    /**
     * Package-private shortcut that turns off aggregated messages.
     */
    TypeValidator(@NotNull T definition, @NotNull Locale locale)
    {
        this(definition, locale, Boolean.FALSE);
    }


    public TypeValidator(@NotNull T definition, @NotNull Locale locale, @NotNull Boolean showAggregatedMessage)
    {
        super(definition, locale, showAggregatedMessage);
    }


    @Override
    public void validate()
    {
        // validate name, must be type-like
        validateNameIsTypeLike();

        // The error flag is sticky and covers every message logged so far, so any error at this
        // point stops the rest of the run.
        if (log.hasErrors())
        {
            // name error, so validation of inner content won't return good stuff
            return;
        }

        // validate base definition
        super.validate();

        // validate all static instances
        validateStaticInstances();

        // validate instance class
        validateInstanceClass();


        // An empty root path. Each sub-check pushes its own section name onto a copy of it.
        ArrayStack path = new ArrayStack();

        // resolve all import statements to fast access as used during validation and runtime
        resolvedImports = validateImports(definition.getNamespace(), (List) definition.get("imports"), log, showAggregatedMessage);

        // validate all properties
        validateInstanceProperties(path);

        // validate declared events
        validateDeclaredEvents(path);

        // validate all declared methods
        validateDeclaredMethods(path, definition);

        //validate type declared methods
        validateDeclaredMethods(path, definition.getType());
    }


    /**
     * Validates all instance properties that are declared directly on the Type (rather than inherited)
     */
    protected void validateDeclaredProperties(ArrayStack path, Type currentDefinition)
    {

        // Every finding below sits under "property/<name>". The name is pushed once per property
        // and reused for the name check and the accessor check.
        ArrayStack localPath = Message.pushPathItem("property", path);

        // validate the declared properties
        Collection<? extends Property> properties = currentDefinition.getDeclaredProperties();
        for (Property p : properties)
        {
            // Only StandardProperty entries are checked. Other declared properties are skipped
            // without any message.
            if(p instanceof StandardProperty)
            {
                String name = p.getName();

                // validate property name is ok
                ArrayStack arrayStack = Message.pushPathItem(name, localPath);
                if (!BaseDefinitionValidator.validateStringIsPropertyLike(name))
                {
                    log.error(arrayStack, "propertyNameInvalidProperty", name);
                }

                // validate property name is not a duplicate
                checkForDuplicateName(name, TypePropertyLike.PROPERTY, "PTC");

                // validate property getter and setter
                validatePropertyGetterAndSetter(currentDefinition, p, arrayStack, log, resolvedImports, null, true);
            }

        }

    }


    protected void validateInstanceProperties(ArrayStack path)
    {
        validateDeclaredProperties(path, definition);
    }


    protected void validateDeclaredEvents(@NotNull final ArrayStack path)
    {
        // Event findings go under "event/<name>". Parameter findings add the parameter's
        // zero-based index, for example "event/changed/0".
        ArrayStack localPath = Message.pushPathItem("event", path);

        Collection<? extends Event> declaredEvents = definition.getDeclaredEvents();
        for (Event event : declaredEvents)
        {

            String name = event.getName();
            ArrayStack eventPath = Message.pushPathItem(name, localPath);

            // validate event name is ok
            if (!BaseDefinitionValidator.validateStringIsPropertyLike(name))
            {
                log.error(eventPath, "eventNameInvalidProperty", name);
            }

            checkForDuplicateName(name, TypePropertyLike.EVENT, "E");

            // validate event parameters
            DataList<? extends Parameter> parameters = event.getParameters();
            // Each parameter can log two independent errors: one for a name that is not
            // property-like and one for a type of StandardType.UNKNOWN.
            if (!parameters.isEmpty())
            {
                for (int i = 0; i < parameters.size(); i++)
                {
                    Parameter parameter = parameters.get(i);


                    // validate parameter name is property-like
                    if (!BaseDefinitionValidator.validateStringIsPropertyLike(parameter.getName()))
                    {
                        log.error(Message.pushPathItem(i, eventPath), "eventParamNameInvalid", parameter.getName());
                    }


                    // validate parameter type is known
                    if (parameter.getValueType() == StandardType.UNKNOWN)
                    {
                        log.error(Message.pushPathItem(i, eventPath), "eventParamTypeUnknown", parameter.getName());
                    }
                }
            }

        }
    }


    /**
     * Validates all declared (as opposed to inherited) methods of type
     */
    protected void validateDeclaredMethods(final @NotNull ArrayStack path, @NotNull Type currentDefinition)
    {
        // Called twice by validate(), once for the definition and once for definition.getType().
        // Both runs share the "method/<name>" path layout and the same duplicate-name check.
        ArrayStack localPath = Message.pushPathItem("method", path);


        // validate declared methods.
        Collection<? extends Method> declaredMethods = currentDefinition.getDeclaredMethods();
        for (Method method : declaredMethods)
        {

            String name = method.getName();
            ArrayStack methodPath = Message.pushPathItem(name, localPath);

            // validate method name is ok
            if (!BaseDefinitionValidator.validateStringIsPropertyLike(name))
            {
                log.error(methodPath, "methodNameInvalidProperty", name);
            }


            checkForDuplicateName(name, TypePropertyLike.METHOD, "M");

            // validate script
            validateMethod(currentDefinition, resolvedImports, method, methodPath, log, showAggregatedMessage);
        }
    }


    /**
     * Validates all static instances of a definition
     */
    private void validateStaticInstances()
    {
        // Stays empty, so enum instance errors carry no location.
        ArrayStack path = new ArrayStack();

        // only keyed objects have static instances to check
        if (StandardType.KEYED_OBJECT.isAssignableFrom(definition))
        {

            // The enum test is repeated for each instance. For a keyed object that is not an enum,
            // the loop logs nothing.
            for (Object instance : definition.getStaticInstances())
            {
                // is this an enum?
                if (StandardType.ENUM.isAssignableFrom(definition))
                {

                    // verify that the name is constant-like
                    KeyedObject keyedObject = (KeyedObject) instance;
                    // The instance's "value" must fully match the constant-name pattern. It is
                    // cast to String, so a value of another type would throw ClassCastException.
                    if (!Constants.NAME_CONSTANT_PATTERN.matcher((String) keyedObject.get("value")).matches())
                    {
                        log.error(path, "enumInstanceError");
                    }

                }

            }

        }

    }


    /**
     * Validates the instance-class, if any, of the given definition
     */
    private void validateInstanceClass()
    {

        // only non-abstract types need a loadable instance class
        if (Boolean.TRUE != definition.get("abstract"))
        {
            try
            {
                // as soon as we verify that the instance class is loadable, we are good
                if (StringUtils.isNotEmpty(definition.getInstanceClassName()))
                {
                    // Called only to see whether loading succeeds. Any exception it throws becomes
                    // an "instanceClassNotFound" error, logged under "instanceClass" with the
                    // class name and the exception text.
                    definition.getInstanceClass();
                }
            }
            catch (Exception ex)
            {
                log.error(Message.createPath("instanceClass"), "instanceClassNotFound", definition.getInstanceClassName(), ex.getMessage());
            }
        }

    }


    /**
     * Checks that the declared access matches which accessors are AccessorImpl instances, then
     * optionally compiles their scripts. With both accessors, access must be READ_WRITE. With only
     * a getter it must be READ_ONLY, and with only a setter WRITE_ONLY. With neither, nothing is
     * logged. The setter flag picks which scripts to compile: null means both, TRUE only the
     * setter and FALSE only the getter. Compilation happens only when checkScript is true.
     */
    public static void validatePropertyGetterAndSetter(@NotNull Type currentDefinition,
                                                       @NotNull final Property p,
                                                       @NotNull final ArrayStack path,
                                                       @NotNull final ValidationLog log,
                                                       @Nullable Map<String, Resolvable> resolvedImports,
                                                       @Nullable Boolean setter,
                                                       boolean checkScript)
    {
        Accessor g = p.getGetter();
        Accessor s = p.getSetter();
        boolean gSet = g instanceof AccessorImpl;
        boolean sSet = s instanceof AccessorImpl;

        // validate accessor type versus access types
        if (gSet && sSet)
        {
            if (p.get("access") != StandardType.READ_WRITE)
            {
                log.error(path, "accessInvalidReadWrite");
            }

        }

        if (gSet)
        {
            if (!sSet)
            {
                if (p.get("access") != StandardType.READ_ONLY)
                {
                    log.error(path, "accessInvalidReadOnly");
                }
            }

            // validate get script

            if (checkScript && (setter == null || !setter))
            {
                // A fresh "getter" child path is passed because validateAccessorScript pushes
                // "script" onto the stack it receives.
                validateAccessorScript(true, log, ((AccessorImpl) g), currentDefinition, p, Message.pushPathItem("getter", path), false, ((AccessorImpl) g).getScript(), resolvedImports);
            }

        }

        if (sSet)
        {
            if (!gSet)
            {
                if (p.get("access") != StandardType.WRITE_ONLY)
                {
                    log.error(path, "accessInvalidWriteOnly");
                }
            }

            // validate set script
            if (checkScript && (setter == null || setter))
            {
                validateAccessorScript(true, log, ((AccessorImpl) s), currentDefinition, p, Message.pushPathItem("setter", path), true, ((AccessorImpl) s).getScript(), resolvedImports);
            }
        }
    }


    /**
     * Validates the script of a property accessor.
     */
    public static void validateAccessorScript(boolean scriptIsRequired,
                                              @NotNull final ValidationLog vLog,
                                              @Nullable CodeContainer container,
                                              @NotNull Type containerType,
                                              @NotNull Property property,
                                              @NotNull final ArrayStack localPath,
                                              @NotNull final Boolean setter,
                                              @Nullable String script,
                                              @Nullable Map<String, Resolvable> resolvedImports)
    {

        // validate script
        if (script == null || StringUtils.isBlank(script))
        {
            if (scriptIsRequired)
            {
                vLog.error(localPath, "listenerNoScript", property.getName());
            }
        }
        else if (property instanceof StandardProperty)
        {
            // compile the script
            CompilationLog cLog = new CompilationLog();
            // Null imports are replaced by an empty map so the compiler always receives a map.
            AccessorImpl.compileStatements(cLog, container, (StandardType)containerType, property, setter, script, resolvedImports == null ? Collections.<String, Resolvable>emptyMap() : resolvedImports);

            // convert compilation logs to validation logs and append results to validation log
            localPath.push("script");
            EntityDefinitionValidator.convertLogs(property.getName(), true, vLog, localPath, cLog);
        }


    }

}
