/*
 * Node association with usage node and type NodeAssociation, adding only visitor dispatch to the
 * base node association. Constructors chain down to the two-argument form, and the protected
 * no-argument one creates an instance with no UUID and a null id.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class denotes a NodeAssociation definition in memory.
 */
public class NodeAssociation
    extends BaseNodeAssociation {

    public static final Type NODE_ASSN_TYPE = Metadata2NamespaceLoader.getType("NodeAssociation");

    protected NodeAssociation() {
        this(false, null);
    }

    public NodeAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    /**
     * The id may be null; setUuid is passed to the base class unchanged together with the fixed
     * type and usage.
     */
    public NodeAssociation(final boolean setUuid, @Nullable final String id) {
        super(setUuid, id, NODE_ASSN_TYPE, Association.Usage.node);
    }

    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
        visitor.visit(this);
    }
}
