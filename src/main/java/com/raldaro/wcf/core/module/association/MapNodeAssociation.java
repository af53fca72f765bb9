/*
 * Node association with usage mapNode and type MapNodeAssociation. It adds only visitor dispatch
 * and label text to the base node association. Both label methods return an empty string
 * regardless of context. Constructors chain to the two-argument form, and the protected
 * no-argument one passes no UUID and a null id.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node association with usage "mapNode"; it has no label text.
 */
public class MapNodeAssociation
    extends BaseNodeAssociation {

    /**
     * Resolved once by name when the class loads, and passed to the base class by every
     * constructor.
     */
    public static final Type MAP_NODE_ASSN_TYPE = Metadata2NamespaceLoader.getType("MapNodeAssociation");

    protected MapNodeAssociation() {
        this(false, null);
    }

    public MapNodeAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    public MapNodeAssociation(final boolean setUuid, @Nullable final String id) {
        super(setUuid, id, MAP_NODE_ASSN_TYPE, Association.Usage.mapNode);
    }

    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected Object getLabelText() {
        // An empty label means map nodes display no label text.
        return "";
    }

    @Override
    public String getLabelText(@NotNull final ComponentContext componentContext) {
        return "";
    }
}
