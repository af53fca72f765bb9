/*
 * Keeps a code function's parameter table in step with the function's type. Type argument 0 of the
 * function type is a tuple with one entry per parameter, and type argument 1 is the return type.
 * Parameter names are held in a separate list that runs parallel to the tuple by index. Adding,
 * removing and editing parameters rebuilds the tuple and the name list and records the change with
 * the undo manager. The table rows and the name-to-parameter map are updated to match.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.TupleType;
import com.raldaro.forge.ui.core.module.functions.CodeFunction;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.tooling.undo.UndoableBatchChange;
import com.raldaro.forge.ui.tooling.undo.UndoableChange;
import com.raldaro.forge.ui.tooling.undo.UndoableFunctionArgumentsChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Table model for the parameters of code functions.
 */
public class FunctionParametersModel extends ParametersModel {
    private static final Log LOG = LogFactory.getLog(FunctionParametersModel.class);
    private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("FunctionParamsModel");
    /**
     * Returned when the function's parameter tuple has no entries.
     */
    private static final DataList<StandardParameter> EMPTY_PARAM_LIST = DataListUtils.empty(StandardType.PARAMETER_LIST);

    /**
     * Base constructor.
     *
     * @param parentObject The parent object for the model.
     * @param namespace    The current namespace.
     * @param locale       The current locale.
     * @param editorModel  The editor model.
     */
    protected FunctionParametersModel(@NotNull Writable parentObject, @NotNull Namespace namespace, @NotNull Locale locale, @Nullable EditorModel editorModel) {
        super(TYPE, parentObject, namespace, null, locale, editorModel);
    }

    @Override
    public void add() {
        // The last entry of objects is the placeholder row for new items, so new parameters are
        // placed in front of it.
        assert manager != null : "The undo manager should not be null";
        assert !objects.isEmpty() : "The objects list should not be empty, there always exists that newItemNode";
       
        Parameter newObject = getNewObject();
        String newName = newObject.getName();

        CodeFunction function = (CodeFunction) parentObject;
        // Copies of the type argument lists are edited, and the new lists only reach the function
        // through the undo change.
        List<TypeArgument> functionArgs = new ArrayList<TypeArgument>(function.getType().getTypeArguments());
        List<TypeArgument> tupleArgs = new ArrayList<TypeArgument>(functionArgs.get(0).getType().getTypeArguments());
        // A new parameter starts out typed as OBJECT.
        tupleArgs.add(new TypeArgument(StandardType.OBJECT));
        functionArgs.set(0, new TypeArgument(new TupleType(tupleArgs)));

        ArrayList<String> params = new ArrayList<String>(function.getParameters());
        params.add(newName);
        
        List<UndoableChange> changes = new ArrayList<UndoableChange>();
        
        changes.add(new UndoableFunctionArgumentsChange(function, functionArgs));
        // The name list update uses the old/new pair (null, newName), while remove uses (name,
        // null).
        changes.add(BaseTableModel.updateListProperty(definition, parentObject, "parameters", null, newName));
        
        // Both changes go into one batch, so a single undo reverts the type and the name together.
        manager.add(new UndoableBatchChange(changes));

        // With rows [p1, p2, placeholder] of size 3, the new row is inserted at index 2, which
        // gives [p1, p2, new, placeholder].
        objects.add(objects.size() - 1, createNewNode(newObject));
        parameterMap.put(newName, newObject);
    }

    @Override
    public void remove(@NotNull BaseTableNode<Parameter> currentNode) {
        Parameter currentObject = currentNode.getObject();
        if ((currentObject != null) && (parentObject instanceof CodeFunction)) {
            CodeFunction function = (CodeFunction) parentObject;
            currentObject.getValueType();

            String nameToRemove = currentObject.getName();

            int index = -1;
            List<String> parameters = function.getParameters();
            // The loop does not stop at the first match, so index ends at the last position whose
            // name matches.
            for (int i = 0; i < parameters.size(); i++) {
                if (nameToRemove.equals(parameters.get(i))) {
                    index = i; 
                }
            }
            
            // A name that is not in the function's list leaves everything unchanged.
            if (index == -1) {
                return;
            }

            List<TypeArgument> functionArgs = new ArrayList<TypeArgument>(function.getType().getTypeArguments());
            List<TypeArgument> tupleArgs = new ArrayList<TypeArgument>(functionArgs.get(0).getType().getTypeArguments());

            if (tupleArgs.get(index) == null) { // Do nothing when the tuple has no type for this parameter
                return;
            }

            tupleArgs.remove(index);
            
            // When the last parameter is removed, the shared empty StandardType.TUPLE is used
            // instead of a new empty tuple.
            TupleType newTuple = tupleArgs.isEmpty() ? StandardType.TUPLE : new TupleType(tupleArgs);
            functionArgs.set(0, new TypeArgument(newTuple));

            List<UndoableChange> changes = new ArrayList<UndoableChange>();
            changes.add(updateListProperty(function, function, "parameters", nameToRemove, null));
            changes.add(new UndoableFunctionArgumentsChange(function, functionArgs));
            // The name change and the type change are recorded as one undoable batch.
            manager.add(new UndoableBatchChange(changes));
            
            // The table row and the map entry are removed only after the undo change is recorded.
            objects.remove(currentNode);
            parameterMap.remove(nameToRemove);
        }
    }

    @Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        Structure currentNode = path.get(path.size() - 1);
        StandardParameter oldParam = (StandardParameter) ((BaseTableNode) currentNode).getObject();

        assert oldParam != null : "The current parameter should not be null";

        final String oldName = oldParam.getName();
        CodeFunction function = (CodeFunction) parentObject;

        int index = function.getParameters().indexOf(oldName);
        if (index == -1) {
            LOG.error("Parameter '" + oldName + "' cannot be found");
            return;
        }

        if ("name".equals(columnId) && (value instanceof String)) {
            // A name already in parameterMap is rejected, and the rename does not go ahead.
            if (parameterMap.get(value) != null) {
                LOG.error("Duplicated parameter name '" + value.toString() + "'.");
                return;
            }

            // The stored name list is updated through the undo manager first. The row's parameter
            // and the map key are then moved from the old name to the new one.
            manager.add(BaseTableModel.updateListProperty(definition, parentObject, propertyName, oldName, value));
            oldParam.set("name", value);
            parameterMap.remove(oldName);
            parameterMap.put((String) value, oldParam);
        } else {

            List<TypeArgument> functionArgs = new ArrayList<TypeArgument>(function.getType().getTypeArguments());
            List<TypeArgument> tupleArgs = new ArrayList<TypeArgument>(functionArgs.get(0).getType().getTypeArguments());
            TypeArgument tArg = tupleArgs.get(index);

            assert tArg != null : "Type of the parameter '" + oldName + "' should not be null";
            // The current type and nullable flag are kept by default, so each edit changes only
            // the column being set.
            boolean nullable = tArg.isNullable();
            Type newType = tArg.getType();
            if ("valueType".equals(columnId)) {
                if (value instanceof String) {
                    // Text input is parsed against the namespace and the resolved imports.
                    // Anything that does not give a Type is logged and dropped.
                    value = ForgeIDEFunctions.parseType((String) value, namespace, resolvedImports);
                }
                if (!(value instanceof Type)) {
                    LOG.error("Failed to parse type for '" + value + "'");
                    return;
                }

                newType =  (Type) value;
                oldParam.set("valueType", newType);                
            } else if ("nullable".equals(columnId) && (value instanceof Boolean)) {
                nullable =  Boolean.TRUE.equals(value);
                oldParam.set("nullable", nullable);
            }

            // The edited entry replaces the old one at the same index, and a new tuple is built
            // for argument 0.
            tupleArgs.set(index, new TypeArgument(newType, nullable));
            functionArgs.set(0, new TypeArgument(new TupleType(tupleArgs)));
            manager.add(new UndoableFunctionArgumentsChange(function, functionArgs));
        }
    }

    /**
     * Updates the return type of the current code function.
     *
     * @param value The new return type.
     */
    public void updateReturnType(@NotNull Type value) {
        CodeFunction function = (CodeFunction) parentObject;

        // The list holds the function's two type arguments, with index 1 as the return type.
        DataList<TypeArgument> functionArgs = new ArrayDataList<TypeArgument>(StandardType.OBJECT_LIST, function.getType().getTypeArguments());

        TypeArgument returnArg = functionArgs.get(1);
        // The comparison uses ==, so an early return happens only when it is the same Type
        // instance.
        if (value == returnArg.getType()) {
            return;
        }
        // Changing the type keeps the return value's existing nullable flag.
        boolean nullable = returnArg.isNullable();
        functionArgs.set(1, new TypeArgument(value, nullable));
        manager.add(new UndoableFunctionArgumentsChange(function, functionArgs));
    }

    /**
     * Updates the nullable state of the return value of the current function.
     *
     * @param value The new nullable state of the return type.
     */
    public void updateReturnNullable(@NotNull Boolean value) {
        CodeFunction function = (CodeFunction) parentObject;

        DataList<TypeArgument> functionArgs = new ArrayDataList<TypeArgument>(StandardType.OBJECT_LIST, function.getType().getTypeArguments());
        TypeArgument returnArg = functionArgs.get(1);
        // Returns early when the flag already matches, so no undo entry is recorded.
        if (value.equals(returnArg.isNullable())) {
            return;
        }
        // Changing the nullable flag keeps the existing return type.
        Type oldType = returnArg.getType();
        functionArgs.set(1, new TypeArgument(oldType, value));
        manager.add(new UndoableFunctionArgumentsChange(function, functionArgs));
    }

    @Override
    @NotNull
    protected Collection<? extends Parameter> getParameters() {
        Type functionType = parentObject.getType();
        // The parameter types come from the tuple in the function type's first argument.
        List<TypeArgument> tupleArgs = functionType.getTypeArguments().get(0).getType().getTypeArguments();

        if (tupleArgs.isEmpty()) {
            return EMPTY_PARAM_LIST;
        }
        
        List<String> params = ((CodeFunction) parentObject).getParameters();

        // When the function has typed parameters but no names, one default name is created for
        // each tuple entry and stored on the parent. The list passed in grows with each call, so
        // later names can be chosen with the earlier ones in view.
        if (params.isEmpty()) {
            params = new ArrayDataList<String>(StandardType.STRING_LIST);
            for (int i = 0; i < tupleArgs.size(); i++) {
                params.add(getDefaultName("newParameter", locale, params));
            }
            parentObject.set(propertyName, params);
        }
        // Each row pairs the name at position i with the tuple entry at i. For example, names [a,
        // b] with a tuple of (String, Integer nullable) give a:String and b:Integer, nullable.
        List<StandardParameter> list = new ArrayDataList<StandardParameter>(StandardType.PARAMETER_LIST, tupleArgs.size());
        for (int i = 0; i < tupleArgs.size(); i++) {
            list.add(new StandardParameter(params.get(i), tupleArgs.get(i).getType(), tupleArgs.get(i).isNullable()));
        }
        return list;
    }
}
