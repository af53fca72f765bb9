/*
 * Models an edge as a tag association whose two endpoints are described by context inputs keyed
 * edgeFrom and edgeTo. Those keys are reported as reserved input keys. get derives fromType,
 * fromIsList, toType and toIsList from the inputs through getEdgeType and getIsList, and passes
 * other properties to the tag association. Label text is empty in both label methods. Equality and
 * hashing add the four endpoint values to the inherited state, looking them up again in the
 * context inputs on each call.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The is the representation of an Edge association. This association is very similar to the tag association, and
 * descends directly from it.
 */
public class EdgeAssociation extends TagAssociation {
    public static final Type TYPE = Metadata2NamespaceLoader.getType("EdgeAssociation");
    public static final String EDGE_FROM_CONTEXT_INPUT_KEY = "edgeFrom";
    public static final String EDGE_TO_CONTEXT_INPUT_KEY = "edgeTo";
    /**
     * Shared static list filled once by the static block below; getReservedInputKeys hands this
     * same instance to every caller, so a change made through it affects every edge.
     */
    protected static List<String> reservedInputKeys = new ArrayList<String>();

    static {
        reservedInputKeys.add(EDGE_FROM_CONTEXT_INPUT_KEY);
        reservedInputKeys.add(EDGE_TO_CONTEXT_INPUT_KEY);
    }

    protected EdgeAssociation() {
        this(false, null);
    }

    public EdgeAssociation(boolean setUuid) {
        this(setUuid, (String) null);
    }

    public EdgeAssociation(boolean setUuid, String id) {
        super(setUuid, id, TYPE, Association.Usage.edge);
    }

    @Override
    protected Object getLabelText() {
        // Both label methods return an empty string, so an edge shows no tag label whatever the
        // context.
        return "";
    }

    @Override
    public String getLabelText(@NotNull final ComponentContext componentContext) {
        return "";
    }

    @Override
    public void accept(@NotNull AssociationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        final String propertyName = property.getName();

        if ("fromType".equals(propertyName)) {
            return getFromType();
        } else if ("fromIsList".equals(propertyName)) {
            return fromIsList();
        } else if ("toType".equals(propertyName)) {
            return getToType();
        } else if ("toIsList".equals(propertyName)) {
            return toIsList();
        } else {
            return super.get(property, locale, timeRange);
        }
    }

    private Type getFromType() {
        return getEdgeType(EDGE_FROM_CONTEXT_INPUT_KEY);
    }

    private boolean fromIsList() {
        return getIsList(EDGE_FROM_CONTEXT_INPUT_KEY);
    }

    private Type getToType() {
        return getEdgeType(EDGE_TO_CONTEXT_INPUT_KEY);
    }

    private boolean toIsList() {
        return getIsList(EDGE_TO_CONTEXT_INPUT_KEY);
    }


    @Nullable
    private Type getEdgeType(@NotNull final String inputKey) {
        ContextInput input = getContextInputs().get(inputKey);
        if (input == null) {
            // A missing input makes the endpoint default to the generic object type, so null is
            // returned only when an existing input has a null value type.
            return TypeRegistry.WCF_OBJECT;
        }
        return input.getValueType();
    }

    private boolean getIsList(@NotNull final String inputKey) {
        ContextInput input = getContextInputs().get(inputKey);
        if (input == null) {
            // A missing input counts as not a list.
            return false;
        }
        // Only TriState.TRUE counts as a list; every other state gives false.
        return input.getList() == TriState.TRUE;
    }

    @Override
    public List<String> getReservedInputKeys() {
        return reservedInputKeys;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof EdgeAssociation)) {
            return false;
        }

        final EdgeAssociation otherEdge = (EdgeAssociation) obj;

        final Type from = getFromType();
        final Type to = getToType();
        final Type otherFrom = otherEdge.getFromType();
        final Type otherTo = otherEdge.getToType();

        // Endpoint types are compared with equals, and null matches only null; the list flags must
        // match exactly.
        return super.equals(obj)
                &&
                (from == null ? otherFrom == null : from.equals(otherFrom))
                &&
                fromIsList() == otherEdge.fromIsList()
                &&
                (to == null ? otherTo == null : to.equals(otherTo))
                &&
                toIsList() == otherEdge.toIsList();

    }

    @Override
    public int hashCode() {
        final Type from = getFromType();
        final Type to = getToType();
        int result = super.hashCode() * 31 + (from != null ? from.hashCode() : 0);
        result = result * 31 + (to != null ? to.hashCode() : 0);
        // After the types are folded in with 31, the list flags are folded in with multiplier 3;
        // for example, 10 after the types, with fromIsList true and toIsList false, gives
        // (10*3+1)*3+0 = 93.
        result = result * 3 + (fromIsList() ? 1 : 0);
        return result * 3 + (toIsList() ? 1 : 0);
    }
}
