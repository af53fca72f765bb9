/*
 * Provides the table model behind the parameter list of an event, custom tracker definition or
 * method, with one row node per parameter and a trailing new-item row. Rows and a
 * name-to-parameter map are rebuilt together by init from getParameters. When an undo manager is
 * present, add, remove and cell edits go through the superclass or manager and the rows are
 * rebuilt afterwards. Without a manager, the parent's list and the rows are edited in place and
 * the timestamp property is bumped so listeners refresh.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Parameter;
import com.raldaro.forge.data.Resolvable;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.StandardEvent;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardParameter;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.base.Definition;
import com.raldaro.forge.ui.core.module.trackers.CustomTrackerDefinition;
import com.raldaro.forge.ui.core.serializers.CloneException;
import com.raldaro.forge.ui.core.serializers.ObjectReader;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParametersModel extends BaseTableModel<Parameter, Definition> {
	
    private static final Log LOG = LogFactory.getLog(ParametersModel.class);
	private static final Type TYPE = (Type)Constants.NAMESPACE.getObject("ParamsModel");
	protected static final String PARAMETERS = "parameters";
	private static final DataList<StandardParameter> EMPTY_PARAM_LIST = DataListUtils.empty(StandardType.PARAMETER_LIST);
	/**
	 * Maps parameter names to parameters in insertion order; its key set is what getNewObject
	 * checks to pick an unused default name, and two parameters with the same name keep only the
	 * later one here.
	 */
	protected Map<String, Parameter> parameterMap = new LinkedHashMap<String, Parameter>();
	protected Namespace namespace;
	protected Map<String, Resolvable> resolvedImports;
	
	public ParametersModel(@NotNull Type type, @NotNull Writable parentObject, @NotNull Namespace namespace, @Nullable Map<String, Resolvable> resolvedImports, @NotNull Locale locale, @Nullable EditorModel editorModel) {
		super(type, locale, editorModel, parentObject, PARAMETERS);
		this.namespace = namespace;
		this.resolvedImports = resolvedImports;
		init();
	}

    protected ParametersModel(@NotNull Writable parentObject, @NotNull Namespace namespace, @Nullable Map<String, Resolvable> resolvedImports, @NotNull Locale locale, @Nullable EditorModel editorModel) {
        this(TYPE, parentObject, namespace, resolvedImports, locale, editorModel);
    }
	
	/**
	 * Both the map and the row list are cleared before refilling, so rows never duplicate; this
	 * must run again after any manager-driven change, because the parent then holds a new
	 * parameter list.
	 */
	private void init() {
		parameterMap.clear();
		objects.clear();
		objects.addAll(createParameterNodeList());
		timestamp = new Date();
	}

	@Override
    public void add() {
	    if (manager != null) {
	        super.add();
	    } else {
    	    // A fresh list is built from the current parameters plus the new one and set on the
    	    // parent as a whole, instead of mutating the existing collection.
    	    final Parameter parameter = getNewObject();
    	    List<Parameter> parameters = new ArrayDataList<Parameter>(StandardType.PARAMETER_LIST);
    	    parameters.addAll(getParameters());
            parameters.add(parameter);
    	    parameterMap.put(parameter.getName(), parameter);
    	    parentObject.set(PARAMETERS, parameters);
    	    // The node is inserted before the last row so the new-item row stays at the end: with
    	    // two parameters the rows are [p1, p2, new], size-1 is 2, and the result is [p1, p2,
    	    // p, new].
    	    objects.add(objects.size()-1, createNewNode(parameter));
    	    
    	    set("timestamp", new Date());
	    }
    }
	
	@Override
    public void remove(@NotNull BaseTableNode<Parameter> currentNode) {
	    if (manager != null) {
	        super.remove(currentNode);
	    } else {
	        Parameter currentObject = currentNode.getObject();
    	    if (currentObject != null) {
    	        parameterMap.remove(currentObject.getName());
    	        // Unlike add, removal mutates the collection returned by getParameters directly,
    	        // so it only changes the parent when that collection is its live list.
    	        getParameters().remove(currentObject);
    	        objects.remove(currentNode);
                set("timestamp", new Date());
    	    }
	    }
    }
	
	@Override
    @NotNull
    protected Parameter getNewObject() {
        // New parameters start as non-required OBJECT-typed entries whose name is made unique
        // against the names currently in parameterMap.
        return new StandardParameter(getDefaultName("newParameter", locale, parameterMap.keySet()), StandardType.OBJECT, false);
    }
	
	@Override
    public void setColumnValue(@NotNull DataList<Structure> path, @NotNull String columnId, @Nullable Object value) {
        // The last element of the path is the row being edited.
        Structure currentNode = path.get(path.size()-1);
        if ("valueType".equals(columnId)) {
            if (value instanceof String) {
                final String valueStr = (String)value;
                // Typed text is resolved to a Type against the editor's namespace and imports; if
                // the result is still not a Type the edit is dropped without any change.
                value = ForgeIDEFunctions.parseType(valueStr, namespace, resolvedImports);
            }
            if (!(value instanceof Type)) {
                return;
            }
        }
        if (manager != null && currentNode instanceof BaseTableNode) {
            StandardParameter oldParam = (StandardParameter)((BaseTableNode<?>)currentNode).getObject();
            assert oldParam != null : "The current parameter should not be null";
            try {
                // The row's parameter is deep-cloned and the column applied to the clone, so the
                // manager records an undoable old-to-new replacement in the parent's list and the
                // original object is left untouched until the change runs.
                StandardParameter newParam = ObjectReader.deepClone(oldParam);
                newParam.set(columnId, value);
                manager.add(updateListProperty(definition, parentObject, propertyName, oldParam, newParam));
                init();
            } catch (CloneException e) {
                // If cloning fails, only a log entry is written and the parameter keeps its old
                // value.
                LOG.error("Failed to clone a non WritableDataObject");
            }
        } else {
    	    super.setColumnValue(path, columnId, value);
        }
    }
	
    @NotNull
	private List<BaseTableNode<Parameter>> createParameterNodeList() {
    	final DataList<BaseTableNode<Parameter>> list = new ArrayDataList<BaseTableNode<Parameter>>(BaseTableModel.NODE_LIST);
    	for (Parameter param : getParameters()) {
    		list.add(new BaseTableNode<Parameter>(param));
    		parameterMap.put(param.getName(), param);
    	}
        list.add(new NewItemNode());
        return list;
	}
	
	@NotNull
	protected Collection<? extends Parameter> getParameters() {
        if (parentObject instanceof StandardEvent) {
            return ((StandardEvent)parentObject).getParameters();
        }
        if (parentObject instanceof CustomTrackerDefinition) {
            return ((CustomTrackerDefinition)parentObject).getParameters();
        }
        if (parentObject instanceof StandardMethod) {
            return ((StandardMethod)parentObject).getParameters();
        }
        // Parents of any other kind show no parameters; the shared empty list is returned, so add
        // without a manager starts from nothing.
        return EMPTY_PARAM_LIST;
	}
	
}
