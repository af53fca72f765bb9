package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Association for the card usage: one card of a {@link DeckAssociation}, read from an "association"
 * element with usage "card".
 */
public class CardAssociation extends BaseAssociation {
    public static final Type TYPE = Metadata2NamespaceLoader.getType("Association");

    public CardAssociation(final boolean setUuid) {
        super(setUuid, null, TYPE, Association.Usage.card);
    }

    @Override
    public void accept(@NotNull AssociationVisitor visitor) {
        visitor.visit(this);
    }
}
