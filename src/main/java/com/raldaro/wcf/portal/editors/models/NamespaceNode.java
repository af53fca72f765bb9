/*
 * A type-tree node for a namespace. It takes its model from the parent node and uses the
 * namespace's name as its id, while its text and tooltip come from the namespace's localized
 * display name and description.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.data.wcfdo.Namespace;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Type tree node representing a namespace.
 */
public class NamespaceNode extends TypeNode {
    private final Namespace namespace;

    public NamespaceNode(@NotNull Namespace namespace, @NotNull TypeNode parentNode) {
        // The parent node only provides the model here. The node's id is the namespace name.
        super(parentNode.getModel(), namespace.getName(), "", false);
        this.namespace = namespace;
    }

    @NotNull
    @Override
    public String getText(@NotNull Locale locale) {
        return this.namespace.getDisplayName(locale);
    }

    @Override
    public String getTooltip(@NotNull Locale locale) {
        return this.namespace.getDescription(locale);
    }
}
