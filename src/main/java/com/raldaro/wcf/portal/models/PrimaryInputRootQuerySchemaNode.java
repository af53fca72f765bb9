package com.raldaro.wcf.portal.models;

import com.raldaro.wcf.core.module.QueryEntity;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.portal.components.FilterControllerModel;
import com.raldaro.wcf.portal.components.tree.TreeModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This schema node implementation handles root node queries.
 */
public class PrimaryInputRootQuerySchemaNode extends SchemaBrowserNode {
    /**
     * Kept so callers can get back the query this schema node stands for.
     */
    private final QueryEntity query;

    public PrimaryInputRootQuerySchemaNode(@NotNull final SchemaBrowserNode parentNode, @NotNull final QueryEntity query, @NotNull final Type rootType, final FilterControllerModel model, final String text) {
        // Example id: parent "a" and query "q.x" give "a/q.x".
        super(
                parentNode,
                rootType,
                text,
                model,
                false,
                true,
                false,
                // Make sure that this node is separate from the real query path. This also helps to preserve the uniqueness of this ID
                parentNode.getUniqueId() + "/" + query.getFullyQualifiedId());

        this.query = query;
    }

    @NotNull
    public QueryEntity getQuery() {
        return this.query;
    }

    @NotNull
    @Override
    public Set<String> getStyles() {
        // Render the text of this node in italics
        return TreeModel.STYLE_ITALIC_SET;
    }

    /**
     * Always a list node, because a query yields many objects.
     */
    @Override
    public boolean isListNode() {
        return true;
    }
}
