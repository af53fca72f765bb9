/*
 * Lists the context keys of a replaceable key provider for a list view. Each node is the key
 * string itself, which also serves as its id. getNodes copies the provider's keys and sorts them
 * in the order of the context's locale, and getText adds the display name of each key's type.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.util.StringComparator;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.listview.ListModel;
import com.raldaro.wcf.portal.editors.ContextKeyProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * ListModel with the context keys of a key provider, sorted in the locale's order, each shown with its type.
 */
public class ContextKeysListModel implements ListModel<String> {
    /**
     * Not final: setProvider swaps it, and the next getNodes or getText call uses the new
     * provider.
     */
    private ContextKeyProvider provider;

    public ContextKeysListModel(ContextKeyProvider provider) {
        this.provider = provider;
    }

    public void setProvider(ContextKeyProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns the key followed by the display name of its type in parentheses, or the bare key when its type is not known.
     */
    @NotNull
    public String appendTypeToKey(@NotNull String key, @NotNull ComponentContext componentContext) {
        // The metadata returned for the key must not be null, or this throws.
        Type type = provider.getMetaData(key, componentContext).getDataObjectType();
        if (type == null) {
            return key;
        }
        // For a key "region" whose type shows as "Text", this gives "region (Text)".
        return key + " (" + TypeUtils.getTypeDisplayName(type, componentContext.getLocale()) + ')';
    }

    @Override
    public String getNode(@NotNull String nodeId) {
        // Keys serve as their own ids, so the id maps straight back to the node.
        return nodeId;
    }

    @Override
    @NotNull
    public Collection<String> getNodes(@NotNull ComponentContext componentContext) {
        // Copied into a new list so that sorting leaves the provider's collection unchanged.
        List<String> list = new ArrayList<String>(provider.getContextKeys(componentContext, true));
        Collections.sort(list, StringComparator.getInstance(componentContext.getLocale()));
        return list;
    }

    @Override
    @NotNull
    public String getUniqueId(@NotNull String node) {
        return node;
    }

    @Override
    @NotNull
    public String getText(@NotNull String node, ComponentContext componentContext) {
        return appendTypeToKey(node, componentContext);
    }

    @Override
    public String getTooltip(@NotNull String node, @NotNull ComponentContext componentContext) {
        // No key has a tooltip.
        return null;
    }

    @Override
    @NotNull
    public String getEmptyMessage(@NotNull Locale locale) {
        return Constants.I18N.getString(locale, "noContextKeys");
    }

    @Override
    @NotNull
    public String[] getStyles(@NotNull String node) {
        // No key gets extra styles.
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }
}
