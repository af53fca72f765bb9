/*
 * Wraps a domain configuration with helpers for its name, localized name, description and parents.
 * The localized name and description prefer the configuration's displayName and description
 * entries, evaluated through evaluateProperty, and fall back to the base class's display name and
 * comments for the locale. Parents come from the configuration's parents list of canonical-name
 * references: getParents returns the names headed by a universal-parent marker, while
 * getParentDomains looks each name up through ModuleManager. get serves canonicalName and parents
 * from these helpers.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.AssociationCanonicalNameReference;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a view of a domain configuration in memory. It has helper methods to ease access to the information in the configuration.
 */
public class DomainAssociation extends BaseAssociation {

    public static final Type TYPE = Metadata2NamespaceLoader.getType("DomainAssociation");

    protected DomainAssociation() {
        this(false, null);
    }

    public DomainAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    public DomainAssociation(final boolean setUuid, final String id) {
        super(setUuid, id, TYPE, Association.Usage.domain);
    }

    public String getName() {
        return getConfiguration().getString("name");
    }

    @NotNull
    public String getLocalizedName(@NotNull final Locale locale) {

        final Object displayName = evaluateProperty(getConfiguration(), "displayName");
        // A non-null evaluated displayName is cast to String, so it must evaluate to a String; the
        // locale is used only in the fallback.
        return displayName == null ? getDisplayName(locale) : (String) displayName;
    }

    @Nullable
    public String getDescription(@NotNull final Locale locale) {

        final Object description = evaluateProperty(getConfiguration(), "description");
        // Unlike the localized name, any non-null description value is accepted and turned into
        // text with toString.
        return description == null ? getComments(locale) : description.toString();
    }

    public List<String> getParents() {
        final List<String> parents = new ArrayList<String>();
        // The marker is always first, so the list is never empty; configured parents a and b give
        // [marker, a, b].
        parents.add("<<<UniversalParent>>>");
        final List<AssociationCanonicalNameReference> refs = getConfiguration().getList("parents");
        for (final AssociationCanonicalNameReference ref : refs) {
            parents.add(ref.getCanonicalName());
        }
        return parents;
    }

    public List<DomainAssociation> getParentDomains() {
        final List<DomainAssociation> parents = new ArrayList<DomainAssociation>();
        final List<AssociationCanonicalNameReference> refs = getConfiguration().getList("parents");
        for (final AssociationCanonicalNameReference ref : refs) {
            final DomainAssociation dom =
                    (DomainAssociation) ModuleManager.getDomainForCanonicalName(ref.getCanonicalName());
            parents.add(dom);
        }
        return parents;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {

        final String propertyName = property.getName();

        if ("canonicalName".equals(propertyName)) {
            // canonicalName is served from the name entry.
            return getName();
        }
        else if ("parents".equals(propertyName)) {
            // The parents property yields names including the marker, not domain objects.
            return getParents();
        }
        else {
            return super.get(property, locale, timeRange);
        }
    }

    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
        visitor.visit(this);
    }
}
