/*
 * Editor model for one inline function, holding its script, raw import list and parameter names as
 * writable properties. The constructor snapshots the script, imports and parameter names, and
 * getParameters builds one parameter per parameter type of functionType, generating names for any
 * that are missing. Setting "script", "imports" or "paramList" runs updateFunction, which compares
 * all three with their snapshots, rebuilds the function and fires "isChanged". validateFunction
 * resolves the imports, validates the function and publishes the collected messages through the
 * "validationMessages" property.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.functions.InlineFunction;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.validators.BaseDefinitionValidator;
import com.raldaro.forge.ui.tooling.validators.ConfigurationValidator;
import com.raldaro.forge.ui.tooling.validators.Message;
import com.raldaro.forge.ui.tooling.validators.ValidationLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InlineFunctionModel extends BaseWritable {
    // *** Static and Instance Members ***
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("InlineFunctionModel");

    /**
     * Type argument 0 is a type whose own type arguments give the parameter types; type argument 1
     * is the return type.
     */
    private final Type functionType;
    private final String containerName;

    /**
     * Null when no function was given, or after a change leaves the script blank.
     */
    private InlineFunction function;
    /**
     * This is the namespace that will be used for resolving the types in a function's fields
     */
    private Namespace namespace;

    private DataList<Message> validationMessages = new ArrayDataList<Message>(StandardType.STRUCTURE_LIST);
    /**
     * Starts empty and is replaced by a copy of the function's parameter names in getParameters
     * when the function has any.
     */
    private List<String> paramNameList = new ArrayDataList<String>(StandardType.STRING_LIST);
    private DataList<Parameter> paramList;
    private String script;
    /*
      * The RAW import data.
      */
    private DataList<String> rawImports;
    /*
      * The RESOLVED Map
      */
    private Map<String, Resolvable> resolvedImports;
    /*
      * The changed flag
      */
    private boolean isChanged;

    /**
     * originalImports refers to the same list object rawImports starts with, and areImportsChanged
     * compares against that object.
     */
    private List<String> originalImports;
    private String originalScript;
    private List<String> originalParamNameList;


    // *** Constructors ***
    protected InlineFunctionModel(@NotNull Type functionType, @NotNull String containerName, @Nullable InlineFunction function, @NotNull Namespace namespace) {
        super(TYPE);
        this.containerName = containerName;
        this.namespace = namespace;

        this.functionType = functionType;
        isChanged = false;
        if (function != null) {
            this.function = function;
            script = function.getScript();
            originalScript = script;
            final List<String> imports = function.getImports();
            if (imports != null) {
                rawImports = new ArrayDataList<String>(StandardType.STRING_LIST, imports);
                originalImports = rawImports;
            }
        }
        // Must run after function is assigned, because getParameters reads the function's
        // parameter names.
        paramList = getParameters();
        // Taken after getParameters has added generated names, so those defaults do not count as a
        // change.
        originalParamNameList = new ArrayList<String>(paramNameList);
    }

    // *** Getters and Setters ***
    @SuppressWarnings({"RedundantCast"})
    protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale aLocale) {
        if ("function".equals(pName)) {
            // Builds a new InlineFunction from the current fields on every request instead of
            // returning the stored one.
            return getFunction();
        } else if ("isChanged".equals(pName)) {
            return isChanged;
        } else if ("paramList".equals(pName)) {
            return paramList;
        } else if ("validationMessages".equals(pName)) {
            return validationMessages;
        } else if ("script".equals(pName)) {
            return script;
        } else if ("imports".equals(pName)) {
            return rawImports;
        }        else if ("resolvedImports".equals(pName)) {
            return resolvedImports;
        } else if ("namespace".equals(pName)) {
            return namespace;
        } else if ("returnType".equals(pName)) {
            return functionType.getTypeArguments().get(1).getType();
        } else {
            // Any other property name is rejected with an exception naming the property and this
            // model's type path.
            throw new IllegalArgumentException("Unknown property requested: " + pName + ", type: " + type.getResolvablePath());
        }
    }

    protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
        // "script" and "imports" only fire "isChanged" through updateFunction, while "paramList"
        // and "validationMessages" also fire their own change; other names are ignored.
        if ("script".equals(propertyName)) {
            this.script = (String) value;
            updateFunction();
        } else if ("imports".equals(propertyName)) {
            this.rawImports = (DataList<String>)value;
            updateFunction();
        } else if ("paramList".equals(propertyName)) {
            this.paramList = (DataList<Parameter>)value;
            updateFunction();
            emitPropertyChanged(propertyName, paramList);
        } else if ("validationMessages".equals(propertyName)) {
            this.validationMessages = (DataList<Message>)value;
            emitPropertyChanged(propertyName, validationMessages);
        }
    }

    /**
     * Returns true when modified is non-empty and original is null, has another size or lacks one
     * of its elements; an empty modified list counts as changed unless original is non-null and
     * empty. For example, original [x, y] with modified [y, x] gives false, and original [x] with
     * modified [] gives true.
     */
    private static boolean checkListForChange(List<?> original, List<?> modified) {
        final boolean nonEmptyOrigin = null == original ||  !original.isEmpty();
        if ((modified != null && !modified.isEmpty()) || !nonEmptyOrigin) {
            if (modified != null && !modified.isEmpty()) {
                if (original == null || original.size() != modified.size()) {
                    return true;
                }
                for (Object im : modified) {
                    if (!original.contains(im)) {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    private boolean isScriptChanged() {
        // StringUtils.equals treats two nulls as equal, so an absent script that stays absent is
        // unchanged.
        return !StringUtils.equals(script, originalScript);
    }

    private boolean areImportsChanged() {
        return checkListForChange(originalImports, rawImports);
    }

    private boolean isParamNameListChanged() {
        return checkListForChange(originalParamNameList, paramNameList);
    }

    private void updateFunction() {
        isChanged = isScriptChanged() || areImportsChanged() || isParamNameListChanged();
        if (isChanged) {
            // The function is rebuilt only while a change is detected; a null or blank script
            // turns it into null. If edits return everything to the snapshots, the last built
            // function is kept.
            function = script != null && StringUtils.isNotBlank(script) ? getFunction() : null;
        }
        emitPropertyChanged("isChanged", isChanged);
    }

    @NotNull
    private InlineFunction getFunction() {
        // Built from the live name and import lists, not from copies of them.
        return new InlineFunction(functionType, namespace, containerName, paramNameList, rawImports, script);
    }

    // *** Public Methods ***

    public void validateFunction() {
        final ArrayStack path = new ArrayStack();
        final ValidationLog validationLog = new ValidationLog(Constants.I18N);
        // rawImports is null when the function had no imports; the validator's result replaces
        // resolvedImports.
        this.resolvedImports = BaseDefinitionValidator.validateImports(namespace, rawImports, validationLog, false);
        // the result is ignored; only the messages collected in the validation log are used.
        ConfigurationValidator.validateInlineFunction(true, validationLog, function, "property", path, namespace, resolvedImports, script);
        // Going through set routes the messages to setImpl, which stores them and fires the
        // property change.
        this.set("validationMessages", new ArrayDataList<Message>(Message.LIST_TYPE, validationLog.getMessages()));
    }

    public void updateParameter(@NotNull Integer rowIndex, @Nullable String value) {
        // Empty names and names already in use are ignored, which keeps parameter names unique.
        if (value != null && StringUtils.isNotEmpty(value)) {
            if (paramNameList.contains(value)) {
                return;
            }

            try {
                // When rowIndex is out of range this throws before anything is modified, and the
                // swallowed exception leaves both lists as they were.
                paramNameList.set(rowIndex, value);
                final DataList<Parameter> clone = DataListUtils.shallowClone(paramList);
                final StandardParameter parameter = (StandardParameter) clone.get(rowIndex);
                parameter.set("name", value);
                set("paramList", clone);
            } catch (Exception ignored) {

            }
        }
    }

    @NotNull
    private DataList<Parameter> getParameters() {
        // The parameter types are the type arguments of functionType's first type argument.
        final List<TypeArgument> arguments = functionType.getTypeArguments().get(0).getType().getTypeArguments();
        final int size = arguments.size();
        final DataList<Parameter> list = new ArrayDataList<Parameter>(StandardType.PARAMETER_LIST, size);
        if (function != null) {
            final List<String> params = function.getParameters();
            if (params != null) {
                paramNameList = new ArrayList<String>(params);
            }
        }
        assert paramNameList != null : "The paramNameList should not be null.";

        for (int i = 0; i < size; i++) {
            String name = null;
            try {
                // A missing name at this position leaves name null so a default is generated
                // below.
                name = paramNameList.get(i);
            } catch (IndexOutOfBoundsException ignored) {
                // does not exist
            }
            final TypeArgument argument = arguments.get(i);
            final Type argType = argument.getType();
            if (name == null) {
                // The default comes from BaseTableModel.getDefaultName with the type's lower-cased
                // name and the current names; it is appended so later parameters see it. With two
                // parameter types and existing names [x], the first parameter is x and the second
                // gets a generated name, leaving two names in the list.
                name = BaseTableModel.getDefaultName("singleParameter", Locale.ROOT, paramNameList, argType.getName().toLowerCase());
                if (!paramNameList.contains(name)) {
                    paramNameList.add(name);
                }
            }
            list.add(new StandardParameter(name, argType, argument.isNullable()));
        }
        return list;
    }


}
