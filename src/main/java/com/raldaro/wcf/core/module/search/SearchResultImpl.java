/*
 * Wraps a single search hit, which must be a Definition, a Type or a FileModuleItem, and answers
 * questions about it by checking the item's runtime class. Types are not handled as ModuleItems,
 * so their item type is fixed and their module is found through the type namespace. Matched search
 * attributes build up in one set across calls to addMatchedAttributes, and matchedAsString reports
 * them.
 */
package com.raldaro.wcf.core.module.search;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.FileModuleItem;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItem;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.SearchAttribute;
import com.raldaro.wcf.core.module.SearchResult;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link com.raldaro.wcf.core.module.SearchResult}.
 */
public class SearchResultImpl implements SearchResult
{
    /**
     * The log category is the SearchResult interface, not this class.
     */
    private static final Log LOG = LogFactory.getLog(SearchResult.class);
    private final Object item;
    /**
     * An EnumSet iterates in enum declaration order, so matchedAsString lists names in that order
     * whatever order they were added in, and an attribute added twice appears once.
     */
    private final Set<SearchAttribute> matchedAttributes;

    /**
     * Create a new search result from the specified item.  The specified item must be an instance of either Definition,
     * FileModuleItem, or Type.
     *
     * @param item The item to create this SearchResult for.  An instance of Definition, FileModuleItem, or Type.
     * @throws IllegalArgumentException If item is not a Definition, a FileModuleItem or a Type.
     */
    public SearchResultImpl(@NotNull final Object item)
    {
        // A null item also fails every instanceof test here, so it raises
        // IllegalArgumentException.
        if (!(item instanceof Definition || item instanceof Type || item instanceof FileModuleItem))
        {
            throw new IllegalArgumentException("moduleItem must be either a Definition, a Type or a FileModuleItem");
        }
        this.item = item;
        matchedAttributes = EnumSet.noneOf(SearchAttribute.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Object getItem()
    {
        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getItemName(final Locale locale)
    {
        // Definitions and Types give a localized name; a FileModuleItem falls through to its path,
        // which does not depend on the locale.
        if (item instanceof Definition)
        {
            return ((Definition)item).getDisplayName(locale);
        }
        else if (item instanceof Type)
        {
            return ((Type)item).getName(locale);
        }
        assert item instanceof FileModuleItem : "invalid assumption that module item must be a FileModuleItem";
        return ((FileModuleItem)item).getPath();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getItemType(final Locale locale)
    {
        // The enum constant's name is the lookup key, so ModuleItemType.type is looked up under
        // the key "type".
        return Constants.I18N.getString(locale, getItemType().name());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public ModuleItemType getItemType()
    {
        ModuleItemType itemType;
        // Any ModuleItem reports its own type; the constructor's check means anything else can
        // only be a Type.
        if (item instanceof ModuleItem)
        {
            itemType = ((ModuleItem)item).getItemType();
        }
        else
        {
            assert item instanceof Type : "invalid assumption that module item must be a Type";
            itemType = ModuleItemType.type;
        }
        return itemType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Module getItemModule()
    {
        if (item instanceof ModuleItem)
        {
            return ((ModuleItem)item).getModule();
        }

        assert item instanceof Type : "invalid assumption that module item must be a Type";

        final Type type = (Type)item;

        final String namespace = type.getNamespace();

        try
        {
            // The module id is built by prefixing the namespace, so namespace "core" becomes
            // "system:core"; an unknown namespace is logged at debug level and yields null instead
            // of an exception.
            return ModuleManager.getModule("system:" + namespace);
        }
        catch (ModuleOperationException e)
        {
            LOG.debug("unknown type namespace: " + namespace);

            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Set<SearchAttribute> getMatchedAttributes()
    {
        // This is the internal set itself, so changes a caller makes to it change this result.
        return matchedAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addMatchedAttributes(@NotNull final Set<SearchAttribute> attributes)
    {
        matchedAttributes.addAll(attributes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String matchedAsString()
    {
        if (matchedAttributes.isEmpty())
        {
            return "No matches";
        }

        // The flag puts a separator only between names, so {A, B} becomes "A, B" with no leading
        // comma.
        boolean first = true;

        final StringBuilder builder = new StringBuilder(64);
        for (SearchAttribute matchedAttribute : matchedAttributes)
        {
            if (!first)
            {
                builder.append(", ");
            }
            builder.append(matchedAttribute.name());
            first = false;
        }
        return builder.toString();
    }
}
