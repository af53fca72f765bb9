/*
 * Turns configured node-list entries into topology nodes. getAllData walks the entries. For each
 * one, getOneDataEntry evaluates the entry's "nodesClosure" once, or once per non-null element
 * returned by its "iteratorClosure", passing a scope array and a running index to the subclass's
 * getOneNodeList. Subclasses use getData to evaluate a data closure into a list, and addData to
 * wrap each typed object in an AssociationInstance chosen by type and tags. That instance is
 * seeded with compatible container properties and has nodeListener attached if set, before
 * handleNodeObject receives it.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypedObject;
import com.raldaro.forge.data.Writable;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.data.index.Index;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.views.associations.AssociationInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseGraphBuilder
    {
    private static final Log LOG = LogFactory.getLog(BaseGraphBuilder.class);

    /**
     * NO_ARGS is the argument array for iterator closures. EMPTY_NODE_ARGS is a shared one-slot
     * scope whose slot is null, used when an entry has no iterator; its slot is expected to stay
     * null.
     */
    public static final Object[] NO_ARGS = new Object[] {};
    public static final Object[] EMPTY_NODE_ARGS = new Object[1];

    protected List<String> tags = new ArrayList<String>();
    protected NodeAssociationLookup nodeAssnLookup;
    protected Listener nodeListener;

    protected BaseGraphBuilder(final List<String> tags, final Index<Association> assnLookupIndex)
        {
        this.tags = tags;
        nodeAssnLookup = new NodeAssociationLookup(assnLookupIndex);
        }

    /**
     * The index starts at 1 and carries on from entry to entry. E.g. an entry without an iterator
     * uses 1; a following entry whose iterator returns [x, null, y] uses 2 and 3, because nulls
     * take no index; the next entry starts at 4.
     */
    protected void getAllData(@NotNull final List<Writable> allNodes)
        {
        int index = 1;
        for (final Writable entry : allNodes)
            {
            index = getOneDataEntry(entry, index);
            }

        }

    /**
     * Returns the next unused index, which is unchanged when the entry produced nothing.
     */
    protected int getOneDataEntry(final Writable entry, final int startIndex)
        {
        int index = startIndex;
        final NodePlacement nodePlacement = getNodePlacement(entry);
        final Function iteratorClosure = (Function) entry.get("iteratorClosure");
        final Function nodesClosure = (Function) entry.get("nodesClosure");

        // Entries without a nodesClosure are skipped and take no index.
        if (nodesClosure == null)
            {
            return index; // nothing to add
            }

        if (iteratorClosure == null)
            {
            getOneNodeList(EMPTY_NODE_ARGS, nodesClosure, index, nodePlacement);
            index++;
            }
        else
            {
            Object result = null;
            try
                {
                result = iteratorClosure.invoke(NO_ARGS);
                }
            catch (final InvocationException e)
                {
                // A failing iterator is logged and leaves result null, so the entry is skipped
                // with the index unchanged.
                BaseGraphBuilder.LOG.warn("Error evalutating node list 'iterator' property", e);
                }
            if (result == null)
                {
                return index; // nothing to add
                }
            final List<Object> iterativeList;
            // A non-list result is treated as a single element, so it yields exactly one node
            // list.
            if (result instanceof List)
                {
                @SuppressWarnings("unchecked")
                final List<Object> tmp = (List<Object>) result;
                iterativeList = tmp;
                }
            else
                {
                iterativeList = new ArrayList<Object>();
                iterativeList.add(result);
                }
            // One array is reused for every element with its slot overwritten, so an
            // implementation that keeps the array past the call sees the next element instead.
            final Object[] iteratorScope = new Object[1];
            for (final Object it : iterativeList)
                {
                if (it == null) // skip null objects that "iterator" may return
                    {
                    continue;
                    }
                iteratorScope[0] = it; // This becomes the new scope passed to functions in child association
                getOneNodeList(iteratorScope, nodesClosure, index, nodePlacement);
                index++;
                }
            }

        return index;
        }

    /**
     * Hook for subclasses; the default gives automatic placement to every entry.
     */
    protected NodePlacement getNodePlacement(final Writable entry)
        {
        // generally, there is no node placement
        return NodePlacement.AUTOMATIC;
        }


    protected abstract void getOneNodeList(final Object[] scope, @Nullable final Function nodesClosure, final int index,
                                           final NodePlacement nodePlacement);

    /**
     * A null closure gives a new empty list, and a failed call is logged. A List result is
     * returned as is, and a single Structure is wrapped in a one-element list. Anything else,
     * including null, gives Collections.emptyList(), which is immutable, so callers should not add
     * to the result.
     */
    @NotNull
    protected List<Object> getData(@NotNull final Object[] scope, @Nullable final Function dataRV)
        {
        if (dataRV == null)
            {
            return new ArrayList<Object>();
            }
        Object result = null;
        try
            {
            result = dataRV.invoke(scope);
            }
        catch (final InvocationException e)
            {
            BaseGraphBuilder.LOG.warn("Error evaluating node list 'data' property", e);
            }
        List<Object> resultsData = Collections.emptyList();
        if (result instanceof List)
            {
            @SuppressWarnings("unchecked")
            final List<Object> children = (List<Object>) result;
            resultsData = children;
            }
        else if (result instanceof Structure)
            {
            final Structure child = (Structure) result;
            resultsData = new ArrayList<Object>();
            resultsData.add(child);
            }
        return resultsData;
        }

    /**
     * For each non-null TypedObject in dataList, finds the node association for its type, list
     * flag and tags, and skips objects with no valid association. It then builds an initialized
     * AssociationInstance holding the object under the association's "node" property and passes it
     * to handleNodeObject.
     */
    protected void addData(final BaseTopology topology,
                           @NotNull final List<Object> dataList,
                           @Nullable final String columnId,
                           final boolean isGroup)
        {

        for (final Object nodeObject : dataList)
            {
            if (nodeObject == null) // skip null objects that "data" may return
                {
                continue;
                }
            final Pair<Type, Boolean> typePair = BaseGraphBuilder.getNodeDataType(nodeObject);
            if (typePair == null)
                {
                continue; // skip the object if it is not a TypedObject
                }
            final Type type = typePair.getFirst();
            final boolean isList = typePair.getSecond();
            final Association nodeAssn = nodeAssnLookup.getForTypeAndTags(type, isList, tags);
            if (nodeAssn == null || !nodeAssn.isValid())
                {
                continue; // skip if no association
                }


            final Property primaryNodeAssnProperty = nodeAssn.getExpectedProperty("node");

            final AssociationInstance ai = new AssociationInstance(nodeAssn);
            // The listener is attached before initialize and before any property is set on the
            // instance.
            if (nodeListener != null)
                {
                ai.addListener("propertyChanged", nodeListener);
                }
            ai.initialize();
            ai.set(primaryNodeAssnProperty.getName(), nodeObject);

            final Entity container = (Entity) topology.getViewContainer();
            final Type containerType = container.getType();
            // Copies each other declared association property from the container when the
            // container's type has a property of the same name whose type is assignable to it.
            // E.g. an association property "host" of type Host is filled from a container property
            // "host" of a Host subtype.
            for (final Property p : nodeAssn.getDeclaredProperties())
                {
                final String pName = p.getName();
                if (pName.equals(primaryNodeAssnProperty.getName()))
                    {
                    continue;
                    }
                final Property containerProperty = containerType.getProperty(pName);
                if (containerProperty != null)
                    {
                    final Type containerPropertyType = containerProperty.getValueType();
                    final Type assnPropertyType = p.getValueType();
                    if (assnPropertyType.isAssignableFrom(containerPropertyType))
                        {
                        ai.set(pName, container.get(pName));
                        }
                    }
                }
            // showInitially is always false for nodes added here.
            handleNodeObject(topology, type, isList, nodeObject, nodeAssn, ai, columnId, false, isGroup);
            }
        }

    public abstract void handleNodeObject(BaseTopology topology, final Type type, final boolean isList, Object nodeObject, Association nodeAssn,
                                          AssociationInstance ai, final String columnId, final boolean showInitially, final boolean isGroup);

    /**
     * Returns the object's type paired with whether it is a List. Null and non-TypedObject values
     * are logged and give null, which addData treats as "skip".
     */
    public static Pair<Type, Boolean> getNodeDataType(@Nullable final Object nodeObject)
        {
        final Boolean isList = nodeObject instanceof List;
        if (nodeObject instanceof TypedObject)
            {
            final Type type = ((TypedObject) nodeObject).getType();
            return new Pair<Type, Boolean>(type, isList);
            }
        BaseGraphBuilder.LOG.warn("ignoring object " + nodeObject + " which is not a TypedObject");
        return null;
        }
    }
