/*
 * Exposes a domain-activity association's activity and domain as properties and includes both in
 * equality. get answers activity from the configuration's activity entry and domainId from the
 * canonical name held by the domain reference; every other property goes to the base class. equals
 * and hashCode read both values from the configuration on each call. As a result, two instances
 * are equal only with equal base state, the same activity object and an equal domain name.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomainActivityAssociation extends BaseAssociation {
    public static final String DOMAIN_PROPERTY_NAME = "domain";
    public static final String ACTIVITY_PROPERTY_NAME = "activity";
    public static final Type TYPE = Metadata2NamespaceLoader.getType("DomainActivityAssociation");

    protected DomainActivityAssociation() {
        this(false, null);
    }


    public DomainActivityAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    public DomainActivityAssociation(final boolean setUuid, final String id) {
        super(setUuid, id, TYPE, Association.Usage.domainActivity);
    }

    @Nullable
    private String getDomainID() {
        // The domain entry must be a canonical-name reference; an absent entry yields a null
        // domain id.
        AssociationCanonicalNameReference ref = (AssociationCanonicalNameReference) getConfiguration().get(DOMAIN_PROPERTY_NAME);
        return ref == null ? null : ref.getCanonicalName();
    }

    private Activity getActivity() {
        // Returns the stored entry cast to Activity, null when absent.
        return (Activity) getConfiguration().get(ACTIVITY_PROPERTY_NAME);
    }

    @Override
    public void accept(@NotNull AssociationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected Object get(
            @NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {

        final String propertyName = property.getName();

        if (ACTIVITY_PROPERTY_NAME.equals(propertyName)) {
            return getActivity();
        } else if ("domainId".equals(propertyName)) {
            return getDomainID();
        } else {
            return super.get(property, locale, timeRange);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DomainActivityAssociation)) {
            return false;
        }

        final DomainActivityAssociation assn = (DomainActivityAssociation) obj;
        
        final Activity activity = getActivity();
        final Activity otherAct = assn.getActivity();
        final String domID = getDomainID();
        final String otherID = assn.getDomainID();

        // Activities are compared by identity, so two distinct Activity objects make the
        // associations unequal even if they would be equal by equals; domain ids are compared by
        // value, and null matches only null.
        return super.equals(obj)
            &&
            (activity == null ? otherAct == null : activity == otherAct)
            &&
            (domID == null ? otherID == null : domID.equals(otherID));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        
        final Activity activity = getActivity();
        final String domID = getDomainID();

        // Folds each value in with multiplier 31; for example, base hash 1, activity hash 2 and
        // domain hash 3 give (31*1+2)*31+3 = 1026, and a null value contributes 0.
        result = 31 * result + (activity != null ? activity.hashCode() : 0);
        result = 31 * result + (domID != null ? domID.hashCode() : 0);
        return result;
    }
}
