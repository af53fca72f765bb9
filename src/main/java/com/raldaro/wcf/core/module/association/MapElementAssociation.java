/*
 * Presents a map element configuration through the MapElement interface. The name, parent ID and
 * bounding box are read from configuration entries on each call. getLocalizedName prefers the
 * evaluated displayName entry and falls back to the base display name for the locale. get exposes
 * canonicalName and parentID through the same helpers and passes other properties to the base
 * class.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.forge.ui.core.module.map.MapElement;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This defines a map element association configuration in memory.
 */
public class MapElementAssociation
    extends BaseAssociation
    implements MapElement {
    
    public static final Type TYPE = Metadata2NamespaceLoader.getType("MapElementAssociation");

    protected MapElementAssociation() {
        this(false, null);
    }

    public MapElementAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    public MapElementAssociation(final boolean setUuid, @Nullable final String id) {
        super(setUuid, id, TYPE, Association.Usage.mapElement);
    }

    public String getName() {
        return getConfiguration().getString("name");
    }

    @Override
    @NotNull
    public String getParentName() {
        final String parentID = getConfiguration().getString("parentID");
        // The assertion is checked only when assertions are enabled; otherwise a null parentID is
        // returned as is.
        assert parentID != null : "The value of parentID should not be null";
        return parentID;
    }

    /**
     * Returns the bounding box values from the configuration as an array.
     */
    @Override
    @NotNull
    public Double[] getBounds() {
        final List<Double> bounds = getConfiguration().getList("boundingBox");
        // A list of four or fewer values fills the given array, and if shorter the slot after the
        // last value becomes null, so three values give [a, b, c, null]; more than four values
        // give a new array of the list's size.
        return bounds.toArray(new Double[4]);
    }

    @NotNull
    public String getLocalizedName(@NotNull final Locale locale) {

        final Object displayName = evaluateProperty(getConfiguration(), "displayName");
        // A non-null evaluated displayName must be a String for this cast; the locale is used only
        // in the fallback.
        return displayName == null ? getDisplayName(locale) : (String) displayName;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {

        final String propertyName = property.getName();

        if ("canonicalName".equals(propertyName)) {
            // canonicalName is served from the name entry, and parentID through getParentName.
            return getName();
        }
        else if ("parentID".equals(propertyName)) {
            return getParentName();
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
