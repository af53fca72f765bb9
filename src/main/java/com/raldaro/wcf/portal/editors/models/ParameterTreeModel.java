/*
 * Builds the editor tree-table for a runtime value's parameters, with columns for name, a blank
 * and the value. refresh clears the root and rebuilds it recursively: a value may first get an
 * onNull child, then one node per parameter, and each of those recurses in the same way. A query,
 * function or template value fixes how many parameters it has, so its parameter nodes hang
 * directly under it and surplus stored parameters are trimmed. Any other value gets a
 * ParametersNode group ending in an add entry, which supports adding, deleting and, for list
 * values, reordering. Deleting a node also removes its value, matched by identity, from the owning
 * runtime value's parameter list.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.datasource.query.QueryManager;
import com.raldaro.wcf.core.datasource.query.QueryNotFoundException;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.TypedInput;
import com.raldaro.wcf.core.module.runtimevalue.FunctionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.ListRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.QuerySelectionRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.TemplateRuntimeValue;
import com.raldaro.wcf.data.Parameter;
import com.raldaro.wcf.data.query.Query;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.table.treetable.SimpleTreeTableNode;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class ParameterTreeModel extends MoveableEditorTreeModel
{
    private static final Log LOG = LogFactory.getLog(ParameterTreeModel.class);

    /**
     * The middle header is empty, and getValueAt always returns "" for column 1.
     */
    private static final String[] COLUMN_NAMES = {"name", "", "value"};

    private final RuntimeValue rootRV;

    public ParameterTreeModel(RuntimeValue rv)
    {
        // The root wraps the whole value under id "ptm/", is not a parameter and has no onNull
        // ancestor; its children come only from refresh.
        super(new ParameterTreeNode("ptm/", "ptm/", rv, null, false, false), COLUMN_NAMES, null);

        rootRV = rv;
    }

    public RuntimeValue getRootRV()
    {
        return rootRV;
    }

    @Override
    public void refresh(@NotNull ComponentContext componentContext)
    {
        ParameterTreeNode rootNode = (ParameterTreeNode) root;
        // Clearing first keeps repeated refreshes from duplicating children; the onNull node is
        // added before the parameters, so it is listed first.
        rootNode.clear();
        addOnNullNode(rootNode, rootRV, componentContext);
        addParameterNodes(rootNode, rootRV, false, componentContext);
    }

    @Override
    public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column)
    {
        SimpleTreeNode treeNode = (SimpleTreeNode) node;
        if (column == 0)
        {
            // name
            return treeNode.getText(componentContext.getLocale());
        }
        if (column == 1)
        {
            // empty
            return "";
        }
        if (column == 2)
        {
            // value
            Object value = null;
            if (treeNode instanceof ParameterTreeNode)
            {
                value = ((ParameterTreeNode) treeNode).getValue();
            }
            // A null value shows as an empty string, as does any node that is not a
            // ParameterTreeNode, such as a group or add node.
            return value == null ? "" : value;
        }
        throw new IllegalArgumentException("invalid column index: " + column);
    }

    @Override
    public String getEmptyMessage(@NotNull ComponentContext componentContext)
    {
        return "??no parameters??";
    }

    /**
     * Adds a node only for a RuntimeValue that allows onNull, even when getOnNull is null, in
     * which case getStyles dims it; everything below it is built with isAncestorOnNull set to
     * true.
     */
    private void addOnNullNode(SimpleTreeTableNode parent, Object value, ComponentContext componentContext)
    {
        if (value == null || !(value instanceof RuntimeValue))
        {
            return;
        }
        RuntimeValue rv = (RuntimeValue) value;
        if (!rv.allowsOnNull())
        {
            return;
        }

        String text = Constants.I18N.getString(componentContext.getLocale(), "onNull");
        // For example, under the root this yields "ptm/@|^onNull".
        String nodeId = parent.getUniqueId() + "@|^" + "onNull";
        RuntimeValue onNullRV = rv.getOnNull();
        ParameterTreeNode onNullNode = new ParameterTreeNode(nodeId, text, onNullRV, null, false, true);
        parent.addChild(onNullNode);

        if (onNullRV != null)
        {
            addParameterNodes(onNullNode, onNullRV, true, componentContext);
        }
    }

    /**
     * The expected count comes from the query's parameters, the function's inputs, the template's
     * highest parameter reference plus one, or else from the size of the stored list.
     */
    private void addParameterNodes(SimpleTreeTableNode parent, Object value, boolean isAncestorOnNull, ComponentContext componentContext)
    {
        if (value == null || !(value instanceof RuntimeValue))
        {
            return;
        }
        RuntimeValue rv = (RuntimeValue) value;
        if (!rv.allowsParameters())
        {
            return;
        }

        Locale locale = componentContext.getLocale();
        List<?> params = rv.getParameters();
        Iterator<? extends Parameter> queryParamsIterator = null;
        Iterator<? extends TypedInput> functionInputsIter = null;
        int expectedNumParams = 0;
        boolean hasFixedNumParams = false;
        if (rv instanceof QuerySelectionRuntimeValue)
        {
            hasFixedNumParams = true;
            String queryId = ((QuerySelectionRuntimeValue) rv).getQuery();
            // A blank id leaves the expected count at 0 while the count is still fixed, so any
            // stored parameters are trimmed to an empty list below.
            if (StringUtils.isNotBlank(queryId))
            {
                try
                {
                    Query query = QueryManager.getQuery(queryId);
                    Collection<? extends Parameter> queryParams = query.getParameters();
                    expectedNumParams = queryParams.size();
                    queryParamsIterator = queryParams.iterator();
                }
                catch (QueryNotFoundException e)
                {
                    LOG.warn("Failed to get query: " + e.getMessage());
                    // If the lookup fails, no parameter nodes are added for this value or below
                    // it.
                    return;
                }
            }
        }
        else if (rv instanceof FunctionRuntimeValue)
        {
            hasFixedNumParams = true;
            String functionId = ((FunctionRuntimeValue) rv).getFunctionId();
            if (StringUtils.isNotBlank(functionId))
            {
                try
                {
                    Function function = ModuleManager.getFunction(functionId);
                    Collection<? extends TypedInput> inputs = function.getInputs();
                    expectedNumParams = inputs.size();
                    functionInputsIter = inputs.iterator();
                }
                catch (DefinitionNotFoundException e)
                {
                    LOG.error("Failed to get function: " + e.getMessage());
                    return;
                }
            }
        }
        else if (rv instanceof TemplateRuntimeValue)
        {
            hasFixedNumParams = true;
            expectedNumParams = ((TemplateRuntimeValue) rv).getMaxParameterReference(componentContext) + 1;
        }
        else
        {
            expectedNumParams = params.size();
        }

        ParametersNode paramsNode = null;
        if (!hasFixedNumParams)
        {
            // The group is seeded with the current count so that later added nodes continue the
            // numbering; with 2 parameters, the next added node gets index 2.
            paramsNode = ParametersNode.createNode(parent, locale, isAncestorOnNull, expectedNumParams);
            parent.addChild(paramsNode);
        }
        else
        {
            int paramsSize = params.size();
            if (paramsSize > expectedNumParams)
            {
                // if params are erroneously too numerous, then remove them
                List<Object> copy = new ArrayList<Object>(params);
                while (paramsSize > expectedNumParams)
                {
                    --paramsSize;
                    copy.remove(paramsSize);
                }
                params = copy;
                rv.setParameters(params);
            }
        }

        for (int i = 0; i < expectedNumParams; ++i)
        {
            Type type = null;
            StringBuilder text = new StringBuilder(Constants.I18N.getString(locale, "parameter"));
            // A query parameter or function input supplies the name and type for the label; a
            // fixed slot without one gets its index, as in "parameter {1}", and group entries keep
            // the plain label.
            if (queryParamsIterator != null && queryParamsIterator.hasNext())
            {
                type = processTypedInput(queryParamsIterator.next(), text, locale);
            }
            else if (functionInputsIter != null && functionInputsIter.hasNext())
            {
                type = processTypedInput((Parameter) functionInputsIter.next(), text, locale);
            }
            else if (hasFixedNumParams)
            {
                // if we don't know the parameter name, at least append its index
                text.append(" {");
                text.append(i);
                text.append('}');
            }

            // Fixed slots get ids under the value's own node, group entries under the group, for
            // example "ptm/@|^parameters@|^parameter0".
            StringBuilder nodeId = new StringBuilder(hasFixedNumParams ? parent.getUniqueId() : paramsNode.getUniqueId());
            nodeId.append("@|^parameter");
            nodeId.append(i);
            Object paramValue = null;
            // A stored list shorter than the expected count leaves the remaining slots null, and
            // those nodes show dimmed.
            if (params.size() > i)
            {
              paramValue = params.get(i);
            }
            ParameterTreeNode paramNode = new ParameterTreeNode(nodeId.toString(), text.toString(), paramValue, type,
                true, isAncestorOnNull);
            if (hasFixedNumParams)
            {
                parent.addChild(paramNode);
            }
            else
            {
                paramsNode.addChild(paramNode);
            }

            // Each parameter's own onNull and nested parameters are built next, and the onNull
            // flag of this level is passed down unchanged.
            addOnNullNode(paramNode, paramValue, componentContext);
            addParameterNodes(paramNode, paramValue, isAncestorOnNull, componentContext);
        }

        if (!hasFixedNumParams)
        {
            // The add entry is appended only after all parameter nodes, so it stays last in the
            // group.
            paramsNode.appendAddNode(locale);
        }
    }

    /**
     * Appends a space and a localized message built from the input's name and its data type names
     * joined by ':', with the message key chosen by input.getList(); it returns the input's type
     * for the node.
     */
    private static Type processTypedInput(Parameter input, StringBuilder text, Locale locale)
    {
        Type type = input.getValueType();
        String name = StringUtils.join(TypeUtils.getDataTypeNames(type, locale), ':');
        text.append(' ').append(Constants.I18N.getString(locale, "paramNNameType_" + input.getList(),
            new Object[]{input.getName(), name}));
        return type;
    }

    @Override
    public boolean isAddNode(@NotNull Object node)
    {
        if (node instanceof ParametersNode)
        {
            return ((ParametersNode) node).isAddNode();
        }
        return false;
    }

    @Override
    public Object addNode(@NotNull String parentId, @NotNull ComponentContext componentContext)
    {
        // Only a ParametersNode group can receive a new node; the new node starts with a null
        // value, and the runtime value's list is left unchanged here.
        SimpleTreeTableNode node = (SimpleTreeTableNode) getNode(parentId);
        if (node == null)
        {
            LOG.error("unable to add node since parent node not found, id=" + parentId);
            return null;
        }
        if (!(node instanceof ParametersNode))
        {
            LOG.error("unable to add node since parent node is not a ParametersNode, id=" + parentId);
            return null;
        }

        ParametersNode pn = (ParametersNode) node;
        // The add entry is taken out and put back after the new node, so it remains the last
        // child.
        SimpleTreeNode addNode = pn.removeChild(pn.getUniqueId() + "@|^" + "addNode");

        String text = Constants.I18N.getString(componentContext.getLocale(), "parameter");
        // getNextChildIndex increments after reading, so ids stay distinct even after deletions.
        String nodeId = pn.getUniqueId() + "@|^" + "parameter" + pn.getNextChildIndex();
        ParameterTreeNode paramNode = new ParameterTreeNode(nodeId, text, null, null, true, pn.isAncestorOnNull());
        pn.addChild(paramNode);
        pn.addChild(addNode);
        return paramNode;
    }

    @Override
    public boolean isDeletable(@NotNull Object node)
    {
        // Only parameter nodes inside a group, meaning values with a variable parameter count, can
        // be deleted.
        if (node instanceof ParameterTreeNode)
        {
            ParameterTreeNode rvn = (ParameterTreeNode) node;
            if (rvn.isParam())
            {
                return rvn.getParent() instanceof ParametersNode;
            }
        }
        return false;
    }

    @Override
    public boolean deleteNode(@NotNull String uniqueId, @NotNull ComponentContext componentContext)
    {
        SimpleTreeNode node = (SimpleTreeNode) getNode(uniqueId);
        if (node == null)
        {
            LOG.error("failed to delete node, not found, id=" + uniqueId);
            return false;
        }
        SimpleTreeNode parent = node.getParent();
        assert parent != null : "The parent node shouldn't be null";
        if (!(parent instanceof ParametersNode))
        {
            LOG.error("unable to delete node since parent is not a ParametersNode, id=" + parent.getUniqueId());
            return false;
        }
        SimpleTreeNode child = parent.removeChild(uniqueId);
        Object deletedValue = ((ParameterTreeNode) child).getValue();
        // A null-valued node has no entry of its own to find in the parameter list, so removing
        // the tree node is enough.
        if (deletedValue == null)
        {
            // no more work to do
            return true;
        }

        RuntimeValue parentRV = getParentRV(node);
        List<?> parameters = parentRV.getParameters();
        List<Object> copy = new ArrayList<Object>(parameters);
        // Matching uses ==, so only that exact object is removed, not an equal one, and the
        // shortened copy is written back.
        for (int i = 0; i < copy.size(); ++i)
        {
            Object copyValue = copy.get(i);
            if (copyValue == deletedValue)
            {
                copy.remove(i);
                parentRV.setParameters(copy);
                return true;
            }
        }
        LOG.error("failed to remove parameter from the parent RV");
        return false;
    }

    /**
     * Skips over a group node to reach the ParameterTreeNode that owns the parameters, and returns
     * that node's value as a RuntimeValue.
     */
    private static RuntimeValue getParentRV(SimpleTreeNode node)
    {
        SimpleTreeNode parent = node.getParent();
        if (parent instanceof ParametersNode)
        {
            parent = parent.getParent();
        }
        assert parent != null : "The parent node shouldn't be null";
        return (RuntimeValue) ((ParameterTreeNode) parent).getValue();
    }

    @Override
    public boolean isRaisable(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        if (isParamOfListRv(node))
        {
            return super.isRaisable(node, componentContext);
        }
        return false;
    }

    @Override
    public boolean isLowerable(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        if (isParamOfListRv(node))
        {
            return super.isLowerable(node, componentContext);
        }
        return false;
    }

    /**
     * Reordering is allowed only for parameter nodes whose owning value is a ListRuntimeValue; for
     * those, the superclass still decides based on position.
     */
    private static boolean isParamOfListRv(Object node)
    {
        // the node has to be the parameter of a list RV
        if (!(node instanceof ParameterTreeNode))
        {
            return false;
        }
        ParameterTreeNode paramNode = (ParameterTreeNode) node;
        if (!paramNode.isParam())
        {
            return false;
        }
        RuntimeValue parentRv = getParentRV(paramNode);
        return parentRv instanceof ListRuntimeValue;
    }

    @Override
    @NotNull
    public Set<String> getStyles(@NotNull Object node, @NotNull ComponentContext componentContext)
    {
        if (isDim(node))
        {
            return STYLE_DIM_SET;
        }
        return Collections.emptySet();
    }

    /**
     * Only ParameterTreeNodes with a null value are dimmed; group and add nodes never are.
     */
    private static boolean isDim(Object node)
    {
        if (node instanceof ParameterTreeNode)
        {
            ParameterTreeNode rvn = (ParameterTreeNode) node;
            return rvn.getValue() == null;
        }
        return false;
    }
}
