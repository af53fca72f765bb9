/*
 * Exposes a node-scoped association whose node type and list flag come from the context input
 * stored under the key "currentNode". The nodeType and isList properties are answered from that
 * input, with fixed defaults when it is absent. The same key is published as the reserved input
 * key. Equality and hash code add node type and list flag to the inherited comparison.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ContextInput;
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
 * Base class for associations that use the current node as a context input.
 */
public abstract class BaseNodeAssociation extends TagAssociation {
    public static final String CURRENT_NODE_INPUT_KEY = "currentNode";
    /**
     * One list shared by every instance, filled once in the static block below with only the
     * current node key.
     */
    protected static List<String> reservedInputKeys;

    static {
        reservedInputKeys = new ArrayList<>();
        reservedInputKeys.add(CURRENT_NODE_INPUT_KEY);
    }

    protected BaseNodeAssociation(boolean setUuid, @Nullable String id, @NotNull Type type,
                                  @NotNull Association.Usage usage) {
        super(setUuid, id, type, usage);
    }

    @Override
    public boolean supportsPrimaryContextInput() {
        // Overrides the base default of false.
        return true;
    }

    @Override
    public List<String> getReservedInputKeys() {
        return reservedInputKeys;
    }

    @Override
    protected Object get(@NotNull Property property, @Nullable Locale locale, SpecificTimeRange timeRange) {
        String propertyName = property.getName();
        if ("nodeType".equals(propertyName)) {
            return getNodeType();
        } else if ("isList".equals(propertyName)) {
            return isList();
        }
        return super.get(property, locale, timeRange);
    }

    @Nullable
    protected Type getNodeType() {
        ContextInput nodeInput = (getContextInputs()).get(CURRENT_NODE_INPUT_KEY);
        // Without a current node input, fall back to the generic object type.
        if (null == nodeInput) {
            return TypeRegistry.WCF_OBJECT;
        }
        return nodeInput.getValueType();
    }

    protected boolean isList() {
        ContextInput nodeInput = (getContextInputs()).get(CURRENT_NODE_INPUT_KEY);
        // Without a current node input, the node is not treated as a list.
        if (null == nodeInput) {
            return false;
        }
        return nodeInput.getList() == TriState.TRUE;
    }

    /**
     * Beyond inherited equality, the other object must be a NodeAssociation with an equal node
     * type (null matches only null) and the same list flag.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NodeAssociation)) return false;

        NodeAssociation otherNode = (NodeAssociation) obj;
        Type ourType = getNodeType();
        Type targetType = otherNode.getNodeType();
        return super.equals(obj) &&
                (ourType == null ? (targetType == null) : ourType.equals(targetType)) &&
                (isList() == otherNode.isList());
    }

    @Override
    public int hashCode() {
        Type nodeType = getNodeType();
        // Worked example: a superclass hash of 2, a node type hash of 3 and a list flag of true
        // give 2*31 + 3*7 + 1 = 84.
        return super.hashCode() * 31 + (nodeType == null ? 0 : nodeType.hashCode()) * 7 + (isList() ? 1 : 0);
    }
}
