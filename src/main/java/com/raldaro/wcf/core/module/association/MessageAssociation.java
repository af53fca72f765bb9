/*
 * Association of the generic Association type whose usage is chosen by the caller rather than
 * fixed by the class. Apart from visitor dispatch it adds nothing to the base association.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Type;

import org.jetbrains.annotations.NotNull;

/**
 * An association whose usage is supplied by the creator.
 */
public class MessageAssociation extends BaseAssociation {

    public static final Type TYPE = Metadata2NamespaceLoader.getType("Association");

    /**
     * Private, so no other class can call it directly; it sets message usage without a UUID or id.
     */
    @SuppressWarnings("unused")
    private MessageAssociation() {
        this(false, null, Association.Usage.message);
    }

    public MessageAssociation(final boolean setUuid, final Association.Usage usage) {
        this(setUuid, (String) null, usage);
    }

    /**
     * The given usage is passed to the base class unchecked, so the same class can carry any
     * usage.
     */
    public MessageAssociation(final boolean setUuid, final String id, final Association.Usage usage) {
        super(setUuid, id, TYPE, usage);
    }

    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
        visitor.visit(this);
    }
}
