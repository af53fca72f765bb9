/*
 * Builds one association instance per layout edge, filled with the edge's two endpoint objects and
 * any matching property values taken from the topology's container entity, and caches it by edge.
 * Which association applies is chosen from the endpoint types and the given tags.
 * loadEdgeAssociation must run for an edge before getStates can return anything for it. At class
 * load the default thickness and end styles are read from the registered edge association type,
 * with fixed fallbacks when a property has no default.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Entity;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.util.Pair;
import com.raldaro.forge.ui.views.associations.AssociationInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import y.base.Edge;
import y.base.Node;

public class ColumnEdgesLookup
{
    /**
     * Chooses the association from the source and target node types, their boolean flags, and the
     * tags.
     */
    protected EdgeAssociationLookup edgeAssnLookup = new EdgeAssociationLookup();
    /**
     * Holds an entry only for edges whose load reached the end; loading the same edge again
     * replaces its earlier instance.
     */
    protected Map<Edge, AssociationInstance> edgeStateCache = new HashMap<Edge,AssociationInstance>();

    protected static Thickness defaultThickness;
    protected static EndStyle defaultToEndStyle;
    protected static EndStyle defaultFromEndStyle;

    /**
     * Runs once per class load, before any default getter can be called. With assertions disabled,
     * a missing type or property fails with an exception at the next dereference instead.
     */
    static
    {
        Type edgeAssnType = (Type) NameRegistry.getObject("forge.ui.views.topology.EdgeAssociation");
        assert edgeAssnType != null : "Type forge.ui.views.topology.EdgeAssociation was not found";

        com.raldaro.forge.data.Property thicknessProp = edgeAssnType.getProperty("thickness");
        assert thicknessProp != null : "Property thickness not found";
        Structure def = (Structure) thicknessProp.getDefaultValue();
        if (def != null)
        {
            defaultThickness = Thickness.valueOf(def);
        }
        else
        {
            defaultThickness = Thickness.AUTOMATIC;
        }

        Property fromEndProp = edgeAssnType.getProperty("fromEndStyle");
        assert fromEndProp != null : "Property fromEndStyle not found";
        def = (Structure) fromEndProp.getDefaultValue();
        if (def != null)
        {
            defaultFromEndStyle = EndStyle.valueOf(def);
        }
        else
        {
            defaultFromEndStyle = EndStyle.PLAIN;
        }

        Property toEndProp = edgeAssnType.getProperty("toEndStyle");
        assert toEndProp != null : "Property toEndStyle not found";
        def  = (Structure) toEndProp.getDefaultValue();
        if (def != null)
        {
            defaultToEndStyle = EndStyle.valueOf(def);
        }
        else
        {
            defaultToEndStyle = EndStyle.ARROW;
        }
    }

    /**
     * Protected, so only subclasses or code in this package create lookups.
     */
    protected ColumnEdgesLookup()
    {
    }

    /**
     * Returns without caching anything when either endpoint's data has no type pair or no
     * association matches, so getStates then gives null for this edge.
     */
    public void loadEdgeAssociation(@NotNull ColumnTopology topology, @NotNull ColumnGraph graph, @NotNull Edge edge, List<String> tags)
    {
        Node source = edge.source();
        Node target = edge.target();
        ColumnNode sourceNodeData = graph.getNodeData(source);
        ColumnNode targetNodeData = graph.getNodeData(target);

        Object sourceObj = sourceNodeData.getData();
        Object targetObj = targetNodeData.getData();
        // The pair's Boolean is passed to the lookup unchanged, beside the type.
        Pair<Type, Boolean> sourcePair = ColumnGraphBuilder.getNodeDataType(sourceObj);
        Pair<Type, Boolean> targetPair = ColumnGraphBuilder.getNodeDataType(targetObj);

        if (sourcePair == null || targetPair == null)
        {
            //if either is null...don't do it
            return;
        }

        Association edgeAssn = edgeAssnLookup.getForTypesAndTags(sourcePair.getFirst(), sourcePair.getSecond(), targetPair.getFirst(), targetPair.getSecond(), tags);
        if (edgeAssn == null)
        {
            return;
        }

        // The association's edgeFrom and edgeTo roles name the properties that receive the source
        // and target objects.
        Property fromProperty = edgeAssn.getExpectedProperty("edgeFrom");
        Property toProperty = edgeAssn.getExpectedProperty("edgeTo");

        AssociationInstance ai = new AssociationInstance(edgeAssn);
        // Initialized before any set call.
        ai.initialize();

        ai.set(fromProperty.getName(), sourceObj);
        ai.set(toProperty.getName(), targetObj);

        // Need to get all the values of properties from the topology or service and set them on the edge
        Entity container = (Entity) topology.getViewContainer();
        Type containerType = container.getType();
        // Copies a container value only when the container's type has a property with the same
        // name and the association property's type accepts it through isAssignableFrom. A property
        // the container lacks keeps the value initialize gave it.
        for (Property p : edgeAssn.getDeclaredProperties())
        {
            String pName = p.getName();
            // The endpoint properties are skipped so a same-named container property cannot
            // overwrite the endpoints set above.
            if ( pName.equals(fromProperty.getName()) || pName.equals(toProperty.getName()) )
            {
                continue;
            }
            com.raldaro.forge.data.Property containerProperty = containerType.getProperty(pName);
            if (containerProperty != null)
            {
                Type containerPropertyType = containerProperty.getValueType();
                Type assnPropertyType = p.getValueType();
                if (assnPropertyType.isAssignableFrom(containerPropertyType))
                {
                    ai.set(pName, container.get(pName));
                }
            }
        }

        // Add this association to the cache
        edgeStateCache.put(edge, ai);
    }

    public static Thickness getDefaultThickness()
    {
        return defaultThickness;
    }

    public static EndStyle getDefaultFromEndStyle()
    {
        return defaultFromEndStyle;
    }

    public static EndStyle getDefaultToEndStyle()
    {
        return defaultToEndStyle;
    }

    /**
     * Null for an edge that was never loaded or whose load returned early.
     */
    public AssociationInstance  getStates(Edge edge)
    {
        return edgeStateCache.get(edge);
    }
}
