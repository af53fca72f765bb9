/*
 * Exposes a customizable association's configuration as named properties. get maps groupTag,
 * values, canonicalName, displayName and description onto configuration entries, and passes every
 * other name to the base class. The values list is built lazily by getCachedValues, which replaces
 * entity references with their entities, and is kept in the values field until loadProperties
 * clears it. That means a reload forces the next read to rebuild the list from the new
 * configuration.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.component.LogUtils;
import com.raldaro.wcf.core.module.Association;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.references.EntityReference;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the representation of the customizable association in memory.
 */
public class CustomizableAssociation extends BaseAssociation {

    public static final Type TYPE = Metadata2NamespaceLoader.getType("CustomizableAssociation");
    /**
     * Cached result of getCachedValues, where null means not yet built; once built it stays
     * non-null until loadProperties resets it.
     */
    private List<Object> values;

    public static final String NAME_PROPERTY_NAME = "name";
    public static final String DESCRIPTION_PROPERTY_NAME = "description";
    public static final String DISPLAY_NAME_PROPERTY_NAME = "displayName";
    public static final String GROUP_TAG_PROPERTY_NAME = "groupTag";
    public static final String VALUES_PROPERTY_NAME = "values";
    private static final Log LOG = LogFactory.getLog(CustomizableAssociation.class);

    protected CustomizableAssociation() {
        this(false, null);
    }

    public CustomizableAssociation(final boolean setUuid) {
        this(setUuid, (String) null);
    }

    public CustomizableAssociation(final boolean setUuid, final String id) {
        super(setUuid, id, TYPE, Association.Usage.customizable);
    }

    @Override
    public void accept(@NotNull final AssociationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void loadProperties(final Definition definition) {
        super.loadProperties(definition);
        // Clear the cache after the base class loads the new definition; without this, reads of
        // values would keep returning entries from the previous configuration.
        values = null;
    }

    @Override
    protected Object get(@NotNull final Property property, @Nullable final Locale locale, final SpecificTimeRange timeRange) {

        final String propertyName = property.getName();

        if (GROUP_TAG_PROPERTY_NAME.equals(propertyName)) {
            return getConfiguration().getString(GROUP_TAG_PROPERTY_NAME);
        }
        else if (VALUES_PROPERTY_NAME.equals(propertyName)) {
            return getCachedValues();
        }
        else if ("canonicalName".equals(propertyName)) {
            // canonicalName has no entry of its own and is served from the name entry, read with
            // get rather than getString so the raw value is returned.
            return getConfiguration().get(NAME_PROPERTY_NAME);
        }
        else if (DISPLAY_NAME_PROPERTY_NAME.equals(propertyName)) {
            // displayName and description are passed through evaluateProperty instead of being
            // returned as stored.
            return evaluateProperty(getConfiguration(), DISPLAY_NAME_PROPERTY_NAME);
        }
        else if (DESCRIPTION_PROPERTY_NAME.equals(propertyName)) {
            return evaluateProperty(getConfiguration(), DESCRIPTION_PROPERTY_NAME);
        }

        return super.get(property, locale, timeRange);
    }

    @NotNull
    private List<?> getCachedValues() {

        // The list is built only on the first call after construction or a reload; later calls
        // return the same list instance.
        if (values == null) {

            // The configuration field may be null here, in which case temp is null and the
            // empty-list branch is taken.
            final Object temp = configuration == null ? null : configuration.get(VALUES_PROPERTY_NAME);

            if (temp instanceof List) {

                final List<Object> tempList = (List<Object>) temp;
                final List<Object> resultList = new ArrayList<Object>();

                for (Object o : tempList) {

                    // References are replaced by the entity they point to, while other entries are
                    // copied as they stand, keeping the configured order.
                    if (o instanceof EntityReference) {

                        final EntityReference<?> reference = (EntityReference<?>) o;
                        try {
                            resultList.add(reference.getEntity());
                        }
                        catch (DefinitionNotFoundException e) {
                            // A reference whose definition cannot be found is logged and skipped,
                            // so the result can be shorter than the configured list; for example,
                            // three entries with one missing definition give two values.
                            LOG.error(
                                    LogUtils.addViewAndUserToMessage("failed to resolve " + reference.getItemType()
                                            + ' ' + e.toString()));
                        }
                    }
                    else {
                        resultList.add(o);
                    }
                }

                values = resultList;
            }
            else {
                // A missing or non-list entry yields an immutable empty list, so callers must not
                // add to the returned value.
                values = Collections.emptyList();
            }
        }
        return values;
    }
}
