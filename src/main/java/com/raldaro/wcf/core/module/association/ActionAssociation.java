package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ModuleManager;

import org.jetbrains.annotations.NotNull;

/**
 * Association for the action usage: a labelled, tagged action (an "action-association" element).
 */
public class ActionAssociation extends TagAssociation {

    /**
     * (De)serialization constructor.
     */
    protected ActionAssociation() {
        this(false);
    }

    public ActionAssociation(final boolean setUuid) {
        super(setUuid, null, ModuleManager.ACTION_ASSOCIATION_TYPE, Association.Usage.action);
    }

    @Override
    public void accept(@NotNull AssociationVisitor visitor) {
        visitor.visit(this);
    }
}
