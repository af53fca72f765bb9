/*
 * Views a configuration of type Association with usage deck and collects its cards. getCards reads
 * the cards list from the configuration on every call, resolves each association reference, and
 * keeps only entities whose usage is card. Nothing is cached, so each call returns a new list.
 * Equality and hash code defer to the base class after a type check.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.references.AssociationReference;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * This class is a view of an association configuration of type Association with usage "deck". It is intended to
 * contain one or more CardAssociations.
 */
public class DeckAssociation extends BaseAssociation {
    
    private static final Log LOG = LogFactory.getLog(DeckAssociation.class);
    
    public static final Type TYPE = Metadata2NamespaceLoader.getType("Association");
    public static final String CARDS_PROPERTY_NAME = "cards";
    
    protected DeckAssociation() {
        this(false, null);
    }

    public DeckAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    public DeckAssociation(final boolean setUuid, final String id) {
        super(setUuid, id, TYPE, Association.Usage.deck);
    }
    
    @NotNull
    public List<CardAssociation> getCards() {
        List<CardAssociation> cards = new ArrayList<CardAssociation>();
        // With no configuration the result is an empty list, never null.
        if (null != configuration) {
            Object o = configuration.get(CARDS_PROPERTY_NAME);
            if (o instanceof List) {
                for (Object obj : (List<?>) o) {
                    // Entries that are not association references are skipped without logging.
                    if (obj instanceof AssociationReference) {
                        try {
                            Association entity = ((AssociationReference) obj).getEntity();
                            // The cast relies on every entity with card usage being a
                            // CardAssociation; entities with any other usage are left out.
                            if (Association.Usage.card.equals(entity.getUsage())) {
                                cards.add((CardAssociation) entity);
                            }
                        }
                        catch (DefinitionNotFoundException e) {
                            // An unresolvable reference is logged and skipped, and the remaining
                            // cards are still returned.
                            LOG.error("Fail to find card association", e);
                        }
                    }
                }
            }
        }
        return cards;
    }

    @Override
    public void accept(@NotNull AssociationVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
    public boolean equals(final Object obj) {
        
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DeckAssociation)) {
            // A non-deck object is unequal before any base-class state is compared.
            return false;
        }
        return super.equals(obj);
    }
    
    @Override
    public int hashCode() {
        // Matches equals, which adds no state beyond what the base class compares.
        return super.hashCode();
    }
}
